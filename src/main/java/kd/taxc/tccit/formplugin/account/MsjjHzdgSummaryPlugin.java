/*
 * Supplies amounts for the MSJJJJ draft summary. Rows 1 to 4 each read one figure from a different
 * stored table, filtered by the inherited getBaseQfilters, and row 5 totals rows 1 to 4. Only the
 * "amount" column is computed; any other row and column pair returns zero. deleteData clears the
 * period through the summary bill for MSJJJJ.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

public class MsjjHzdgSummaryPlugin extends AbstractSummaryPlugin {

    /**
     * Row keys that row 5 hands to the inherited getSum overload to total.
     */
    private static final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1", "2", "3", "4");

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.MSJJJJ;
    }

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {

        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        BigDecimal amount = BigDecimal.ZERO;

        // Rows 1 and 2 aggregate a column with sum(...) in the select, while rows 3 and 4 read a
        // single record through getOne.
        if ("1".equals(rowType) && "amount".equals(columnType)) {
            amount = getSum(rowType, columnType, "tccit_dg_b105037_sum",
                    "sum(qddbtzzc) as qddbtzzc",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]),
                    "qddbtzzc");
        }
        if ("2".equals(rowType) && "amount".equals(columnType)) {
            amount = getSum(rowType, columnType, "tccit_dg_b105036_sum",
                    "sum(tzhdmsyhje) as tzhdmsyhje",
                    baseQfilters.toArray(new QFilter[baseQfilters.size()]),
                    "tzhdmsyhje");
        }
        if ("3".equals(rowType) && "amount".equals(columnType)) {
            // Row 3 restricts the query to records whose name equals "4".
            baseQfilters.add(new QFilter("name", "=", "4"));
            amount = getOne(rowType, columnType, "tccit_dg_b105038_sum",
                    "ssyhje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),
                    "ssyhje");
        }
        if ("4".equals(rowType) && "amount".equals(columnType)) {
            // Row 4 restricts the query to itemtype bndyffyjjkcze and returns that record's
            // amount.
            baseQfilters.add(new QFilter("itemtype", "=", "bndyffyjjkcze"));
            amount = getOne(rowType, columnType, "tccit_dev_jjkc_summary",
                    "amount,originalamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]),
                    "amount");
        }
        if ("5".equals(rowType) && "amount".equals(columnType)) {
            amount = getSum(ARRAY_LIST, "amount");
        }
        return amount;
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong((model.getOrgId()));
        Date skssqq = DateUtils.stringToDate((model.getStartDate()));
        Date skssqz = DateUtils.stringToDate((model.getEndDate()));
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.MSJJJJ.getBill());
    }


    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Lists under this plugin's simple name the four plugins this summary node depends on.
        return new HashMap<String, List<String>>() {{
            put(MsjjHzdgSummaryPlugin.class.getSimpleName(),
                    Lists.newArrayList(FhmstjdtzsyFormPlugin.class.getSimpleName(),
                            QshczzyqrdgxsdtzdgFormPlugin.class.getSimpleName(),
                            OtherFreeTaxFormPlugin.class.getSimpleName(),
                            DevJjkcTZFormPlugin.class.getSimpleName()));
        }};
    }

}
