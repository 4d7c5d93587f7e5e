// Stand-in of the host platform: form metadata from forms/<formId>.json on the class path:
// {"entity": "tccit_x", "kind": "form|bill|list", "plugins": ["..."], "controls": {"key": "Type"} (a list
//  of another entity: {"key": {"type": "BillList", "entity": "..."}}),
//  "items": {"<toolbar item>": "<operation key>"}, "embeds": ["<card formId>", ...] (forms the host
//  shows inside this one once it is bound, as a home page's cards),
//  "tabs": {"<tab key>": ["<page key>", ...]} (a tab opens on its first page),
//  "import": "<import plug-in>", "template": ["<import template listener>", ...] (imports),
//  "operations": {"<operation key>": "save|delete|refresh|deleteentry|newentry|close|donothing"
//                 or {"type": "deleteentry", "entry": "<entry>"}}}.
// Operation plug-ins of an entity come from entities/<entity>.json: {"operations": {"save": ["..."]}}.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class FormMeta {
    /** The operation kinds the stand-in carries out; any other operation only raises its events. */
    public static final List<String> KINDS = Arrays.asList("save", "delete", "refresh", "deleteentry", "newentry", "close", "donothing");
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    private FormMeta() {
    }

    /** The metadata of a form, or null where there is none. */
    public static synchronized JSONObject form(String formId) {
        if (formId == null) {
            return null;
        }
        if (!FORMS.containsKey(formId)) {
            String text = Store.resource("forms/" + formId + ".json");
            FORMS.put(formId, text == null ? null : JSON.parseObject(text));
        }
        return FORMS.get(formId);
    }

    public static boolean exists(String formId) {
        return form(formId) != null;
    }

    public static String entity(String formId) {
        JSONObject m = form(formId);
        return m == null || m.getString("entity") == null ? formId : m.getString("entity");
    }

    public static String kind(String formId) {
        JSONObject m = form(formId);
        return m == null || m.getString("kind") == null ? "form" : m.getString("kind");
    }

    public static List<String> plugins(String formId) {
        return strings(form(formId), "plugins");
    }

    /** The forms shown inside the form once it is bound. */
    public static List<String> embeds(String formId) {
        return strings(form(formId), "embeds");
    }

    /** The listeners of the form's import template. */
    public static List<String> templateListeners(String formId) {
        return strings(form(formId), "template");
    }

    /** The control type that the form names for a key ({"type": ..., "entity": ...} for a list of an entity), or null. */
    public static String controlType(String formId, String key) {
        Object control = section(form(formId), "controls").get(key);
        return control instanceof JSONObject ? ((JSONObject) control).getString("type") : (String) control;
    }

    /** The entity a form's list control lists, or null (then its form's). */
    public static String controlEntity(String formId, String key) {
        Object control = section(form(formId), "controls").get(key);
        return control instanceof JSONObject ? ((JSONObject) control).getString("entity") : null;
    }

    /** The first control key of a type, or the fallback. */
    public static String controlOfType(String formId, String type, String fallback) {
        JSONObject controls = section(form(formId), "controls");
        for (String key : controls.keySet()) {
            if (type.equals(controlType(formId, key))) {
                return key;
            }
        }
        return fallback;
    }

    /** The page keys of a tab control, in order; empty where the metadata names none. */
    public static List<String> tabPages(String formId, String tabKey) {
        return strings(section(form(formId), "tabs"), tabKey);
    }

    /** The operation a toolbar item runs, or null when it runs none. */
    public static String itemOperation(String formId, String itemKey) {
        JSONObject items = section(form(formId), "items");
        if (items.containsKey(itemKey)) {
            return items.getString(itemKey);
        }
        boolean known = section(form(formId), "operations").containsKey(itemKey) || KINDS.contains(itemKey);
        return known ? itemKey : null;
    }

    /** The kind of an operation of a form (see KINDS). */
    public static String operationType(String formId, String opKey) {
        Object op = section(form(formId), "operations").get(opKey);
        if (op instanceof JSONObject) {
            return ((JSONObject) op).getString("type");
        }
        if (op != null) {
            return op.toString();
        }
        return KINDS.contains(opKey) ? opKey : "donothing";
    }

    /** A setting of an operation of a form (e.g. the entry of a deleteentry), or null. */
    public static String operationSetting(String formId, String opKey, String name) {
        Object op = section(form(formId), "operations").get(opKey);
        return op instanceof JSONObject ? ((JSONObject) op).getString(name) : null;
    }

    /** The operation plug-in classes of an entity's operation. */
    public static List<String> operationPlugins(String entity, String opKey) {
        return strings(section(Store.meta(entity), "operations"), opKey);
    }

    private static JSONObject section(JSONObject m, String name) {
        JSONObject s = m == null ? null : m.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    private static List<String> strings(JSONObject m, String name) {
        List<String> out = new ArrayList<>();
        JSONArray a = m == null ? null : m.getJSONArray(name);
        if (a != null) {
            a.forEach(o -> out.add(String.valueOf(o)));
        }
        return out;
    }
}
