// Stand-in of the host platform: an open list form. After the form's opening events it raises the
// list's own (filter panel set-up, data provider) on its list plug-ins and lists its rows through
// its list control (metadata type "BillList", key "billlistap" by default).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.FormMeta;
import standin.FormView;
import standin.Json;

public class ListView extends FormView implements IListView {
    private ListDataProvider provider;
    private boolean providedByPlugin;
    private FilterContainerInitArgs filterPanel;

    public ListView(String formId, FormShowParameter parameter, FormView parent) {
        super(formId, parameter, parent);
    }

    public String getBillFormId() {
        return getEntityId();
    }

    /** The list's data provider: the one a plug-in gave, else the plain one (none before the form's data is made). */
    public ListDataProvider getListDataProvider() {
        return provider;
    }

    public BillList getBillList() {
        return getControl(FormMeta.controlOfType(formId, "BillList", "billlistap"));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    /** Filter panel columns from the metadata: "filters": {"common": [...], "scheme": [...]}. */
    @Override
    protected void afterData() {
        JSONObject filters = FormMeta.form(formId).getJSONObject("filters");
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> scheme = new ArrayList<>();
        if (filters != null) {
            for (Object f : filters.getJSONArray("common") == null ? new ArrayList<>() : filters.getJSONArray("common")) {
                common.add(new CommonFilterColumn(String.valueOf(f)));
            }
            for (Object f : filters.getJSONArray("scheme") == null ? new ArrayList<>() : filters.getJSONArray("scheme")) {
                scheme.add(new FilterColumn(String.valueOf(f)));
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(common, scheme);
        fireList(p -> p.filterContainerInit(init));
        filterPanel = init;
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        providedByPlugin = args.getListDataProvider() != null;
        provider = providedByPlugin ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getEntityId());
    }

    /** The list shows the rows that pass the filters it was opened with, the given rows selected. */
    @Override
    protected void afterBind() {
        if (parameter instanceof ListShowParameter) {
            ListShowParameter p = (ListShowParameter) parameter;
            getBillList().setFilterParameter(p.getListFilterParameter());
            if (!p.getListSelectedRowCollection().isEmpty()) {
                getBillList().setSelectedRows(p.getListSelectedRowCollection());
            }
        }
        getBillList().refresh();
    }

    /** A user's choice in the filter panel: the rows whose field has the value (one of the values of a list), listed again. */
    public void filter(String field, Object value) {
        getBillList().getFilterParameter().getQFilters().add(new QFilter(field, value instanceof List ? "in" : "=", value));
        getBillList().refresh();
    }

    /** A list deletes its selected objects and refreshes after its operations. */
    @Override
    protected OperationResult execute(FormOperate op, OperationResult result) {
        if ("delete".equals(op.getType())) {
            Object[] pks = getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] objs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(getEntityId()));
            result = OperationServiceHelper.executeOperate(op.getType(), getEntityId(), objs, OperateOption.create());
            showOperationResult(result);
            getBillList().refresh();
            return result;
        }
        if ("refresh".equals(op.getType())) {
            getBillList().refresh();
            return result;
        }
        return super.execute(op, result);
    }

    /** A selection list (F7) hands its selected rows to the parent, unless it returned other data. */
    @Override
    protected Object returnDataOnClose() {
        Object data = super.returnDataOnClose();
        boolean lookUp = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp();
        return data == null && lookUp && !getSelectedRows().isEmpty() ? getSelectedRows() : data;
    }

    /** The form's report and, where a plug-in gave a data provider, the rows it gives. */
    @Override
    public Map<String, Object> report() {
        Map<String, Object> r = super.report();
        Map<String, Object> panel = new java.util.LinkedHashMap<>();
        for (List<FilterColumn> columns : java.util.Arrays.asList(filterPanel.getCommonFilterColumns(), filterPanel.getSchemeFilterColumns())) {
            for (FilterColumn c : columns) {
                panel.put(c.getFieldName(), c instanceof CommonFilterColumn ? String.valueOf(((CommonFilterColumn) c).getComboItems()) : null);
            }
        }
        r.put("filterPanel", panel);
        if (providedByPlugin) {
            provider.setListFields(new ArrayList<>());
            provider.setQFilters(new ArrayList<QFilter>(getBillList().getFilterParameter().getQFilters()));
            r.put("rows", Json.report(provider.getData(0, -1)));
        }
        return r;
    }
}
