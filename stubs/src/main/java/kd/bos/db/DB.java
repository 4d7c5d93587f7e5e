// Stand-in of the host platform: SQL on the H2 stand-in (standin.Sql).
package kd.bos.db;

import standin.Sql;

public class DB {
    public static boolean exitsTable(DBRoute route, String table) {
        return Sql.tableExists(table);
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.execute(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
        return true;
    }
}
