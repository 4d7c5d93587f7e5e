// Stand-in of the host platform: opens transaction handles and counts those marked for rollback.
package kd.bos.db.tx;

public class TX {
    static int rollbacks;

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static int rollbacks() {
        return rollbacks;
    }
}
