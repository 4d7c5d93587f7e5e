// Stand-in of the host platform: the SQL side, an H2 database in memory in its PostgreSQL mode.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Sql {
    /**
     * H2's PostgreSQL mode copies only part of PostgreSQL's syntax and behaviour, so a statement
     * may behave differently here or fail here while PostgreSQL accepts it.
     */
    private static final String URL = "jdbc:h2:mem:taxc;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of a query, each a map by lower-case column label. */
    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(st, params);
                st.addBatch();
            }
            return st.executeBatch();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** A failed statement; a duplicate key is worded as the host's database (PostgreSQL) words it. */
    private static IllegalStateException error(SQLException e) {
        if ("23505".equals(e.getSQLState())) {
            return new IllegalStateException("ERROR: duplicate key value violates unique constraint. Detail: Key already exists. " + e.getMessage(), e);
        }
        return new IllegalStateException(e.getMessage(), e);
    }

    public static synchronized boolean tableExists(String table) {
        return !query("select 1 from information_schema.tables where lower(table_name) = ?", table.toLowerCase()).isEmpty();
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        bind(st, params);
        return st;
    }

    private static void bind(PreparedStatement st, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            st.setObject(i + 1, p);
        }
    }
}
