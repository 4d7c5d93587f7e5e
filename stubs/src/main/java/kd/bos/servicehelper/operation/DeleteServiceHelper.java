// Stand-in of the host platform: removes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entity, filters, null, -1);
        for (DynamicObject o : found) {
            Store.delete(entity, o.getPkValue());
        }
        return found.size();
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
