// Replacement of the base tax module: the draft bill of an org and period: its step status, bill status and number.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A draft bill is one record per template type ({@code templatetype}, e.g. "draft_qysdsjb"),
 * org, period and purpose ({@code draftpurpose}: "nssb" declaration, "sjjt" accrual). Declaration
 * drafts are {@code tctb_draft_main} with the period in {@code startdate}/{@code enddate};
 * accrual drafts are {@code tpo_declare_main_tsd} with it in {@code skssqq}/{@code skssqz}.
 * Both hold {@code org}, {@code status} (the last step reached), {@code billstatus} ("A" new)
 * and {@code billno}; accrual drafts also the accounting org {@code accountorg}.
 */
public class StatusUtils {

    public static String entity(String draftpurpose) {
        return "sjjt".equals(draftpurpose) ? "tpo_declare_main_tsd" : "tctb_draft_main";
    }

    public static DynamicObject queryOne(String templateType, String orgId, String startDate, String endDate, String draftpurpose) {
        String[] dates = dateFields(draftpurpose);
        return QueryServiceHelper.queryOne(entity(draftpurpose),
                "id,billno,billstatus,status,type,templatetype,draftpurpose,org," + dates[0] + "," + dates[1],
                filters(templateType, orgId, startDate, endDate, draftpurpose));
    }

    /**
     * The period's draft bill with the status, saved: a new one ("A", numbered "X..." where the
     * caller puts its prefix in place of the X) when there is none yet.
     */
    public static DynamicObject createStatus(String templateType, String orgId, String startDate, String endDate, String status,
                                             String draftpurpose, String accountOrg) {
        String entity = entity(purpose(draftpurpose));
        DynamicObject bill = load(templateType, orgId, startDate, endDate, draftpurpose);
        if (bill == null) {
            String[] dates = dateFields(draftpurpose);
            bill = BusinessDataServiceHelper.newDynamicObject(entity);
            bill.set("org", Long.parseLong(orgId));
            bill.set("templatetype", templateType);
            bill.set("draftpurpose", purpose(draftpurpose));
            bill.set(dates[0], DateUtils.stringToDate(startDate));
            bill.set(dates[1], DateUtils.stringToDate(endDate));
            bill.set("billstatus", "A");
            bill.set("billno", DeclareServiceHelper.generateSBBNo(entity));
            if (accountOrg != null && !accountOrg.isEmpty()) {
                bill.set("accountorg", Long.parseLong(accountOrg));
            }
        }
        bill.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** Sets the step status of the period's draft bill, when there is one. */
    public static void updateStatus(String templateType, String orgId, String startDate, String endDate, String status, String draftpurpose) {
        DynamicObject bill = load(templateType, orgId, startDate, endDate, draftpurpose);
        if (bill != null) {
            bill.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    public static void delete(String templateType, String orgId, String startDate, String endDate, String draftpurpose) {
        DeleteServiceHelper.delete(entity(purpose(draftpurpose)), filters(templateType, orgId, startDate, endDate, draftpurpose));
    }

    private static DynamicObject load(String templateType, String orgId, String startDate, String endDate, String draftpurpose) {
        return BusinessDataServiceHelper.loadSingle(entity(purpose(draftpurpose)), filters(templateType, orgId, startDate, endDate, draftpurpose));
    }

    private static QFilter[] filters(String templateType, String orgId, String startDate, String endDate, String draftpurpose) {
        String[] dates = dateFields(draftpurpose);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("templatetype", "=", templateType));
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter(dates[0], "=", DateUtils.stringToDate(startDate)));
        filters.add(new QFilter(dates[1], "=", DateUtils.stringToDate(endDate)));
        filters.add(new QFilter("draftpurpose", "=", purpose(draftpurpose)));
        return filters.toArray(new QFilter[0]);
    }

    private static String purpose(String draftpurpose) {
        return draftpurpose == null || draftpurpose.isEmpty() ? "nssb" : draftpurpose;
    }

    private static String[] dateFields(String draftpurpose) {
        return "sjjt".equals(draftpurpose) ? new String[]{"skssqq", "skssqz"} : new String[]{"startdate", "enddate"};
    }
}
