// Replacement of the base tax module: the licence check of tax orgs. There is no licence here: every check refuses.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** The data TRUE means "not licensed", as the callers read it. */
public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Boolean> check(long orgId, String appId) {
        return new TaxResult<>(true, message(appId), Boolean.TRUE);
    }

    /** Per org: TRUE (not licensed). */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> out = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            out.put(orgId, Boolean.TRUE);
        }
        return new TaxResult<>(true, message(appId), out);
    }

    private static String message(String appId) {
        return String.format(ResManager.loadKDString("当前组织没有应用“%s”的许可，请联系管理员。", "TaxcLicenseCheckDataServiceHelper_0", "taxc-bdtaxr-common"), appId);
    }
}
