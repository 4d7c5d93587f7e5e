// Replacement of the base tax module: the bill number of an org's declaration of a period.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * The number of the existing declaration record (tcvat_nsrxx: org, type, skssqq, skssqz, billno)
 * is kept; a first declaration gets TEMPLATETYPE-yyyyMMdd(period end)-sequence.
 */
public class DeclareUtils {
    public static String getBillNo(String orgId, Date startDate, Date endDate, String templateType) {
        DynamicObject existing = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("type", "=", templateType),
                new QFilter("skssqq", "=", DateUtils.trunc(startDate)), new QFilter("skssqz", "=", DateUtils.trunc(endDate))});
        if (existing != null && existing.getString("billno") != null && !existing.getString("billno").isEmpty()) {
            return existing.getString("billno");
        }
        return templateType.toUpperCase() + "-" + DateUtils.format(endDate, "yyyyMMdd") + "-" + DBUtils.getLongId("tcvat_nsrxx");
    }
}
