package kd.taxc.tccit.business.sbb;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.BastaxTaxOrgService;

/**
 * Reads of the corporate income tax returns: the return records (tcvat_nsrxx: org, type, skssqq,
 * skssqz) and the tables of a return, whose rows carry the return id in sbbid. The quarterly
 * return has the main table tccit_qysds_zb, the head-office table tccit_qysds_zjgxx and the
 * branch table tccit_qysds_fzjgxx_dyn (one row per branch, keyed by its taxpayer number
 * fzjgnsrsbh); the annual return has tccit_qysds_a100000 and the branch table
 * tccit_qysds_a109010_dyn. The 2015 quarterly template keeps its main and reduction tables in
 * tccit_qysds_zb_2015 and tccit_qysds_fb_jmmx_2015, the 2018 assessed-levy template its main table
 * in tccit_hdzs_zb_2018, and the cell change history of a return is kept in tctb_declare_history;
 * these last names are chosen here.
 */
public class SbbQueryService {

    private static final String NSRXX = "tcvat_nsrxx";

    private static final String QYSDSJB = "qysdsjb";

    private static final String QYSDSNB = "qysdsnb";

    /**
     * The id of the org's return of the type for exactly this period, "" when there is none.
     */
    public static String getSbbidStr(Date skssqq, Date skssqz, String orgId, String type) {
        // The trailing 0 asks for the period exactly as given, with no month offset.
        return YbnsrService.queryYbnsrPre(orgId, type, DateUtils.format(skssqq), DateUtils.format(skssqz), 0);
    }

    /**
     * The id of the org's annual return for the period moved by the months, "" when there is none.
     */
    public static String getCurrentSbbid(String orgId, Date skssqq, Date skssqz, int month) {
        // month shifts the period before the lookup. An offset of 0 is the same as getSbbidStr for
        // the annual type.
        return YbnsrService.queryYbnsrPre(orgId, QYSDSNB, DateUtils.format(skssqq), DateUtils.format(skssqz), month);
    }

    /**
     * Writes the tax payable or refundable onto the declaration main record of the return; nothing
     * happens without a return id.
     */
    public static void updateTaxDeclareMainBySbbid(String sbbid, BigDecimal bqybtse) {
        // A "0" id counts as no return, just like null or empty. Any other id must be numeric for
        // Long.parseLong.
        if (sbbid == null || sbbid.isEmpty() || "0".equals(sbbid)) {
            return;
        }
        // The return id is also the primary key of the declaration main record.
        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tctb_declare_main");
        if (declareMain != null) {
            declareMain.set("bqybtse", bqybtse);
            // Only bqybtse is changed, but the whole loaded record is saved back.
            SaveServiceHelper.save(new DynamicObject[]{declareMain});
        }
    }

    /**
     * Writes the tax payable or refundable onto the declaration main record of the org's annual
     * return of the period.
     */
    public static void updateTaxDeclareMain(String orgId, Date skssqq, Date skssqz, BigDecimal bqybtse) {
        updateTaxDeclareMainBySbbid(getCurrentSbbid(orgId, skssqq, skssqz, 0), bqybtse);
    }

