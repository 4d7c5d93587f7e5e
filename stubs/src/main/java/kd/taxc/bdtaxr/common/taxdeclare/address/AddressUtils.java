// Replacement of the base tax module: reads administrative divisions (province, city, district ...).
package kd.taxc.bdtaxr.common.taxdeclare.address;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity {@code bd_admindivision}: {@code id, number, name, parent} and {@code basedatafield}, the
 * division's level (a reference whose id and {@code level} are 1 province, 2 city, 3 district ...).
 */
public class AddressUtils {

    /** The division of that id, or null. */
    public static DynamicObject getAdmindivision(long id) {
        return QueryServiceHelper.queryOne("bd_admindivision", "id,number,name,parent,basedatafield.level",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
