// Stand-in of the host platform: ids from the store's one id counter.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