    /**
     * Deletes the cell change history of the return.
     */
    public static void deleteDeclareHistoryByCell(String sbbid) {
        // Every history row of the return is deleted, whatever cell it belongs to.
        DeleteServiceHelper.delete("tctb_declare_history", new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid)});
    }

    public static BigDecimal getQysdsA100000(String sbbid, String column) {
        return getAmount("tccit_qysds_a100000", sbbid, column);
    }

    public static BigDecimal getQysdsZb(String sbbid, String column) {
        return getAmount("tccit_qysds_zb", sbbid, column);
    }

    public static BigDecimal getQysdsZjgxx(String sbbid, String column) {
        return getAmount("tccit_qysds_zjgxx", sbbid, column);
    }

    public static BigDecimal getHdzs2018Zb(String sbbid, String column) {
        return getAmount("tccit_hdzs_zb_2018", sbbid, column);
    }

    /**
     * The column summed over the branch rows of the return whose branch name is the name.
     */
    public static BigDecimal getSumQysdsZjgxx(String sbbid, String column, String name) {
        QFilter nameFilter = new QFilter("fzjgmc", QCP.equals, name);
        // Sums over every matching row, because a branch name can appear on more than one row. No
        // matching row gives zero.
        return QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn", column, new QFilter[]{sbbidFilter(sbbid), nameFilter}).stream()
                .map(s -> s.getBigDecimal(column)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static DynamicObject getQysdsZb2015(String sbbid) {
        return QueryServiceHelper.queryOne("tccit_qysds_zb_2015", "*", new QFilter[]{sbbidFilter(sbbid)});
    }

    public static DynamicObject getQysdsFbJmmx2015(String sbbid) {
        return QueryServiceHelper.queryOne("tccit_qysds_fb_jmmx_2015", "*", new QFilter[]{sbbidFilter(sbbid)});
    }

    /**
     * The one field of the return's row in the table.
     */
    public static DynamicObject getQysdsDetailObject(String sbbid, String field, String entity) {
        // Only the named field is loaded, so read nothing else from the row. Returns null when the
        // return has no row.
        return QueryServiceHelper.queryOne(entity, field, new QFilter[]{sbbidFilter(sbbid)});
    }

    /**
     * The org's quarterly returns of the month or of the quarter given.
     */
    public static DynamicObjectCollection getNsrxxObjectByMonthOrSeasonal(String orgId, Date monthStart, Date monthEnd, Date quarterStart,
            Date quarterEnd) {
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter typeFilter = new QFilter("type", QCP.equals, QYSDSJB);
        // The period must match exactly, so a return whose dates only overlap the month or quarter
        // is not picked up.
        QFilter monthFilter = new QFilter("skssqq", QCP.equals, monthStart).and(new QFilter("skssqz", QCP.equals, monthEnd));
        QFilter quarterFilter = new QFilter("skssqq", QCP.equals, quarterStart).and(new QFilter("skssqz", QCP.equals, quarterEnd));
        // Latest period end first, so the first row is the most recent of the month and quarter
        // returns.
        return QueryServiceHelper.query(NSRXX, "id,skssqq,skssqz", new QFilter[]{orgFilter, typeFilter, monthFilter.or(quarterFilter)}, "skssqz desc");
    }

    /**
     * The branch's row in the branch table (A109010) of the annual returns of the period, found by
     * its unified social credit code, or null.
     */
    public static DynamicObject queryQysdsA109010Fz(Date skssqq, Date skssqz, String orgId) {
        // Unlike the quarterly reads, the annual period must match exactly.
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        // There is no org filter, because a branch is listed in its head office's return rather
        // than in one of its own.
        List<String> sbbids = sbbids(new QFilter[]{new QFilter("type", QCP.equals, QYSDSNB), dateFilter});
        return branchRow("tccit_qysds_a109010_dyn", sbbids, orgId);
    }

    /**
     * The branch's row (fpbl, fpse) in the branch table of the latest quarterly return within the
     * period that lists it, or null.
     */
    public static DynamicObject queryBranchObjects(Date skssqq, Date skssqz, String orgId) {
        // Returns whose whole period lies inside the range, bounds included. For example, a
        // first-quarter return falls inside a full-year range.
        QFilter dateFilter = new QFilter("skssqq", QCP.large_equals, skssqq).and(new QFilter("skssqz", QCP.less_equals, skssqz));
        List<String> sbbids = sbbids(new QFilter[]{new QFilter("type", QCP.equals, QYSDSJB), dateFilter});
        return branchRow("tccit_qysds_fzjgxx_dyn", sbbids, orgId);
    }

    /**
     * The head-office table row (ynsdse) of the org's latest quarterly return within the period, or
     * null.
     */
    public static DynamicObject queryZjgObjects(Date skssqq, Date skssqz, String orgId) {
        return lastQuarterRow("tccit_qysds_zjgxx", skssqq, skssqz, orgId);
    }

    /**
     * The main table row of the org's latest quarterly return within the period, or null.
     */
    public static DynamicObject queryZbObjects(Date skssqq, Date skssqz, String orgId) {
        return lastQuarterRow("tccit_qysds_zb", skssqq, skssqz, orgId);
    }

    private static DynamicObject lastQuarterRow(String entity, Date skssqq, Date skssqz, String orgId) {
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter dateFilter = new QFilter("skssqq", QCP.large_equals, skssqq).and(new QFilter("skssqz", QCP.less_equals, skssqz));
        // Sorted latest period end first, so the first id is the org's most recent quarterly
        // return in the range.
        List<String> sbbids = sbbids(new QFilter[]{orgFilter, new QFilter("type", QCP.equals, QYSDSJB), dateFilter});
        return sbbids.isEmpty() ? null : QueryServiceHelper.queryOne(entity, "*", new QFilter[]{sbbidFilter(sbbids.get(0))});
    }

    /**
     * The row of the branch table of the first return (latest first) that lists the org's unified
     * social credit code.
     */
    private static DynamicObject branchRow(String entity, List<String> sbbids, String orgId) {
        DynamicObject taxOrg = BastaxTaxOrgService.getBastaxTaxorg(Long.parseLong(orgId));
        if (taxOrg == null || sbbids.isEmpty()) {
            return null;
        }
        // Branch rows are matched on their taxpayer number against the org's unified social credit
        // code, not on the org id.
        QFilter codeFilter = new QFilter("fzjgnsrsbh", QCP.equals, taxOrg.getString("unifiedsocialcode"));
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "*", new QFilter[]{new QFilter("sbbid", QCP.in, sbbids), codeFilter});
        // Looping over the ids keeps their latest-first order. The rows come back in no set order,
        // so taking the first row alone could pick an older return.
        for (String sbbid : sbbids) {
            for (DynamicObject row : rows) {
                if (sbbid.equals(row.getString("sbbid"))) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * The ids of the returns matching the filters, latest period first.
     */
    private static List<String> sbbids(QFilter[] filters) {
        // skssqz desc puts the latest period first; ties keep no set order.
        return QueryServiceHelper.query(NSRXX, "id", filters, "skssqz desc").stream()
                .map(s -> s.getString("id")).collect(Collectors.toList());
    }

    private static BigDecimal getAmount(String entity, String sbbid, String column) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, column, new QFilter[]{sbbidFilter(sbbid)});
        // A return with no row in the table reads as zero rather than null.
        return row == null ? BigDecimal.ZERO : row.getBigDecimal(column);
    }

    private static QFilter sbbidFilter(String sbbid) {
        return new QFilter("sbbid", QCP.equals, sbbid);
    }
}
