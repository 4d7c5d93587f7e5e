// Replacement of the base tax module: plain SQL on the host's database (standin.Sql) and new ids.
package kd.taxc.bdtaxr.common.util.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Sql;
import standin.Store;

/** Rows come back keyed by upper-case column names. There is one database, so a route name changes nothing. */
public class DBUtils {
    public static List<Map<String, Object>> query(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : Sql.query(sql)) {
            Map<String, Object> upper = new LinkedHashMap<>();
            row.forEach((k, v) -> upper.put(k.toUpperCase(), v));
            rows.add(upper);
        }
        return rows;
    }

    public static List<Map<String, Object>> query(String route, String sql) {
        return query(sql);
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        return Sql.executeBatch(sql, params);
    }

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        return executeBatch(sql, params);
    }

    /** A new id from the host's one id counter. */
    public static long getLongId(String table) {
        return Store.nextId();
    }
}
