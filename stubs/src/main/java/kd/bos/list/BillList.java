// Stand-in of the host platform: the list control of a list form. It lists, through the list
// view's data provider, the stored objects of its entity (set on it, else the view's) that pass
// its filter parameter and the filters its set-filter listeners add; it keeps the selected rows
// and the focused row, packs the listed cells through the package-data listeners, and forwards
// item clicks to its item listeners and then to the view's operation.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String billFormId;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private List<DynamicObject> rows = new ArrayList<>();
    private final Map<Object, Map<String, Object>> shownTexts = new LinkedHashMap<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** The listed entity: the one set on the list, else the view's. */
    public String getBillFormId() {
        return billFormId != null ? billFormId : getView().getEntityId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The runner's selection (a user's ticks). */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    /** Selects these rows besides those selected. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.addAll(rows);
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    /** Selects every listed row. */
    public void selectAllRows() {
        if (rows.isEmpty()) {
            refresh();
        }
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(selectedRow(row));
        }
        selectedRows = all;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** The focused row, else the first selected row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (focusRowPkId != null) {
            for (ListSelectedRow row : selectedRows) {
                if (QFilter.same(row.getPrimaryKeyValue(), focusRowPkId)) {
                    return row;
                }
            }
            for (DynamicObject row : rows) {
                if (QFilter.same(row.getPkValue(), focusRowPkId)) {
                    return selectedRow(row);
                }
            }
            return new ListSelectedRow(focusRowPkId);
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The listed rows, as last queried. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Queries the listed rows again and packs their cells for display. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        SetFilterEvent evt = new SetFilterEvent(this);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(evt);
        }
        filters.addAll(evt.getCustomQFilters());
        String entity = getBillFormId();
        rows = new ArrayList<>();
        if (entity != null) {
            // the list's rows come through its view's data provider (a plug-in's, where one gave it)
            ListDataProvider provider = getView() instanceof ListView ? ((ListView) getView()).getListDataProvider() : null;
            if (provider == null || !entity.equals(provider.getEntityId())) {
                provider = new ListDataProvider();
                provider.setEntityId(entity);
            }
            provider.setQFilters(filters);
            provider.setListFields(new ArrayList<>());
            rows.addAll(provider.getData(0, -1));
        }
        packageData();
    }

    public void refreshData() {
        refresh();
    }

    /** Forwards a toolbar item's click to this list: its item listeners, then the view's operation. */
    public void itemClick(String itemKey, String operationKey) {
        List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(evt);
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            getView().invokeOperation(operationKey);
        }
    }

    private void packageData() {
        shownTexts.clear();
        if (packageDataListeners.isEmpty()) {
            return;
        }
        for (DynamicObject row : rows) {
            for (String field : new ArrayList<>(row.values().keySet())) {
                Object value = row.get(field);
                if (value instanceof DynamicObjectCollection) {
                    continue;
                }
                // a cell of several values is packed as an array
                Object shown = value instanceof Collection ? ((Collection<?>) value).toArray() : value;
                PackageDataEvent evt = new PackageDataEvent(new ColumnDesc(field), row, shown);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(evt);
                }
                if (evt.getFormatValue() != shown) {
                    shownTexts.computeIfAbsent(row.getPkValue(), k -> new LinkedHashMap<>()).put(field, evt.getFormatValue());
                }
            }
        }
    }

    private static ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        if (row.containsProperty("billno")) {
            r.setBillNo(row.getString("billno"));
        }
        if (row.containsProperty("number")) {
            r.setNumber(row.getString("number"));
        }
        if (row.containsProperty("name")) {
            r.setName(row.getString("name"));
        }
        return r;
    }

    @Override
    public Map<String, Object> recorded() {
        Map<String, Object> r = super.recorded();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        r.put("rows", ids);
        r.put("selectedRows", selectedRows.getPrimaryKeyValues());
        r.put("filters", filterParameter.getQFilters().toString());
        r.put("shownTexts", shownTexts);
        return r;
    }
}
