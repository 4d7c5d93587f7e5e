// Stand-in of the host platform: an entity type, named by its entity number. What is known of
// its fields (references, entries, combo items, check boxes, number fields) comes from entities/<entity>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import standin.Store;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final JSONObject meta;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, Store.meta(name));
    }

    protected DynamicObjectType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
        for (String key : new String[]{"fields", "booleans", "entries"}) {
            JSONArray names = meta.getJSONArray(key);
            if (names != null) {
                names.forEach(n -> properties.computeIfAbsent(String.valueOf(n), this::newProperty));
            }
        }
        for (String key : new String[]{"refs", "combos"}) {
            JSONObject names = meta.getJSONObject(key);
            if (names != null) {
                names.keySet().forEach(n -> properties.computeIfAbsent(n, this::newProperty));
            }
        }
    }

    /** The main entity type of an entity number. */
    public static DynamicObjectType of(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** A type that knows no fields, for the flat rows of a query. */
    public static DynamicObjectType plain(String name) {
        return new DynamicObjectType(name, new JSONObject());
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public JSONObject meta() {
        return meta;
    }

    /** The entity a reference field points at, or null. */
    public String refEntity(String field) {
        JSONObject refs = meta.getJSONObject("refs");
        return refs == null ? null : refs.getString(field);
    }

    /**
     * A value as a field that the metadata lists under "decimals" or "integers" holds it: numbers
     * and number text as BigDecimal or Integer, blank text as zero; under "dates": date text as a
     * date, blank text as none. Other values stay as given.
     */
    public Object typed(String field, Object value) {
        if (value instanceof String && listed("dates", field)) {
            return ((String) value).trim().isEmpty() ? null : kd.bos.dataentity.entity.DynamicObject.toDate(value);
        }
        boolean decimal = listed("decimals", field);
        if (!decimal && !listed("integers", field) || !(value instanceof Number || value instanceof String)) {
            return value;
        }
        java.math.BigDecimal v = kd.bos.dataentity.entity.DynamicObject.toBigDecimal(value);
        return decimal ? v : (Object) v.intValue();
    }

    /** The value an unset field reads as: zero for "decimals" and "integers", else null. */
    public Object unset(String field) {
        return listed("decimals", field) || listed("integers", field) ? typed(field, "") : null;
    }

    private boolean listed(String key, String field) {
        JSONArray list = meta.getJSONArray(key);
        return list != null && list.contains(field);
    }

    public boolean isEntry(String field) {
        JSONArray list = meta.getJSONArray("entries");
        return entries.containsKey(field) || list != null && list.contains(field);
    }

    public boolean hasProperty(String field) {
        return properties.containsKey(field);
    }

    /** The type of an entry's rows; entry rows share the main entity's field metadata. */
    public synchronized EntityType entryType(String entry) {
        return entries.computeIfAbsent(entry, e -> {
            EntityType t = new EntityType(e, meta);
            ((DynamicObjectType) t).parent = this;
            // where "entryfields" declares the entry's own fields, they are the properties of its type
            JSONObject entryFields = meta.getJSONObject("entryfields");
            JSONArray own = entryFields == null ? null : entryFields.getJSONArray(e);
            if (own != null) {
                DynamicObjectType d = t;
                d.properties.clear();
                own.forEach(n -> d.properties.computeIfAbsent(String.valueOf(n), d::newProperty));
            }
            return t;
        });
    }

    public Map<String, EntityType> entryTypes() {
        JSONArray list = meta.getJSONArray("entries");
        if (list != null) {
            list.forEach(e -> entryType(String.valueOf(e)));
        }
        return entries;
    }

    /**
     * The property of a field; where the metadata lists the entity's "fields", a field it does
     * not know has none.
     */
    @Override
    public synchronized IDataEntityProperty getProperty(String field) {
        if (!properties.containsKey(field) && meta.containsKey("fields") && !known(field)) {
            return null;
        }
        return properties.computeIfAbsent(field, this::newProperty);
    }

    private boolean known(String field) {
        JSONObject entryFields = meta.getJSONObject("entryfields");
        return entryFields != null && entryFields.values().stream().anyMatch(f -> f instanceof JSONArray && ((JSONArray) f).contains(field));
    }

    private IDataEntityProperty newProperty(String field) {
        DynamicProperty p;
        JSONObject combos = meta.getJSONObject("combos");
        JSONArray booleans = meta.getJSONArray("booleans");
        if (combos != null && combos.containsKey(field)) {
            p = new ComboProp(field, combos.get(field));
        } else if (booleans != null && booleans.contains(field)) {
            p = new BooleanProp(field);
        } else {
            p = new FieldProp(field);
        }
        p.setParent(this);
        return p;
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(properties.values());
        return c;
    }

    @Override
    public String toString() {
        return name;
    }
}
