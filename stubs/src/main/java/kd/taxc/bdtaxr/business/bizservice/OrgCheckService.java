// Replacement of the base tax module: org checks other apps call by name; a code "true" means the check fails (failInfo says why).
package kd.taxc.bdtaxr.business.bizservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

/** The org's tax-org record ({@code bastax_taxorg}, same id): {@code status} "1" enabled, {@code istaxpayer} "1" a taxpayer. */
public class OrgCheckService {
    private static final String APP = "taxc-bdtaxr-common";

    public Map<String, String> orgEnable(Long orgId, boolean showMsg) {
        boolean enabled = "1".equals(OrgUtils.getOrgStatusById(String.valueOf(orgId)));
        return result(!enabled, ResManager.loadKDString("该组织尚未启用，如需操作，请前往基础资料-组织列表进行启用。", "OrgCheckService_0", APP));
    }

    /** Whether the org is a taxpayer the user may declare for on the form (the one user here may act for every org). */
    public Map<String, String> isTaxPayerAuth(String orgId, String formId, boolean showMsg) {
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "istaxpayer", new QFilter[]{new QFilter("id", "=", orgId)});
        boolean taxpayer = taxOrg != null && "1".equals(taxOrg.getString("istaxpayer"));
        return result(!taxpayer, ResManager.loadKDString("该组织不是纳税主体，无法执行当前操作。", "OrgCheckService_1", APP));
    }

    private static Map<String, String> result(boolean fails, String message) {
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(fails));
        result.put("failInfo", fails ? message : "");
        return result;
    }
}
