// Replacement of the base tax module: licence checks of an org or a performance group. There is no licence here: every check refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseCheckServiceHelper {

    /** True when the org is not licensed for the app; the view is told why. */
    public static boolean check(long orgId, IFormView view, String appId) {
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, appId);
        boolean refused = Boolean.TRUE.equals(result.getData());
        if (refused && view != null) {
            view.showErrorNotification(result.getMessage());
        }
        return refused;
    }

    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return new LicenseCheckResult(Boolean.FALSE, String.format(ResManager.loadKDString("没有性能分组“%s”的许可，请联系管理员。", "LicenseCheckServiceHelper_0", "taxc-bdtaxr-common"), group));
    }
}
