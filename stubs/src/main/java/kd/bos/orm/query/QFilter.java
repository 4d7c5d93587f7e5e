// Stand-in of the host platform: a query filter, evaluated for real against the in-memory data.
// and/or join further filters to this one (and change it, as the host's do); "and" binds
// before "or".
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not\\s+in|in|not\\s+like|like)\\s*(\\?|'[^']*'|[-\\w.]+)\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    /** Any of the properties holds any of the values as a part. */
    public static QFilter ftlike(String[] values, String[] properties) {
        QFilter f = null;
        for (String p : properties) {
            for (String v : values) {
                // In this stub a full-text match is only a plain like pattern, with % on both
                // sides, tried for every property and value pair and joined with or; the host's
                // ftlike is a full-text search.
                QFilter one = new QFilter(p, QCP.like, "%" + v + "%");
                f = f == null ? one : f.or(one);
            }
        }
        return f == null ? new QFilter("1", "=", 0) : f;
    }

    /** A filter from text such as {@code "org.id = ? and period >= ?"}, with the ?s taken in order. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int next = 0;
        for (String part : parts) {
            String op = "and";
            String clause = part.trim();
            Matcher lead = Pattern.compile("(?i)^(and|or)\\s+").matcher(clause);
            if (lead.find()) {
                op = lead.group(1).toLowerCase();
                clause = clause.substring(lead.end());
            }
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of cannot read: " + clause);
            }
            String token = m.group(3);
            Object v;
            if ("?".equals(token)) {
                v = params[next++];
            } else if (token.startsWith("'")) {
                v = token.substring(1, token.length() - 1);
            } else {
                v = token.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(token) : token;
            }
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            result = result == null ? f : "or".equals(op) ? result.or(f) : result.and(f);
        }
        return result;
    }

    /** Whether the row whose values {@code values} gives (by property path) passes this filter. */
    public boolean test(Function<String, Object> values) {
        // "and" binds before "or": collect or-separated groups of and-joined results
        boolean any = false;
        boolean group = self(values);
        for (Object[] n : nests) {
            boolean r = ((QFilter) n[1]).test(values);
            if ("and".equals(n[0])) {
                group = group && r;
            } else {
                any = any || group;
                group = r;
            }
        }
        return any || group;
    }

    private boolean self(Function<String, Object> values) {
        Object actual = property != null && property.matches("-?\\d+") ? Integer.valueOf(property) : values.apply(property);
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return in(actual, value);
            case "not in":
                return !in(actual, value);
            case "like":
            case "ftlike":
                return like(actual, value);
            case "not like":
                return !like(actual, value);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private static boolean in(Object actual, Object values) {
        for (Object v : list(values)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> list(Object values) {
        List<Object> out = new ArrayList<>();
        if (values instanceof Collection) {
            out.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                out.add(Array.get(values, i));
            }
        } else if (values instanceof String && ((String) values).contains(",")) {
            out.addAll(Arrays.asList(((String) values).split("\\s*,\\s*")));
        } else {
            out.add(values);
        }
        return out;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(plain(actual).toString()).matches();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof java.time.LocalDateTime) {
            return Date.from(((java.time.LocalDateTime) v).atZone(java.time.ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof java.time.LocalDate) {
            return Date.from(((java.time.LocalDate) v).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        }
        return v;
    }

    /** Equality by value: numbers by amount, dates by time, referenced objects by id. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** Order by value; a missing value sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = DynamicObject.toDate(a);
            Date y = DynamicObject.toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
            return DynamicObject.toBigDecimal(a).compareTo(DynamicObject.toBigDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v.toString().trim().matches("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + (value == null ? "" : " " + shown(value)));
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }

    /** A value as the report shows it: an array as its items, a date as its day (and time, when it has one). */
    private static Object shown(Object v) {
        if (v instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) v);
        }
        return v instanceof Date ? standin.Json.report(v) : v;
    }
}
