package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Shared reads and helpers of the annual draft: the annual draft bill, the period rows of a
 * summary table (orgid, skssqq, skssqz) and the "row&column" cache keys of the summary pages.
 */
public class DraftService {

    private static final String YEAR_DG_BILL = "tccit_year_dg_bill";

    private static final String ZCTZ_EXPENSE_SUM = "tccit_zctz_expense_sum";

    /**
     * The annual draft bill (template draft_qysdsnb) of the org for exactly this period, loaded
     * whole, or null.
     */
    public static DynamicObject getYearDgBill(Long orgId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        // Both dates must equal the period exactly; a bill covering a wider span is not found.
        QFilter dateFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        QFilter templateFilter = new QFilter("templatetype", QCP.equals, "draft_qysdsnb");
        DynamicObject bill = QueryServiceHelper.queryOne(YEAR_DG_BILL, "id", new QFilter[]{orgFilter, dateFilter, templateFilter});
        // Only the id is queried first, and the full bill is loaded only when one matches.
        return bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.get("id"), YEAR_DG_BILL);
    }

    /**
     * The rows of the asset-expensing adjustment summary for the org and period, with the book
     * amount (zzje) and the tax amount (taxamount).
     */
    public static DynamicObjectCollection getZctzExpenseSum(Long orgId, Date startDate, Date endDate) {
        // This table is keyed on orgid, skssqq and skssqz, unlike the bill's org, startdate and
        // enddate.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgId);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, startDate).and(new QFilter("skssqz", QCP.equals, endDate));
        // Each row also carries its itemtype and nstzje.
        return QueryServiceHelper.query(ZCTZ_EXPENSE_SUM, "itemtype,zzje,taxamount,nstzje", new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * Deletes every row of the summary table for the org and period.
     */
    public static void clearCurrentPeriod(String entityName, Long orgId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgId);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, startDate).and(new QFilter("skssqz", QCP.equals, endDate));
        // Every row of the org and exact period is deleted, whatever its other fields hold.
        DeleteServiceHelper.delete(entityName, new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * Filters on org and period taken from the custom parameters (orgid, skssqq, skssqz as
     * strings); the list is new, so callers may add to it.
     */
    public static ArrayList<QFilter> getQfilters(Map<String, Object> customParams) {
        // The values must be strings: a Long or Date in the map fails the cast with
        // ClassCastException, and a missing orgid makes parseLong throw NumberFormatException.
        Long orgId = Long.parseLong((String) customParams.get("orgid"));
        Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Capacity 4 leaves room for one filter the caller adds.
        ArrayList<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("orgid", QCP.equals, orgId));
        filters.add(new QFilter("skssqq", QCP.equals, startDate));
        filters.add(new QFilter("skssqz", QCP.equals, endDate));
        return filters;
    }

    /**
     * Adds the cached values of the rows in one column; a row not computed yet counts as zero.
     */
    public static BigDecimal getSum(List<String> rowTypes, String columnType, Map<String, BigDecimal> dataMap) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String rowType : rowTypes) {
            // A missing key counts as zero, so rows a page never computed do not break the total;
            // an empty row list gives zero.
            BigDecimal value = dataMap.get(getKey(rowType, columnType));
            sum = sum.add(value == null ? BigDecimal.ZERO : value);
        }
        return sum;
    }

    /**
     * The cache key of a cell, for example row "3a" and column "amount" give "3a&amount".
     */
    public static String getKey(String rowType, String columnType) {
        // Rows and columns must not contain "&", or two cells could share a key: "a&b" with "c"
        // and "a" with "b&c" both give "a&b&c".
        return rowType + "&" + columnType;
    }
}
