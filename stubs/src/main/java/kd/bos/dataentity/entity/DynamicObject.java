// Stand-in of the host platform: a map-backed data object typed by its entity name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The values set on this object, by property name. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.hasProperty(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        // the host's property names are not case-sensitive
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return resolve(key, values.get(key));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
            return null;
        }
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        // "<field>_id" is the id a reference field holds
        if (name.endsWith("_id") && name.length() > 3) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return type.unset(name);
    }

    /** A reference field holding an id reads as the referenced object, as the metadata names it. */
    private Object resolve(String name, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Collection) {
            return value;
        }
        String ref = type.refEntity(name);
        if (ref == null) {
            return value;
        }
        // an empty reference holds no id, or id 0
        if ("".equals(value) || "0".equals(String.valueOf(value))) {
            return null;
        }
        // In this stub the referenced object is looked up in the script's store. When the store
        // lacks it, a bare object of the referenced entity holding only the id is returned, and
        // numeric text such as "42" becomes the Long 42.
        DynamicObject target = Store.find(ref, value);
        if (target == null) {
            target = new DynamicObject(DynamicObjectType.of(ref));
            target.set("id", value instanceof String && ((String) value).matches("-?\\d{1,18}") ? Long.valueOf((String) value) : value);
        }
        return target;
    }

    /**
     * The value of the property at that position: the primary key "id" first, as the host's
     * types have it, then the others in the order the values were set.
     */
    public Object get(int index) {
        java.util.List<String> keys = new java.util.ArrayList<>(values.keySet());
        // The id is moved to position 0. For example, values set as name and then id read back as
        // get(0) = id and get(1) = name.
        if (keys.remove("id")) {
            keys.add(0, "id");
        }
        return index >= 0 && index < keys.size() ? resolve(keys.get(index), values.get(keys.get(index))) : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public void set(String name, Object value) {
        // Assigning a collection copies its rows into the existing entry collection instead of
        // replacing it, so a collection a caller already holds stays current.
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(name, type.typed(name, value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            // a text field that the script gave as date text ("yyyy-MM-dd[ HH:mm:ss]") reads back as that text
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // A plain collection stored earlier is wrapped once into an entry collection owned by this
        // object, and any item in it that is not a DynamicObject is dropped.
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    rows.add((DynamicObject) o);
                }
            }
        }
        values.put(name, rows);
        return rows;
    }

    /** Numbers, numeric text and referenced objects (by id) as a BigDecimal; anything else is zero. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        // Null, dates and non-numeric text such as "abc" all give zero here rather than failing.
        return BigDecimal.ZERO;
    }

    /** Dates, epoch millis and the text forms yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and yyyy-MM as a Date. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            // Only text whose length equals the pattern's is tried, so "2024-1-5" matches no form
            // and gives null.
            if (s.length() == f.length()) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(f);
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
