// Replacement of the base tax module: the orgs the signed-in user may act for.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

/** The one user here has every org, for every app, form and permission item. */
public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return new HasPermOrgResult();
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItem) {
        return new HasPermOrgResult();
    }

    /** The org the user signed in for. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
