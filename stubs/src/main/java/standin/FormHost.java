// Stand-in of the host platform: the runner of forms for standin.Host. It opens root forms and
// does a user's actions on open forms (through their controls, as the host does), then reports
// what each form holds and showed. Errors thrown by plug-ins propagate to the caller.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormHost {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();

    private FormHost() {
    }

    static synchronized void opened(FormView view) {
        PAGES.put(view.getPageId(), view);
    }

    public static synchronized IFormView find(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** Every form opened since the last reset, in opening order (closed ones say so in their report). */
    public static synchronized List<IFormView> openViews() {
        return new ArrayList<>(PAGES.values());
    }

    public static synchronized void reset() {
        PAGES.clear();
    }

    /** Opens a root form: a bill with a pk loads that object, a list lists its entity. */
    public static IFormView open(String formId, Map<String, Object> customParams, Object pk) {
        String kind = FormMeta.kind(formId);
        FormShowParameter p;
        if ("list".equals(kind)) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(FormMeta.entity(formId));
        } else if ("bill".equals(kind) || pk != null) {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
            p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        if (customParams != null) {
            // the host hands custom parameters on as given: text (dates among it) stays text
            customParams.forEach((k, v) -> p.setCustomParam(k, v instanceof String ? v : Json.value(v)));
        }
        FormView view = FormView.open(p, null);
        flush();
        return view;
    }

    /** A value typed into a field (row -1: a head field, or the entry's current row). */
    public static void setValue(IFormView view, String field, Object value, int row) {
        request(view);
        Object v = Json.value(value);
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("id")) {
            v = ((Map<?, ?>) v).get("id");
        }
        if (row < 0) {
            view.getModel().setValue(field, v);
        } else {
            view.getModel().setValue(field, v, row);
        }
        flush();
    }

    public static void click(IFormView view, String key) {
        request(view);
        Control c = view.getControl(key);
        c.click();
        flush();
    }

    /** A click on a toolbar item; the item's operation (see FormMeta.itemOperation) runs after it. */
    public static void itemClick(IFormView view, String toolbarKey, String itemKey) {
        request(view);
        String formId = ((FormView) view).formId();
        String opKey = FormMeta.itemOperation(formId, itemKey);
        Control c = view.getControl(toolbarKey);
        if (c instanceof BillList) {
            ((BillList) c).itemClick(itemKey, opKey);
        } else if (c instanceof Toolbar) {
            if (((Toolbar) c).itemClick(itemKey, opKey == null ? itemKey : opKey) && opKey != null) {
                view.invokeOperation(opKey);
            }
        } else {
            throw new IllegalArgumentException(toolbarKey + " is not a toolbar of " + formId);
        }
        flush();
    }

    public static OperationResult operate(IFormView view, String opKey) {
        request(view);
        OperationResult r = view.invokeOperation(opKey);
        flush();
        return r;
    }

    /** A click on a link cell: a list's row (billListHyperLinkClick), else the grid of the field's entry. */
    public static void hyperLink(IFormView view, String field, int row) {
        request(view);
        if (view instanceof ListView) {
            BillList list = ((ListView) view).getBillList();
            if (row >= 0 && row < list.getRows().size()) {
                list.setFocusRowPkId(list.getRows().get(row).getPkValue());
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, row));
            for (IFormPlugin p : new ArrayList<>(((FormView) view).plugins())) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
        } else {
            String entry = ((FormModel) view.getModel()).entryWithRow(field);
            String key = entry != null ? entry : FormMeta.controlOfType(((FormView) view).formId(), "EntryGrid", "entryentity");
            EntryGrid grid = view.getControl(key);
            grid.hyperLinkClick(field, row);
        }
        flush();
    }

    public static void rowClick(IFormView view, String entryKey, int index) {
        request(view);
        EntryGrid grid = view.getControl(entryKey);
        grid.rowClick(index);
        flush();
    }

    public static void tab(IFormView view, String tabKey, String pageKey) {
        request(view);
        Tab tab = view.getControl(tabKey);
        tab.select(pageKey);
        flush();
    }

    public static void node(IFormView view, String treeKey, String nodeId) {
        request(view);
        TreeView tree = view.getControl(treeKey);
        tree.nodeClick(nodeId, null);
        flush();
    }

    /** Opening a field's picker: a basedata field, or on a list a field of its filter panel. */
    public static Map<String, Object> f7(IFormView view, String field) {
        request(view);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("field", field);
        Control c = view.getControl(field);
        if (c instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) c;
            if (edit.getEntryKey() == null) {
                edit.setEntryKey(((FormModel) view.getModel()).entryWithRow(field));
            }
            BeforeF7SelectEvent evt = edit.f7();
            r.put("cancel", evt.isCancel());
            r.put("filters", String.valueOf(evt.getCustomQFilters()));
            FormShowParameter p = evt.getFormShowParameter();
            if (p instanceof ListShowParameter) {
                r.put("listFilters", String.valueOf(((ListShowParameter) p).getListFilterParameter().getQFilters()));
            }
            if (p != null) {
                r.put("params", Json.report(p.getCustomParams()));
            }
        } else if (view instanceof ListView) {
            FilterContainer fc = view.getControl(FormMeta.controlOfType(((FormView) view).formId(), "FilterContainer", "filtercontainerap"));
            BeforeFilterF7SelectEvent evt = fc.f7(field);
            for (IFormPlugin p : new ArrayList<>(((FormView) view).plugins())) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(evt);
                }
            }
            r.put("filters", String.valueOf(evt.getQfilters()));
            r.put("params", Json.report(evt.getCustomParams()));
        } else {
            throw new IllegalArgumentException(field + " is not a basedata field of " + ((FormView) view).formId());
        }
        flush();
        return r;
    }

    /** The user's answer (Yes, No, OK, Cancel) to a confirmation box. */
    public static void confirm(IFormView view, String callBackId, String result) {
        request(view);
        MessageBoxResult answer = MessageBoxResult.None;
        for (MessageBoxResult m : MessageBoxResult.values()) {
            if (m.name().equalsIgnoreCase(result)) {
                answer = m;
            }
        }
        ConfirmCallBackListener listener = ((FormView) view).confirm(callBackId);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, callBackId, answer, answer.name(), null);
        IFormPlugin target = listener == null ? null : ((FormView) view).plugin(listener.getPlugin());
        if (target != null) {
            target.confirmCallBack(evt);
        } else {
            ((FormView) view).fire(p -> p.confirmCallBack(evt));
        }
        flush();
    }

    /** An event sent by a custom control. */
    public static void custom(IFormView view, String key, String eventName, String eventArgs) {
        request(view);
        CustomEventArgs evt = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        ((FormView) view).fire(p -> p.customEvent(evt));
        flush();
    }

    /** Closes a form (beforeClosed, then the parent's closedCallBack) and gives its parent. */
    public static IFormView close(IFormView view) {
        request(view);
        view.close();
        flush();
        return view.getParentView();
    }

    /** A user's choice in a list's filter panel. */
    public static void filter(IFormView view, String field, Object value) {
        request(view);
        ((ListView) view).filter(field, value);
        flush();
    }

    /** The user's ticks in a list (by pk) or in an entry grid (by row index). */
    public static void selectRows(IFormView view, String listKey, List<Object> pks) {
        Control c = view.getControl(listKey);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).selectRows(pks.stream().mapToInt(o -> ((Number) o).intValue()).toArray());
            return;
        }
        BillList list = (BillList) c;
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject o = Store.find(list.getBillFormId(), pk);
            if (o != null) {
                row.setBillNo(o.getString("billno"));
                row.setNumber(o.getString("number"));
                row.setName(o.getString("name"));
            }
            rows.add(row);
        }
        list.setSelectedRows(rows);
    }

    /**
     * An import into a form's entity: each row goes to the form plug-ins' beforeImportData (a
     * refused row is logged as failed) and queryImportBasedata (the stored ids found for its
     * basedata numbers, which the plug-ins may narrow; the first is taken), then the import
     * plug-in named by the form metadata's "import" (else the plain one) saves the bills. The
     * template the rows were filled in is made first: its listeners give its drop-down values.
     */
    public static Map<String, Object> importData(String formId, List<Map<String, Object>> rows, Map<String, Object> option) {
        String entity = FormMeta.entity(formId);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> opt = option == null ? new LinkedHashMap<>() : option;
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView view = new FormView(formId, p, null);
        for (String name : FormMeta.plugins(formId)) {
            IFormPlugin plugin = TypesContainer.createInstance(name);
            plugin.setView(view);
            view.plugins().add(plugin);
        }
        BeforeDownloadImportTemplateEvent template = new BeforeDownloadImportTemplateEvent(view);
        for (String name : FormMeta.templateListeners(formId)) {
            ((ImportTemplateListener) TypesContainer.createInstance(name)).beforeSetBaseData(template);
        }
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject(true);
            data.putAll(rows.get(i));
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(data, opt);
            view.fire(pl -> pl.beforeImportData(before));
            if (before.isCancel()) {
                logger.log(i, String.join("\n", before.getCancelMessages())).fail();
                continue;
            }
            Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String ref = type.refEntity(e.getKey());
                if (ref != null && e.getValue() instanceof JSONObject && ((JSONObject) e.getValue()).get("number") != null) {
                    Object number = ((JSONObject) e.getValue()).get("number");
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject o : Query.load(ref, new QFilter[]{new QFilter("number", "=", number)}, null, -1)) {
                        ids.add(o.getPkValue());
                    }
                    found.put(new BasedataItem(e.getKey()), ids);
                }
            }
            QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(found);
            view.fire(pl -> pl.queryImportBasedata(query));
            for (Map.Entry<BasedataItem, List<Object>> e : found.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    data.getJSONObject(e.getKey().getFieldKey()).put("id", e.getValue().get(0));
                }
            }
            bills.add(new ImportBillData(data, i));
        }
        JSONObject meta = FormMeta.form(formId);
        String importer = meta == null ? null : meta.getString("import");
        BatchImportPlugin plugin = importer == null ? new BatchImportPlugin() : TypesContainer.createInstance(importer);
        ApiResult result = plugin.run(entity, bills, opt, logger);
        Map<String, Object> r = new LinkedHashMap<>();
        if (!template.getBaseDataDropDownValues().isEmpty()) {
            r.put("template", Json.report(template.getBaseDataDropDownValues()));
        }
        r.put("success", result.getSuccess());
        r.put("message", result.getMessage());
        r.put("saved", Json.report(result.getData()));
        r.put("log", Json.report(logger.getEntries()));
        return r;
    }

    public static Map<String, Object> report(IFormView view) {
        return ((FormView) view).report();
    }

    /** The client's answers to the call backs the plug-ins asked for. */
    private static void flush() {
        for (IFormView v : openViews()) {
            ((FormView) v).flushClientCallBacks();
        }
    }

    /** Each user action is a new request of the form it acts on. */
    private static void request(IFormView view) {
        ((FormView) view).request();
    }
}
