// Stand-in of the host platform: names a database; the stand-in has one.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getRouteKey() {
        return name;
    }
}
