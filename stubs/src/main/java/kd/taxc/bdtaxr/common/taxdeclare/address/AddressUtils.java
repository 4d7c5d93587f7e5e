// Replacement of the base tax module: reads administrative divisions (province, city, district ...).
package kd.taxc.bdtaxr.common.taxdeclare.address;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Entity {@code bd_admindivision}: {@code id, number, name, level} (1 province, 2 city, ...) and {@code parent}. */
public class AddressUtils {

    /** The division of that id, or null. */
    public static DynamicObject getAdmindivision(long id) {
        return QueryServiceHelper.queryOne("bd_admindivision", "id,number,name,level,parent",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
