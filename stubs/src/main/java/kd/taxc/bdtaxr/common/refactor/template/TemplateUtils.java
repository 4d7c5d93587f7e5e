// Replacement of the base tax module: declaration templates and the saved declarations made from them.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;

/** Templates as in {@link TemplateUtilsOld}; saved declarations are {@code tcvat_nsrxx} records. */
public class TemplateUtils {

    /** The template of that type and id (with its content), or null. */
    public static DynamicObject getTemplateObjectById(String templateType, String id) {
        return BusinessDataServiceHelper.loadSingle(TemplateUtilsOld.ENTITY,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(id)), new QFilter("templatetype", "=", templateType)});
    }

    /** Deletes the org's saved declarations of the type for the period (and those also matching the extra conditions). */
    public static void deleteReport(long orgId, String templateType, Date startDate, Date endDate, Map<String, Object> extendParams) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("type", "=", templateType))
                .and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        if (extendParams != null) {
            extendParams.forEach((k, v) -> filter.and(new QFilter(k, "=", v)));
        }
        DeleteServiceHelper.delete("tcvat_nsrxx", new QFilter[]{filter});
    }
}
