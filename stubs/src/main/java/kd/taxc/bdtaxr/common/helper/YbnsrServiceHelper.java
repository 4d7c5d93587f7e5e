// Replacement of the base tax module: finds the saved declaration of an org, type and period.
package kd.taxc.bdtaxr.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;

/** The declaration as {@link YbnsrService} finds it ({@code tcvat_nsrxx}), also matching the extra conditions (e.g. declarestatus). */
public class YbnsrServiceHelper {

    public static DynamicObject queryYbnsrWithEx(String orgId, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        return YbnsrService.queryYbnsr(orgId, type, startDate, endDate, extendParams);
    }
}
