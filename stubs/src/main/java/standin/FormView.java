// Stand-in of the host platform: an open form. It makes the form's plug-ins from the form
// metadata and raises their events in the host's order, keeps the data model, controls and page
// cache, runs operations, opens child forms, and records what it shows the user for the report.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    protected final String formId;
    protected final String entity;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final FormModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final ClientViewProxy clientProxy = new ClientViewProxy() {
        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            super.invokeControlMethod(key, methodName, args);
            // a container's trigger makes the client load the cards shown in it again, as new pages
            if ("trigger".equals(methodName) && cardsShown) {
                showEmbeds();
            }
        }
    };
    private boolean cardsShown;
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final Map<String, Object> visible = new LinkedHashMap<>();
    private final Map<String, Object> enable = new LinkedHashMap<>();
    private final List<Map<String, Object>> shown = new ArrayList<>();
    private final List<Object> returned = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(String formId, FormShowParameter parameter, FormView parent) {
        this.formId = formId;
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        this.entity = billFormId != null ? billFormId : FormMeta.entity(formId);
        this.parameter = parameter;
        this.parent = parent;
        this.model = "bill".equals(FormMeta.kind(formId)) ? new BillModel(this, EntityMetadataCache.getDataEntityType(entity))
                : new FormModel(this, EntityMetadataCache.getDataEntityType(entity));
    }

    /** Opens the form of a show parameter: a list view for a list form, else a form view. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        if (!FormMeta.exists(formId)) {
            throw new IllegalArgumentException("no form metadata forms/" + formId + ".json");
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.formId);
        }
        FormView view = "list".equals(FormMeta.kind(formId)) ? new ListView(formId, parameter, parent)
                : new FormView(formId, parameter, parent);
        view.start();
        return view;
    }

    /** Raises an event on each plug-in, in the metadata's order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<IFormPlugin> plugins() {
        return plugins;
    }

    /**
     * A new request from the client: as the host does, the form's plug-ins are made anew (their
     * fields do not outlive a request), each gets setView, initialize and registerListener, and
     * the listeners the former ones added to the controls are dropped.
     */
    public void request() {
        if (plugins.isEmpty() || closed) {
            return;
        }
        controls.values().forEach(Controls::clearListeners);
        List<IFormPlugin> fresh = new ArrayList<>();
        for (IFormPlugin old : plugins) {
            IFormPlugin p = TypesContainer.createInstance(old.getClass().getName());
            p.setView(this);
            fresh.add(p);
        }
        plugins.clear();
        plugins.addAll(fresh);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** The current plug-in of the class a call back was given (the host keeps call backs by class). */
    public IFormPlugin plugin(Object given) {
        for (IFormPlugin p : plugins) {
            if (given != null && p.getClass() == given.getClass()) {
                return p;
            }
        }
        return null;
    }

    public String formId() {
        return formId;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The opening events: plug-ins made, initialize, registerListener, preOpenForm, data, bind; then the embedded forms. */
    protected void start() {
        for (String name : FormMeta.plugins(formId)) {
            IFormPlugin p = TypesContainer.createInstance(name);
            p.setView(this);
            plugins.add(p);
        }
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            message("cancelled", null);
            FormHost.opened(this);
            return;
        }
        FormHost.opened(this);
        loadData();
        afterData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        afterBind();
        showEmbeds();
        cardsShown = true;
    }

    private void showEmbeds() {
        for (String card : FormMeta.embeds(formId)) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(card);
            p.getOpenStyle().setShowType(ShowType.InContainer);
            showForm(p);
        }
    }

    private void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (stored != null) {
            model.setData(stored);
            fire(p -> p.afterLoadData(new EventObject(this)));
            return;
        }
        BizDataEventArgs args = new BizDataEventArgs();
        // the host raises no property-changed events while it creates a form's new data
        model.beginInit();
        try {
            fire(p -> p.createNewData(args));
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setData((DynamicObject) args.getDataEntity());
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        } finally {
            model.endInit();
        }
    }

    /** A list's own events after its data; none for a form. */
    protected void afterData() {
    }

    /** A list's loading of its rows; on a form, the list controls its plug-ins set up list theirs, as the form is shown. */
    protected void afterBind() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) c).refresh();
            }
        }
    }

    // ---- the view

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entity;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.find(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> Controls.create(FormMeta.controlType(formId, k), k, this));
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Only the page cache and the client view proxy are served here, and any other service type
     * gives null in this stub, whereas the platform's view also serves further services.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "[" + row + "]", value);
        }
    }

    /**
     * The body is empty in this stub, so nothing is sent to a client; the platform's updateView
     * pushes the model's current values to the form's controls on the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty here as well, while the platform refreshes the one control of this key from the model
     * on the client.
     */
    @Override
    public void updateView(String key) {
    }

    private Map<String, Object> message(String type, Object text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("text", text);
        messages.add(m);
        return m;
    }

    @Override
    public void showMessage(String text) {
        message("message", text);
    }

    @Override
    public void showErrorNotification(String text) {
        message("error", text);
    }

    @Override
    public void showTipNotification(String text) {
        message("tip", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        message("success", text);
    }

    /**
     * The delay is ignored in this stub; the platform keeps the notification on screen for that
     * time.
     */
    @Override
    public void showSuccessNotification(String text, int delay) {
        message("success", text);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(text, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(text, detail, options, types, listener, null);
    }

    @Override
    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        Map<String, Object> m = message("confirm", text);
        if (detail != null && !detail.isEmpty()) {
            m.put("detail", detail);
        }
        m.put("options", String.valueOf(options));
        if (listener != null) {
            m.put("callBackId", listener.getCallBackId());
            confirms.put(listener.getCallBackId(), listener);
        }
    }

    /** The listener waiting for the answer to a confirmation box, or null. */
    public ConfirmCallBackListener confirm(String callBackId) {
        return confirms.remove(callBackId);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Map<String, Object> m = message("operation", result.getMessage());
        m.put("success", result.isSuccess());
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            errors.add(e.getMessage());
        }
        if (!errors.isEmpty()) {
            m.put("errors", errors);
        }
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        Map<String, Object> m = message("fieldtip", tip.getContent());
        m.put("field", tip.getFieldKey());
        m.put("success", tip.isSuccess());
    }

    /**
     * The loading calls do nothing in this stub and are not recorded in the report, unlike the
     * platform, which shows a loading mask on the client.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void showLoading(LocaleString text, int delay) {
    }

    /**
     * Empty here, while the platform takes the loading mask away on the client.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        message("controlmetadata", metadata).put("key", key);
    }

    @Override
    public void openUrl(String url) {
        message("url", url);
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** Raises the client call backs the plug-ins asked for (the client answers at once here). */
    public void flushClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.remove(0);
            request();
            fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
        }
    }

    /**
     * The body is empty in this stub, so the given view's pending client actions are dropped; the
     * platform sends them to the client together with this view's response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Opens the child form when its metadata exists; it is recorded either way. As the host
     * serializes show parameters, the child gets its own copy of the custom parameters (what it
     * puts there stays its own); data objects, collections, maps and beans among them reach it in
     * their JSON form. The generic list form (bos_list) of a bill shows the list form
     * that the bill's entity metadata names ("list").
     */
    @Override
    public void showForm(FormShowParameter p) {
        p.setCustomParams(new LinkedHashMap<>(p.getCustomParams()));
        p.getCustomParams().replaceAll((k, v) -> v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof java.util.Date || v instanceof Enum || v instanceof com.alibaba.fastjson.JSON
                ? v : com.alibaba.fastjson.JSON.toJSON(Json.report(v)));
        if (p instanceof ListShowParameter && !FormMeta.exists(p.getFormId())
                && Store.meta(((ListShowParameter) p).getBillFormId()).getString("list") != null) {
            p.setFormId(Store.meta(((ListShowParameter) p).getBillFormId()).getString("list"));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            m.put("billFormId", ((ListShowParameter) p).getBillFormId());
            m.put("filters", String.valueOf(((ListShowParameter) p).getListFilterParameter().getQFilters()));
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            m.put("pkId", ((BillShowParameter) p).getPkId());
        }
        m.put("status", String.valueOf(p.getStatus()));
        m.put("showType", String.valueOf(p.getOpenStyle().getShowType()));
        m.put("caption", p.getCaption());
        m.put("params", p.getCustomParams());
        boolean exists = FormMeta.exists(p.getFormId());
        m.put("opened", exists);
        shown.add(m);
        if (exists) {
            open(p, this);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        returned.add(data);
    }

    /** beforeClosed (may cancel), then closes and raises the parent's closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent == null || cb == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), returnDataOnClose());
        parent.request();
        for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
            if (cb.getPlugin() != null ? p.getClass() == cb.getPlugin().getClass() : p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(evt);
            }
        }
    }

    /** The data handed to the parent on closing: what the form returned. */
    protected Object returnDataOnClose() {
        return returnData;
    }

    // ---- operations

    /** beforeDoOperation (may cancel), the operation's work, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = FormMeta.operationType(formId, operateKey);
        FormOperate op;
        switch (type) {
            case "save":
                op = new Save();
                break;
            case "refresh":
                op = new Refresh();
                break;
            case "deleteentry":
                op = new DeleteEntry();
                break;
            case "donothing":
                op = new Donothing();
                break;
            default:
                op = new FormOperate();
        }
        op.setOperateKey(operateKey);
        op.setType(type);
        op.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result = execute(op, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The list's selected rows; none on a form. */
    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** The work of an operation kind. */
    protected OperationResult execute(FormOperate op, OperationResult result) {
        DynamicObject data = model.getDataEntity(true);
        switch (op.getType()) {
            case "save":
            case "delete":
                result = OperationServiceHelper.executeOperate(op.getType(), entity, new DynamicObject[]{data}, OperateOption.create());
                if (result.isSuccess() && "save".equals(op.getType())) {
                    model.setDataChanged(false);
                    parameter.setStatus(OperationStatus.EDIT);
                    if (parameter instanceof BillShowParameter) {
                        ((BillShowParameter) parameter).setPkId(data.getPkValue());
                    }
                }
                showOperationResult(result);
                break;
            case "refresh":
                Object pk = data.getPkValue();
                DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
                if (stored != null) {
                    model.setData(stored);
                    fire(p -> p.afterLoadData(new EventObject(this)));
                    fire(p -> p.afterBindData(new EventObject(this)));
                } else if (pk == null) {
                    // a form of no stored object: the host makes its data anew and binds it again
                    model.reset();
                    loadData();
                    fire(p -> p.beforeBindData(new EventObject(this)));
                    fire(p -> p.afterBindData(new EventObject(this)));
                }
                break;
            case "deleteentry":
            case "newentry":
                String entry = FormMeta.operationSetting(formId, op.getOperateKey(), "entry");
                entry = entry == null ? "entryentity" : entry;
                if ("newentry".equals(op.getType())) {
                    model.createNewEntryRow(entry);
                } else {
                    Control grid = getControl(entry);
                    int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
                    if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                        rows = new int[]{model.getEntryCurrentRowIndex(entry)};
                    }
                    model.deleteEntryRows(entry, rows);
                }
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        return result;
    }

    // ---- the report

    /** What the form holds and showed: data, messages, visibility/enable, controls, forms shown, returns. */
    public Map<String, Object> report() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("form", formId);
        r.put("pageId", getPageId());
        r.put("entity", entity);
        r.put("data", Json.report(model.getDataEntity(true)));
        r.put("messages", Json.report(messages));
        r.put("visible", visible);
        r.put("enable", enable);
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, Control> e : controls.entrySet()) {
            c.put(e.getKey(), Json.report(e.getValue().recorded()));
        }
        r.put("controls", c);
        if (!clientProxy.calls().isEmpty()) {
            r.put("clientCalls", Json.report(clientProxy.calls()));
        }
        r.put("shown", Json.report(shown));
        r.put("returned", Json.report(returned));
        r.put("pageCache", cache);
        r.put("closed", closed);
        return r;
    }

    @Override
    public String toString() {
        return formId + "[" + getPageId() + "]";
    }
}
