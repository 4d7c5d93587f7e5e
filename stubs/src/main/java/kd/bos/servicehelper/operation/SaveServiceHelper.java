// Stand-in of the host platform: saves objects into the in-memory store, giving new ones ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import standin.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }

    public static DynamicObject[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
