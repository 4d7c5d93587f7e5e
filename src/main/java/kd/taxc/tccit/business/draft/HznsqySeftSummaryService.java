package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.BastaxTaxOrgService;

/**
 * Reads for the head-office summary of an org that files a summarized return: the year's group
 * apportionment bill and, when the org takes part in the group scheme, its own share taken from
 * the branch tables of its quarterly returns, where the head office appears as a row under its
 * unified social credit code.
 */
public class HznsqySeftSummaryService {

    /**
     * The head-office apportionment bill (declaration "2") of the org whose period falls in the
     * year of skssqq, with its participation flag, or null.
     */
    public static DynamicObject getGroupScheme(Long orgId, Date skssqq) {
        // The search spans the whole year of skssqq, so any period inside that year finds the
        // year's bill.
        Date startYear = DateUtils.getFirstDateOfYear(skssqq);
        Date endYear = DateUtils.getLastDateOfYear(skssqq);
        // Both year bounds are inclusive, and declaration "2" selects the head-office bill.
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", new Object[]{orgId, startYear, endYear, "2"});
        return QueryServiceHelper.queryOne("tccit_branch_share_bill", "id,participation,sharerate", new QFilter[]{filter});
    }

    /**
     * The unified social credit code of the org's tax org, or "" when it has none.
     */
    public static String getUnifiedSocialCreditCode(long orgId) {
        DynamicObject taxOrg = BastaxTaxOrgService.getBastaxTaxorg(orgId);
        // Returns "" rather than null, so callers can pass the code on without a null check.
        return taxOrg == null ? "" : taxOrg.getString("unifiedsocialcode");
    }

    /**
     * The tax apportioned to the org within the group: the allocated tax (fpse) of the branch-table
     * rows carrying its unified social credit code, over the org's quarterly returns of the period.
     */
    public static BigDecimal getAmount(Long orgId, Date skssqq, Date skssqz, String unifiedSocialCreditCode) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
        // Only returns whose whole period lies within skssqq to skssqz, bounds included, are
        // taken, so every quarter of the year counts.
        QFilter dateFilter = new QFilter("skssqq", QCP.large_equals, skssqq).and(new QFilter("skssqz", QCP.less_equals, skssqz));
        DynamicObjectCollection returns = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgFilter, typeFilter, dateFilter});
        // With no quarterly return there is nothing to add, and the in filter below is never built
        // on an empty id list.
        if (returns.isEmpty()) {
            return BigDecimal.ZERO;
        }
        List<String> sbbids = returns.stream().map(s -> s.getString("id")).collect(Collectors.toList());
        QFilter sbbidFilter = new QFilter("sbbid", QCP.in, sbbids);
        QFilter codeFilter = new QFilter("fzjgnsrsbh", QCP.equals, unifiedSocialCreditCode);
        // The fpse of every matching row in every return is added, so the same code appearing in
        // several quarters is summed.
        return QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn", "fpse", new QFilter[]{sbbidFilter, codeFilter}).stream()
                .map(s -> s.getBigDecimal("fpse")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
