// Replacement of the base tax module: checks on an org a form works for: permission, enabled, scope, licence.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/** Every check answers true when the org fails it, after telling the view (when there is one and it is asked to). */
public class OrgCheckUtil {
    private static final String APP = "taxc-bdtaxr-common";

    public static List<Long> hasPermOrgList(HasPermOrgResult result) {
        return new ArrayList<>(result.getHasPermOrgs());
    }

    /** The org when it is permitted, else the first permitted org, else null. */
    public static Long setDefaultOrg(IFormView view, Long orgId, List<Long> permOrgs) {
        if (permOrgs.contains(orgId)) {
            return orgId;
        }
        return permOrgs.isEmpty() ? null : permOrgs.get(0);
    }

    /** Fails when the user may not act for the org. */
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection orgs, boolean showMsg) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(view);
        boolean denied = !perm.hasAllOrgPerm() && !perm.getHasPermOrgs().contains(Long.valueOf(orgId));
        if (denied) {
            tip(view, showMsg, ResManager.loadKDString("您暂无该组织权限，请重新选择组织", "OrgCheckUtil_0", APP));
        }
        return denied;
    }

    /** Fails when the org's tax org is not enabled. */
    public static boolean orgEnable(IFormView view, Long orgId, boolean showMsg) {
        boolean disabled = !"1".equals(OrgUtils.getOrgStatusById(String.valueOf(orgId)));
        if (disabled) {
            tip(view, showMsg, ResManager.loadKDString("该组织尚未启用，如需操作，请前往基础资料-组织列表进行启用。", "OrgCheckUtil_1", APP));
        }
        return disabled;
    }

    /** Fails when any of the orgs is not enabled (or there are none). */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection orgs, boolean showMsg) {
        if (orgs == null || orgs.isEmpty()) {
            tip(view, showMsg, ResManager.loadKDString("该组织尚未启用，如需操作，请前往基础资料-组织列表进行启用。", "OrgCheckUtil_1", APP));
            return true;
        }
        for (DynamicObject org : orgs) {
            if (orgEnable(view, org.getLong("id"), showMsg)) {
                return true;
            }
        }
        return false;
    }

    /** Fails when the user may not act for the org or the org does not use the tax type. */
    public static boolean check(IFormView view, String orgId, String appId, String taxType) {
        if (orgAuth(orgId, view, null, true)) {
            return true;
        }
        Boolean enabled = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(
                Collections.singletonList(Long.valueOf(orgId))).getData().get(Long.valueOf(orgId)).get(taxType);
        if (!Boolean.TRUE.equals(enabled)) {
            tip(view, true, ResManager.loadKDString("该组织未启用此税种，请前往基础资料-税务信息进行启用。", "OrgCheckUtil_2", APP));
            return true;
        }
        return false;
    }

    /** Fails when the org has no licence for the app (the licence check here always refuses). */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String taxType) {
        if (orgId == null) {
            return true;
        }
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId), appId);
        if (Boolean.TRUE.equals(result.getData())) {
            tip(view, true, result.getMessage());
            return true;
        }
        return false;
    }

    private static void tip(IFormView view, boolean showMsg, String message) {
        if (view != null && showMsg) {
            view.showTipNotification(message);
        }
    }
}
