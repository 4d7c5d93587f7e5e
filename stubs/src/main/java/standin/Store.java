// Stand-in of the host platform: the in-memory data store that the data services share.
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** The objects of each entity number, kept in memory, with the one id counter of the host. */
public final class Store {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, List<Object>> SAVED = new LinkedHashMap<>();
    private static final Map<String, List<Object>> DELETED = new LinkedHashMap<>();
    private static final Map<String, JSONObject> META = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Keeps the id counter above ids that scripts and tests give themselves. */
    public static void seenId(Object id) {
        if (id instanceof Number) {
            long v = ((Number) id).longValue();
            IDS.accumulateAndGet(v, Math::max);
        }
    }

    /**
     * The table an entity's objects are kept in: its own, or the one its metadata names
     * ({"table": "..."}) where several entities are views of one table.
     */
    public static String table(String entity) {
        String table = meta(entity).getString("table");
        return table == null ? entity : table;
    }

    public static synchronized void put(DynamicObject obj) {
        String entity = table(obj.getDataEntityType().getName());
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            id = nextId();
            obj.set("id", id);
        }
        seenId(id);
        giveEntryIds(obj);
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(id), obj);
    }

    public static synchronized void save(DynamicObject obj) {
        put(obj);
        SAVED.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ArrayList<>()).add(obj.getPkValue());
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    if (row instanceof DynamicObject) {
                        DynamicObject r = (DynamicObject) row;
                        Object rid = r.getPkValue();
                        if (rid == null || (rid instanceof Number && ((Number) rid).longValue() == 0L)) {
                            r.set("id", nextId());
                        }
                        giveEntryIds(r);
                    }
                }
            }
        }
    }

    public static synchronized List<DynamicObject> all(String entity) {
        String rowsOf = meta(entity).getString("rowsof");
        if (rowsOf != null) {
            // an entity kept as the rows of another entity's entry ("<entity>.<entry>")
            List<DynamicObject> rows = new ArrayList<>();
            String[] owner = rowsOf.split("\\.");
            all(owner[0]).forEach(o -> rows.addAll(o.getDynamicObjectCollection(owner[1])));
            return rows;
        }
        LinkedHashMap<Object, DynamicObject> m = DATA.get(table(entity));
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        if (meta(entity).getString("rowsof") != null) {
            return id == null ? null : all(entity).stream().filter(r -> key(id).equals(key(r.getPkValue()))).findFirst().orElse(null);
        }
        LinkedHashMap<Object, DynamicObject> m = DATA.get(table(entity));
        return m == null || id == null ? null : m.get(key(id));
    }

    public static synchronized boolean delete(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> m = DATA.get(table(entity));
        if (m != null && m.remove(key(id)) != null) {
            DELETED.computeIfAbsent(entity, k -> new ArrayList<>()).add(id);
            return true;
        }
        return false;
    }

    public static synchronized Map<String, List<Object>> saved() {
        return SAVED;
    }

    public static synchronized Map<String, List<Object>> deleted() {
        return DELETED;
    }

    /** Empties the store and starts the id counter again, so a script gets the same ids on each run. */
    public static synchronized void clear() {
        DATA.clear();
        SAVED.clear();
        DELETED.clear();
        IDS.set(1000000L);
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    /** Entity metadata from {@code entities/<entity>.json}; an empty object where there is none. */
    public static synchronized JSONObject meta(String entity) {
        return META.computeIfAbsent(entity, Store::readMeta);
    }

    private static JSONObject readMeta(String entity) {
        String text = resource("entities/" + entity + ".json");
        return text == null ? new JSONObject() : JSON.parseObject(text);
    }

    public static String resource(String path) {
        InputStream in = Store.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            s.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }
}
