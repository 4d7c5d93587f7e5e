/*
 * Computes the amount column of a special-items adjustment summary one row type at a time,
 * querying a different summary entity for each row and totalling rows 1 to 9 into row 10.
 * deleteData clears the current period's summary bill, and getNodeDependentOn declares the plugins
 * this summary depends on.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

//特殊事项(汇总登改)
public class TssxHzdgSummaryPlugin extends AbstractSummaryPlugin {

    /**
     * Row types 1 to 9, passed to getSum to build the row 10 total.
     */
    private static final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8", "9");

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.TSSXTZ;
    }

    /**
     * Only the amount column is computed; any other column returns zero, as do row types 3, 4, 5
     * and 7, which have no branch here. Each branch adds its own filter to the base filters before
     * querying: row 1 matches tsczlx *, row 2 itemtype 10, row 6 itemtype 003 and row 9 itemtype
     * count, while row 8 uses the base filters alone.
     */
    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal amount = BigDecimal.ZERO;
        ArrayList<QFilter> baseQfilters = this.getBaseQfilters(customParams);
        if ("1".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("tsczlx", QCP.equals, "*"));
            amount = this.getOne(rowType, columnType, "tccit_qyczjdyns_summary",
                    "id,nstzhjje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzhjje");
        }
        if ("2".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", QCP.equals, "10"));
            amount = this.getOne(rowType, columnType, "tccit_dksszbj_sum",
                    "id,nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
        }
        if ("6".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", QCP.equals, "003"));
            // Row 6 sums the amount field, aliased as nstzje, over all matching rows instead of
            // reading a single row.
            amount = this.getSum(rowType, columnType, "tccit_dg_b105093nstz_sum",
                    "sum(amount) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
        }
        if ("8".equals(rowType) && "amount".equals(columnType)) {
            amount = this.getSum(rowType, columnType, "tccit_hhqyhhr_summary",
                    "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
        }

        if ("9".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", QCP.equals, "count"));
            amount = this.getOne(rowType, columnType, "tccit_spec_other_sum",
                    "nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
        }

        if ("10".equals(rowType) && "amount".equals(columnType)) {
            amount = getSum(ARRAY_LIST, "amount");
        }

        return amount;
    }

    @Override
    public void deleteData(EngineModel model) {
        // The org id and dates arrive as strings; a non-numeric org id makes parseLong throw.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        this.clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.TSSXTZ.getBill());
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // An anonymous HashMap subclass holds one entry, keyed by this class's simple name, that
        // lists the five plugins it depends on.
        return new HashMap<String, List<String>>() {{
            //所有依赖
            put(TssxHzdgSummaryPlugin.class.getSimpleName(), Lists.newArrayList(QyczjdynsTZFormPlugin.class.getSimpleName(),
                    DksszbjTZFormPlugin.class.getSimpleName(), B105093_DGFormPlugin.class.getSimpleName(),
                    HhqyhhrTZFormPlugin.class.getSimpleName(), SpecOtherTZFormPlugin.class.getSimpleName()));
        }};
    }
}
