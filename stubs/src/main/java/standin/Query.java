// Stand-in of the host platform: runs queries and loads against the in-memory store.
// A query gives flat rows named as selected ("a.b", "a as b"); a field of an entry
// ("entryentity.x", or an entry field named alone) gives one row per entry row; fields of two
// entries give one row per pair of their rows.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern AGG = Pattern.compile("(?i)(sum|count|max|min|avg)\\((.*)\\)");

    private Query() {
    }

    /** One row context: the main object and, for each entry used, one of its rows (null: the entry has none). */
    private static final class Row implements Function<String, Object> {
        final DynamicObject head;
        final Map<String, DynamicObject> entryRows;

        Row(DynamicObject head, Map<String, DynamicObject> entryRows) {
            this.head = head;
            this.entryRows = entryRows;
        }

        @Override
        public Object apply(String path) {
            if (path == null) {
                return null;
            }
            path = path.trim();
            if (head.values().containsKey(path)) {
                return head.get(path);
            }
            String seg = first(path);
            if (entryRows.containsKey(seg)) {
                DynamicObject entryRow = entryRows.get(seg);
                if (entryRow == null) {
                    return null;
                }
                return path.length() == seg.length() ? entryRow.getPkValue() : entryRow.get(path.substring(seg.length() + 1));
            }
            for (DynamicObject entryRow : entryRows.values()) {
                if (entryRow != null && !head.values().containsKey(seg) && entryRow.values().containsKey(seg)) {
                    return entryRow.get(path);
                }
            }
            Object v = head.get(path);
            return v instanceof Collection ? null : v;
        }
    }

    private static String first(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    /** The entry of the object that a path names, by prefix or by an entry field named alone. */
    private static String entryOf(DynamicObject obj, String path) {
        String seg = first(path.trim());
        if (obj.values().containsKey(path.trim())) {
            return null;
        }
        if (obj.values().get(seg) instanceof Collection || obj.getDataEntityType().isEntry(seg)) {
            return seg;
        }
        if (obj.values().containsKey(seg)) {
            return null;
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof Collection) {
                for (Object r : (Collection<?>) e.getValue()) {
                    if (r instanceof DynamicObject && ((DynamicObject) r).values().containsKey(seg)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private static List<String> paths(List<String> select, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        for (String s : select) {
            Matcher m = AGG.matcher(field(s));
            paths.add(m.matches() ? m.group(2) : field(s));
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    properties(f, paths);
                }
            }
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                if (!o.trim().isEmpty()) {
                    paths.add(o.trim().split("\\s+")[0]);
                }
            }
        }
        return paths;
    }

    private static void properties(QFilter f, List<String> out) {
        f.test(p -> {
            out.add(p);
            return null;
        });
    }

    private static List<Row> rows(String entity, List<String> select, QFilter[] filters, String orderBy) {
        List<String> paths = paths(select, filters, orderBy);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            // the entries the paths name; fields of two entries give one row per pair of their rows
            List<String> entries = new ArrayList<>();
            for (String p : paths) {
                String entry = p == null || p.matches("-?\\d+") ? null : entryOf(obj, p);
                if (entry != null && !entries.contains(entry)) {
                    entries.add(entry);
                }
            }
            List<Row> candidates = new ArrayList<>();
            candidates.add(new Row(obj, new LinkedHashMap<>()));
            for (String entry : entries) {
                List<Row> joined = new ArrayList<>();
                DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(entry);
                for (Row c : candidates) {
                    for (DynamicObject r : entryRows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : entryRows) {
                        Map<String, DynamicObject> rowsOf = new LinkedHashMap<>(c.entryRows);
                        rowsOf.put(entry, r);
                        joined.add(new Row(obj, rowsOf));
                    }
                }
                candidates = joined;
            }
            for (Row row : candidates) {
                if (passes(row, filters)) {
                    rows.add(row);
                }
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    private static boolean passes(Row row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<Row> rows, String orderBy) {
        // With no order given, rows keep the store's insertion order here, whereas a SQL database
        // promises no order without ORDER BY.
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Row> order = null;
        for (String o : orderBy.split(",")) {
            String[] parts = o.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Comparator<Row> c = (a, b) -> QFilter.compare(a.apply(parts[0]), b.apply(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    private static List<String> select(String selectFields) {
        List<String> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : selectFields.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /** An item "field as alias", or "field alias" as in SQL. */
    private static final Pattern ALIASED = Pattern.compile("(?i)\\s*(.*?)\\s+(?:as\\s+)?([A-Za-z_]\\w*)\\s*");

    private static String field(String item) {
        Matcher m = ALIASED.matcher(item);
        return m.matches() ? m.group(1) : item.trim();
    }

    private static String alias(String item) {
        Matcher m = ALIASED.matcher(item);
        return m.matches() ? m.group(2) : item.trim();
    }

    private static Object flat(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Flat rows named as selected; aggregates (sum, count, max, min, avg) group by the other fields. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> select = new ArrayList<>();
        for (String item : select(selectFields)) {
            // "*" stands for the entity's fields, alone or beside others
            if ("*".equals(item)) {
                EntityFields.of(entity).stream().filter(f -> !select.contains(f)).forEach(select::add);
            } else {
                select.add(item);
            }
        }
        List<Row> rows = rows(entity, select, filters, orderBy);
        DynamicObjectType type = DynamicObjectType.plain(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        boolean aggregate = select.stream().anyMatch(s -> AGG.matcher(field(s)).matches());
        if (!aggregate) {
            for (Row row : rows) {
                DynamicObject o = new DynamicObject(type);
                for (String s : select) {
                    o.set(alias(s), flat(row.apply(field(s))));
                }
                out.add(o);
                if (top > 0 && out.size() >= top) {
                    break;
                }
            }
            return out;
        }
        // When any aggregate is selected, top is not applied here and every group is returned,
        // whereas a row limit in SQL also caps grouped rows.
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String s : select) {
                if (!AGG.matcher(field(s)).matches()) {
                    key.add(flat(row.apply(field(s))));
                }
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        if (groups.isEmpty() && select.stream().allMatch(s -> AGG.matcher(field(s)).matches())) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        for (List<Row> group : groups.values()) {
            DynamicObject o = new DynamicObject(type);
            for (String s : select) {
                Matcher m = AGG.matcher(field(s));
                if (m.matches()) {
                    o.set(alias(s), Aggregate.of(m.group(1), m.group(2).trim(), group));
                } else {
                    o.set(alias(s), group.isEmpty() ? null : flat(group.get(0).apply(field(s))));
                }
            }
            out.add(o);
        }
        return out;
    }

    /** The stored main objects that pass the filters (in any of their entry rows), as copies. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (Row row : rows(entity, new ArrayList<>(), filters, orderBy)) {
            boolean seen = out.stream().anyMatch(o -> QFilter.same(o.getPkValue(), row.head.getPkValue()));
            if (!seen) {
                out.add(copy(row.head));
                if (top > 0 && out.size() >= top) {
                    break;
                }
            }
        }
        return out;
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                    rows.add(copy(r));
                }
            } else {
                c.values().put(e.getKey(), e.getValue());
            }
        }
        return c;
    }

    private static final class Aggregate {
        static Object of(String fn, String path, List<Row> rows) {
            String f = fn.toLowerCase();
            if ("count".equals(f)) {
                // This counts every row in the group, even where the named field is null, whereas
                // SQL's COUNT(field) skips nulls and only COUNT(*) counts all rows.
                return (long) rows.size();
            }
            java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
            Object best = null;
            for (Row r : rows) {
                Object v = flat(r.apply(path));
                if (v == null && path.contains("+")) {
                    // an aggregate of a sum of fields, as "sum(a+b)"
                    java.math.BigDecimal terms = java.math.BigDecimal.ZERO;
                    for (String term : path.split("\\+")) {
                        terms = terms.add(DynamicObject.toBigDecimal(flat(r.apply(term.trim()))));
                    }
                    v = terms;
                }
                sum = sum.add(DynamicObject.toBigDecimal(v));
                if (v != null && (best == null || ("max".equals(f) ? QFilter.compare(v, best) > 0 : QFilter.compare(v, best) < 0))) {
                    best = v;
                }
            }
            if ("sum".equals(f)) {
                // Over a group with no rows this gives zero, whereas SQL's SUM over no rows gives
                // null.
                return sum;
            }
            if ("avg".equals(f)) {
                // This divides by every row in the group, including rows whose value is null,
                // whereas SQL's AVG counts only non-null values.
                return rows.isEmpty() ? null : sum.divide(new java.math.BigDecimal(rows.size()), 10, java.math.RoundingMode.HALF_UP);
            }
            return best;
        }
    }

    /** The field names known for an entity: those its stored objects hold. */
    private static final class EntityFields {
        static List<String> of(String entity) {
            List<String> names = new ArrayList<>();
            for (DynamicObject o : Store.all(entity)) {
                for (Map.Entry<String, Object> e : o.values().entrySet()) {
                    if (!(e.getValue() instanceof Collection) && !names.contains(e.getKey())) {
                        names.add(e.getKey());
                    }
                }
            }
            return names;
        }
    }
}
