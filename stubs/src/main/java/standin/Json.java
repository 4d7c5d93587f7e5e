// Stand-in of the host platform: turns script JSON into the host's values and the host's values
// into report JSON.
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {
    private Json() {
    }

    /** A script value as the host holds it: whole numbers as Long, date text as Date. */
    public static Object value(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        Matcher relative = v instanceof String ? RELATIVE.matcher((String) v) : null;
        if (relative != null && relative.matches()) {
            return relative(relative);
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DynamicObject.toDate(v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(o -> list.add(value(o)));
            return list;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, o) -> map.put(k, value(o)));
            return map;
        }
        return v;
    }

    /**
     * A date relative to the day the script runs: "@today", "@month", "@quarter" or "@year" (the
     * start of the current day, month, quarter or year), then shifts such as "-3M", "+1y", "-1d",
     * then optionally ":<date pattern>" for the date as text ("@quarter-1d" is the last day of the
     * previous quarter, "@year:yyyy" the current year).
     */
    private static final Pattern RELATIVE = Pattern.compile("@(today|month|quarter|year)((?:[+-]\\d+[dMy])*)(?::(.+))?");

    private static Object relative(Matcher m) {
        Calendar c = Calendar.getInstance();
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            c.set(field, 0);
        }
        if (!"today".equals(m.group(1))) {
            c.set(Calendar.DATE, 1);
            int month = c.get(Calendar.MONTH);
            c.set(Calendar.MONTH, "year".equals(m.group(1)) ? 0 : "quarter".equals(m.group(1)) ? month / 3 * 3 : month);
        }
        Matcher shift = Pattern.compile("([+-]\\d+)([dMy])").matcher(m.group(2));
        while (shift.find()) {
            String unit = shift.group(2);
            c.add("d".equals(unit) ? Calendar.DATE : "M".equals(unit) ? Calendar.MONTH : Calendar.YEAR, Integer.parseInt(shift.group(1)));
        }
        return m.group(3) == null ? c.getTime() : new SimpleDateFormat(m.group(3)).format(c.getTime());
    }

    /** A data object of the entity from a script object: arrays are entry rows, objects are references. */
    public static DynamicObject object(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray && (type.isEntry(key) || !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) v) {
                    rows.add(object(rows.getDynamicObjectType(), (JSONObject) row));
                }
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String entity = type.refEntity(key);
                if (entity != null && ref.size() == 1 && ref.containsKey("id")) {
                    obj.set(key, value(ref.get("id")));
                } else {
                    obj.set(key, object(entity == null ? DynamicObjectType.plain(key) : DynamicObjectType.of(entity), ref));
                }
            } else {
                obj.set(key, value(v));
            }
        }
        return obj;
    }

    /** A host value as report JSON: data objects as maps (references as id, number and name). */
    public static Object report(Object v) {
        return report(v, 0);
    }

    private static Object report(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            if (depth > 0 && o.getParent() == null) {
                map.put("id", o.getPkValue());
                for (String k : new String[]{"number", "name"}) {
                    if (o.values().get(k) != null) {
                        map.put(k, report(o.values().get(k), depth + 1));
                    }
                }
                return map;
            }
            for (Map.Entry<String, Object> e : o.values().entrySet()) {
                Object val = e.getValue();
                if (val instanceof DynamicObject || (val != null && o.getDataEntityType().refEntity(e.getKey()) != null)) {
                    val = o.get(e.getKey());
                }
                map.put(e.getKey(), report(val, depth + 1));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(report(o, depth == 0 ? 0 : depth));
            }
            return list;
        }
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) v) {
                list.add(report(o, depth));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, o) -> map.put(String.valueOf(k), report(o, depth)));
            return map;
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof LocaleString || v instanceof Enum) {
            return v.toString();
        }
        if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String) {
            return v;
        }
        // a bean's properties are reported as the host values they are (data objects among them)
        com.alibaba.fastjson.serializer.ObjectSerializer writer = com.alibaba.fastjson.serializer.SerializeConfig.getGlobalInstance().getObjectWriter(v.getClass());
        if (writer instanceof com.alibaba.fastjson.serializer.JavaBeanSerializer) {
            try {
                return report(((com.alibaba.fastjson.serializer.JavaBeanSerializer) writer).getFieldValuesMap(v), depth);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return com.alibaba.fastjson.JSON.toJSON(v);
    }
}
