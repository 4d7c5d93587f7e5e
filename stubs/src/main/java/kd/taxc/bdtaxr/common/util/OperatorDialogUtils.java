// Replacement of the base tax module: writes the user's operation log. Each entry is saved as an
// object of entity bos_operationlog (the stand-in's choice) with fields category (the tax
// category, e.g. "qysds"), entity, opname, opdescription, org (id; the signed-in org when none is
// given), user (id) and optime.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {
    public static final String LOG_ENTITY = "bos_operationlog";

    public static void operateDialog(String category, String entity, String opName, String opDescription) {
        operateDialog(category, entity, opName, opDescription, RequestContext.get().getOrgId());
    }

    public static void operateDialog(String category, String entity, String opName, String opDescription, Long orgId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("category", category);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("org", orgId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
