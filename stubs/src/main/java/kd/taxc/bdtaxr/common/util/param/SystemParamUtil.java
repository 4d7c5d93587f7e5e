// Replacement of the base tax module: an app's switch parameters per org.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity chosen here: bdtaxr_sysparam, one row per app (appid), parameter (paramkey) and org,
 * the value in paramvalue. A switch is on when its value is "1" or "true"; without a row it is off.
 */
public class SystemParamUtil {
    public static boolean getZeroDeclareParameter(String appId, String key, long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bdtaxr_sysparam", "paramvalue", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("paramkey", "=", key), new QFilter("org", "=", orgId)});
        if (row == null) {
            return false;
        }
        String value = row.getString("paramvalue");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
