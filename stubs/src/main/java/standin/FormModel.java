// Stand-in of the host platform: a form's data model over one data object typed by the form's
// entity. A field belongs to an entry when the entity metadata lists it under
// "entryfields": {"<entry>": ["field", ...]}, or when that entry's rows already hold it; a field
// given with a row that is found nowhere belongs to the entry used last (else the only/first one).
// A sub-entry ("subentries": {"<sub-entry>": "<entry>"}) is that of the entry's current row.
// New data and new rows start with the metadata's "defaults": {"field": value} ("@org": the
// signed-in org, as an org field starts; check boxes listed under "booleans" start false).
// setValue raises propertyChanged on the form's plug-ins unless between beginInit and endInit.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean dataChanged;
    private String lastEntry;
    private final Map<String, Integer> current = new HashMap<>();

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
        defaults(data, null);
    }

    /** Gives a new head (entry null) or a new row of an entry the default values of its fields. */
    private void defaults(DynamicObject obj, String entry) {
        JSONObject values = new JSONObject();
        JSONArray booleans = type.meta().getJSONArray("booleans");
        if (booleans != null) {
            booleans.forEach(b -> values.put(String.valueOf(b), Boolean.FALSE));
        }
        JSONObject given = type.meta().getJSONObject("defaults");
        if (given != null) {
            values.putAll(given);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (Objects.equals(entry, declaredEntry(e.getKey())) && !obj.values().containsKey(e.getKey())) {
                obj.set(e.getKey(), "@org".equals(e.getValue()) ? kd.bos.context.RequestContext.get().getOrgId() : Json.value(e.getValue()));
            }
        }
    }

    /** A fresh data object with the default values, as the host makes for a form's new data. */
    public void reset() {
        setData(new DynamicObject(type));
        defaults(data, null);
    }

    /** Puts the form's data object in place (new or loaded). */
    public void setData(DynamicObject data) {
        this.data = data;
        current.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored in this stub, which returns the same data object either way, unlike
     * the platform's model, where the flag says whether the entry rows come with the data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = declaredEntry(key);
        return entry == null ? type.getProperty(key) : type.entryType(entry).getProperty(key);
    }

    /** The entries of the form: those of the metadata and those the data holds. */
    private Set<String> entries() {
        Set<String> names = new LinkedHashSet<>(type.entryTypes().keySet());
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                names.add(e.getKey());
            }
        }
        JSONObject subs = type.meta().getJSONObject("subentries");
        if (subs != null) {
            names.addAll(subs.keySet());
        }
        return names;
    }

    private String parentOf(String entry) {
        JSONObject subs = type.meta().getJSONObject("subentries");
        return subs == null ? null : subs.getString(entry);
    }

    /** The rows of an entry; of a sub-entry, those of its entry's current row. */
    private DynamicObjectCollection rows(String entry) {
        String parent = parentOf(entry);
        return parent == null ? data.getDynamicObjectCollection(entry) : rows(entry, getEntryCurrentRowIndex(parent));
    }

    /** The rows of a sub-entry under one row of its entry (empty where there is no such row). */
    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = parentOf(entry);
        DynamicObjectCollection parents = rows(parent);
        if (parentRow < 0 || parentRow >= parents.size()) {
            return new DynamicObjectCollection(type.entryType(entry), null);
        }
        return parents.get(parentRow).getDynamicObjectCollection(entry);
    }

    private String declaredEntry(String field) {
        JSONObject declared = type.meta().getJSONObject("entryfields");
        if (declared != null) {
            for (String entry : declared.keySet()) {
                if (declared.getJSONArray(entry).contains(field)) {
                    return entry;
                }
            }
        }
        // "<field>_id" is the id a reference field holds: it lies where the field lies
        String name = field.endsWith("_id") && !data.values().containsKey(field) ? field.substring(0, field.length() - 3) : field;
        if (data.values().containsKey(name)) {
            return null;
        }
        for (String entry : entries()) {
            for (DynamicObject row : rows(entry)) {
                if (row.values().containsKey(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The entry of a field named with a row (null for a head field). */
    public String entryWithRow(String field) {
        String entry = declaredEntry(field);
        if (entry != null || data.values().containsKey(field)) {
            return entry;
        }
        if (lastEntry != null) {
            return lastEntry;
        }
        Set<String> all = entries();
        return all.isEmpty() ? null : all.iterator().next();
    }

    private DynamicObject row(String entry, int row) {
        return row(rows(entry), row);
    }

    private static DynamicObject row(DynamicObjectCollection rows, int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = declaredEntry(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = row(entry, getEntryCurrentRowIndex(entry));
        return r == null ? null : r.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryWithRow(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = row(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = declaredEntry(key);
        if (entry == null) {
            set(null, data, key, value, 0);
        } else {
            int row = getEntryCurrentRowIndex(entry);
            set(entry, row(entry, row), key, value, row);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryWithRow(key);
        if (entry == null) {
            set(null, data, key, value, 0);
        } else {
            set(entry, row(entry, row), key, value, row);
        }
    }

    /** A value of a sub-entry's row under a row of its entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = entryWithRow(key);
        if (entry == null || parentOf(entry) == null) {
            setValue(key, value, row);
        } else {
            set(entry, row(rows(entry, parentRow), row), key, value, row);
        }
    }

    private void set(String entry, DynamicObject target, String key, Object value, int row) {
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (init == 0) {
            IDataEntityProperty p = entry == null ? type.getProperty(key) : type.entryType(entry).getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, old, now, target)});
            view.fire(pl -> pl.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    /** The rows from start to before end. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = rows(entryKey);
        List<DynamicObject> out = new ArrayList<>();
        for (int i = Math.max(0, start); i < Math.min(end, rows.size()); i++) {
            out.add(rows.get(i));
        }
        return out.toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return row(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Adds the given object as a new row. */
    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.add(rowData);
        return added(entryKey, new RowDataEntity[]{new RowDataEntity(rows.size() - 1, rowData)});
    }

    private int added(String entryKey, RowDataEntity[] added) {
        lastEntry = entryKey;
        int last = added[added.length - 1].getRowIndex();
        current.put(entryKey, last);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(type.getProperty(entryKey), added);
        view.fire(pl -> pl.afterAddRow(args));
        return last;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] made = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject r = rows.addNew();
            defaults(r, entryKey);
            made[i] = rows.size() - 1;
            added[i] = new RowDataEntity(made[i], r);
        }
        lastEntry = entryKey;
        if (count > 0) {
            added(entryKey, added);
        }
        return made;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        r.setParent((DynamicObject) rows.getParent());
        defaults(r, entryKey);
        rows.add(at, r);
        renumber(rows);
        return added(entryKey, new RowDataEntity[]{new RowDataEntity(at, r)});
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = rows(entryKey);
        List<Integer> gone = new ArrayList<>();
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
                gone.add(0, sorted[i]);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        renumber(all);
        lastEntry = entryKey;
        current.put(entryKey, all.isEmpty() ? -1 : Math.min(gone.get(0), all.size() - 1));
        dataChanged = true;
        int[] idx = gone.stream().mapToInt(Integer::intValue).toArray();
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(type.getProperty(entryKey), idx);
        view.fire(pl -> pl.afterDeleteRow(args));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        lastEntry = entryKey;
        current.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey).size();
        Integer row = current.get(entryKey);
        if (row == null || row >= size) {
            return size == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
        lastEntry = entryKey;
    }

    /** Removes the entry rows that hold no value. */
    @Override
    public void clearNoDataRow() {
        for (String entry : entries()) {
            rows(entry).removeIf(r -> {
                for (Map.Entry<String, Object> e : r.values().entrySet()) {
                    Object v = e.getValue();
                    if (!"seq".equals(e.getKey()) && !"id".equals(e.getKey()) && v != null && !"".equals(v)) {
                        return false;
                    }
                }
                return true;
            });
            renumber(rows(entry));
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
