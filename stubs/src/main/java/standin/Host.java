// Stand-in of the host platform: the start. Reads a JSON script (see README), does the host's
// part (seed data, run SQL, open forms and act on them, call services, run batch handlers, tasks and upgrades)
// and prints a JSON report.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: standin.Host script.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Map<String, Object> report = run(JSON.parseObject(text));
        System.out.println(JSON.toJSONString(report, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        System.exit(0);
    }

    /** Runs a script on an empty host and returns the report. */
    public static Map<String, Object> run(JSONObject script) {
        reset();
        Map<String, Object> report = new LinkedHashMap<>();
        try {
            seed(script.getJSONObject("data"));
            JSONArray sql = script.getJSONArray("sql");
            if (sql != null) {
                sql.forEach(s -> Sql.execute(String.valueOf(s)));
            }
            JSONObject open = script.getJSONObject("open");
            if (open != null) {
                Map<String, Object> params = open.getJSONObject("params");
                IFormView view = FormHost.open(open.getString("form"), params, Json.value(open.get("pk")));
                actions(view, script.getJSONArray("actions"), report);
            }
            JSONObject imports = script.getJSONObject("import");
            if (imports != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                imports.getJSONArray("rows").forEach(r -> rows.add((JSONObject) r));
                report.put("import", FormHost.importData(imports.getString("form"), rows, imports.getJSONObject("option")));
            }
            JSONObject call = script.getJSONObject("call");
            if (call != null) {
                report.put("call", Json.report(call(call)));
            }
            JSONObject batch = script.getJSONObject("batch");
            if (batch != null) {
                Map<String, Object> result = new LinkedHashMap<>();
                report.put("batch", result);
                batch(batch, result);
            }
            JSONObject task = script.getJSONObject("task");
            if (task != null) {
                Map<String, Object> params = new LinkedHashMap<>();
                if (task.getJSONObject("params") != null) {
                    // job parameters are stored as JSON: text stays text (a date is passed as its text)
                    task.getJSONObject("params").forEach((k, v) -> params.put(k, v instanceof String ? v : Json.value(v)));
                }
                JSONObject cb = task.getJSONObject("closeCallBack");
                List<IFormView> views = FormHost.openViews();
                report.put("task", task.getString("click") == null ? Tasks.run(task.getString("class"), params)
                        : Tasks.dispatch(task.getString("class"), params, task.getString("click"),
                                cb == null ? null : new kd.bos.form.CloseCallBack(cb.getString("class"), cb.getString("action")),
                                views.isEmpty() ? null : views.get(0)));
            }
            JSONObject upgrade = script.getJSONObject("upgrade");
            if (upgrade != null) {
                Map<String, Object> result = Upgrades.run(upgrade.getString("class"));
                JSONArray read = upgrade.getJSONArray("read");
                if (read != null) {
                    List<Object> rows = new ArrayList<>();
                    read.forEach(q -> rows.add(Json.report(Sql.query(String.valueOf(q)))));
                    result.put("read", rows);
                }
                report.put("upgrade", result);
            }
        } catch (Throwable e) {
            report.put("error", error(e));
        }
        kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService.getInstance().awaitIdle();
        List<Object> forms = new ArrayList<>();
        for (IFormView v : FormHost.openViews()) {
            forms.add(FormHost.report(v));
        }
        if (!forms.isEmpty()) {
            report.put("forms", forms);
        }
        report.put("store", store());
        return report;
    }

    /** Does the script's actions on the form opened last; an action that throws ends them. */
    private static void actions(IFormView root, JSONArray actions, Map<String, Object> report) {
        if (actions == null) {
            return;
        }
        IFormView view = root;
        List<Object> results = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            JSONObject a = actions.getJSONObject(i);
            // "row" is a row number, except in a row click {"row": "<entry>", "index": n}
            int row = a.get("row") instanceof Number ? a.getIntValue("row") : 0;
            try {
                if (a.containsKey("set")) {
                    FormHost.setValue(view, a.getString("set"), a.get("value"), a.containsKey("row") ? row : -1);
                } else if (a.containsKey("click")) {
                    FormHost.click(view, a.getString("click"));
                } else if (a.containsKey("item")) {
                    FormHost.itemClick(view, a.getString("item"), a.getString("key"));
                } else if (a.containsKey("op")) {
                    results.add(Json.report(FormHost.operate(view, a.getString("op"))));
                } else if (a.containsKey("link")) {
                    FormHost.hyperLink(view, a.getString("link"), a.containsKey("row") ? row : 0);
                } else if (a.containsKey("row") && a.containsKey("index")) {
                    FormHost.rowClick(view, a.getString("row"), a.getIntValue("index"));
                } else if (a.containsKey("tab")) {
                    FormHost.tab(view, a.getString("tab"), a.getString("key"));
                } else if (a.containsKey("node")) {
                    FormHost.node(view, a.getString("node"), a.getString("id"));
                } else if (a.containsKey("f7")) {
                    results.add(Json.report(FormHost.f7(view, a.getString("f7"))));
                } else if (a.containsKey("confirm")) {
                    FormHost.confirm(view, a.getString("confirm"), a.getString("result"));
                } else if (a.containsKey("select")) {
                    List<Object> pks = new ArrayList<>();
                    a.getJSONArray("pks").forEach(pk -> pks.add(Json.value(pk)));
                    FormHost.selectRows(view, a.getString("select"), pks);
                } else if (a.containsKey("form")) {
                    view = child(a.getString("form"));
                } else if (a.containsKey("open")) {
                    JSONObject o = a.getJSONObject("open");
                    view = FormHost.open(o.getString("form"), o.getJSONObject("params"), Json.value(o.get("pk")));
                } else if (a.containsKey("call")) {
                    results.add(Json.report(call(a.getJSONObject("call"))));
                } else if (a.containsKey("filter")) {
                    FormHost.filter(view, a.getString("filter"), Json.value(a.get("value")));
                } else if (a.containsKey("custom")) {
                    FormHost.custom(view, a.getString("custom"), a.getString("event"), a.getString("args"));
                } else if (a.containsKey("close")) {
                    IFormView parent = FormHost.close(view);
                    view = parent == null ? view : parent;
                } else {
                    throw new IllegalArgumentException("unknown action: " + a);
                }
            } catch (Throwable e) {
                Map<String, Object> err = error(e);
                err.put("action", i);
                report.put("error", err);
                break;
            }
        }
        if (!results.isEmpty()) {
            report.put("actions", results);
        }
    }

    /** The open form of that id that was opened last. */
    private static IFormView child(String formId) {
        IFormView found = null;
        for (IFormView v : FormHost.openViews()) {
            if (formId.equals(v.getFormShowParameter().getFormId()) && !((FormView) v).isClosed()) {
                found = v;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open form " + formId);
        }
        return found;
    }

    /** Empties the store, the SQL database and the open forms. */
    public static void reset() {
        Store.clear();
        FormHost.reset();
        Sql.execute("DROP ALL OBJECTS");
    }

    public static void seed(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject obj = Json.object(DynamicObjectType.of(entity), (JSONObject) row);
                Store.put(obj);
            }
        }
    }

    /**
     * Runs a batch handler as the platform's batch run does once the batch's checks (the licence
     * check among them) have passed: "initData" with the script's "args"; when that succeeds,
     * "runTask" on the same handler with a model of the org and period in the data initData
     * returned ("orgid", "skssqq", "skssqz"), whose custom is that data and the script's "custom"
     * (such as the run's "orglist").
     */
    @SuppressWarnings("unchecked")
    private static void batch(JSONObject batch, Map<String, Object> result) throws Exception {
        JSONObject init = new JSONObject(batch);
        init.put("method", "initData");
        Object handler = instance(Class.forName(batch.getString("class")));
        Object data = call(init, handler);
        result.put("initData", Json.report(data));
        if (!Boolean.TRUE.equals(data.getClass().getMethod("getSuccess").invoke(data))) {
            return;
        }
        Map<String, Object> custom = (Map<String, Object>) data.getClass().getMethod("getData").invoke(data);
        EngineModel model = new EngineModel(String.valueOf(custom.get("orgid")), (String) custom.get("skssqq"), (String) custom.get("skssqz"));
        model.getCustom().putAll(custom);
        if (batch.getJSONObject("custom") != null) {
            batch.getJSONObject("custom").forEach((k, v) -> model.addCustom(k, customValue(v)));
        }
        handler.getClass().getMethod("runTask", EngineModel.class).invoke(handler, model);
        result.put("runTask", true);
    }

    /** Calls a method by class and name with the script's arguments, converted to its parameter types. */
    public static Object call(JSONObject call) throws Exception {
        return call(call, null);
    }

    private static Object instance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** As {@link #call(JSONObject)}, on the given object (a new one of the class when null). */
    private static Object call(JSONObject call, Object on) throws Exception {
        Class<?> type = Class.forName(call.getString("class"));
        String name = call.getString("method");
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        Method method = null;
        for (Class<?> t = type; t != null && method == null; t = t.getSuperclass()) {
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                    method = m;
                    break;
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
        }
        method.setAccessible(true);
        Type[] params = method.getGenericParameterTypes();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = argument(args.get(i), params[i]);
        }
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            target = on != null ? on : instance(type);
        }
        try {
            return method.invoke(target, values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static Object argument(Object arg, Type type) {
        if (type == DynamicObject.class && arg instanceof JSONObject) {
            JSONObject o = (JSONObject) arg;
            return Json.object(DynamicObjectType.of(o.getString("entity")), o.getJSONObject("data"));
        }
        if (arg instanceof String && type == java.util.Date.class) {
            return DynamicObject.toDate(arg);
        }
        if (arg instanceof String && type == String.class) {
            return arg;
        }
        if (type == EngineModel.class && arg instanceof JSONObject) {
            return engineModel((JSONObject) arg);
        }
        if (arg instanceof JSONObject || arg instanceof JSONArray) {
            return JSON.parseObject(JSON.toJSONString(arg), type);
        }
        return TypeUtils.cast(Json.value(arg), type, null);
    }

    /**
     * An engine model from {"orgId", "startDate", "endDate" (yyyy-MM-dd text), "declareType",
     * "custom": {...}}; custom values keep their text, whole numbers become Long (also in lists).
     */
    private static EngineModel engineModel(JSONObject o) {
        EngineModel model = new EngineModel(o.getString("orgId"), o.getString("startDate"), o.getString("endDate"));
        model.setDeclareType(o.getString("declareType"));
        JSONObject custom = o.getJSONObject("custom");
        if (custom != null) {
            custom.forEach((k, v) -> model.addCustom(k, customValue(v)));
        }
        return model;
    }

    private static Object customValue(Object v) {
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(o -> list.add(customValue(o)));
            return list;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, o) -> map.put(k, customValue(o)));
            return map;
        }
        return v instanceof String ? v : Json.value(v);
    }

    private static Map<String, Object> error(Throwable e) {
        while ((e instanceof java.lang.reflect.InvocationTargetException || e instanceof java.util.concurrent.ExecutionException) && e.getCause() != null) {
            e = e.getCause();
        }
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("type", e.getClass().getName());
        err.put("message", e.getMessage());
        List<String> at = new ArrayList<>();
        for (StackTraceElement el : e.getStackTrace()) {
            if (el.getClassName().startsWith("kd.taxc.tccit") && at.size() < 5) {
                at.add(el.toString());
            }
        }
        err.put("at", at);
        return err;
    }

    private static Map<String, Object> store() {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> saved = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> e : Store.saved().entrySet()) {
            List<Object> rows = new ArrayList<>();
            List<Object> seen = new ArrayList<>();
            for (Object id : e.getValue()) {
                DynamicObject o = Store.find(e.getKey(), id);
                if (o != null && !seen.contains(o.getPkValue())) {
                    seen.add(o.getPkValue());
                    rows.add(Json.report(o));
                }
            }
            saved.put(e.getKey(), rows);
        }
        out.put("saved", saved);
        out.put("deleted", Store.deleted());
        return out;
    }
}
