/*
 * Computes each row of the income-adjustment summary, row types "1" to "11", from totals already
 * saved in other summary bills. calcAmount picks the source bill and column by row type and adds
 * an item-number or year filter for some rows to the base filters. It then sums through the
 * inherited getSum, and row 11 totals rows 1 to 10. getNodeDependentOn lists eight other plugins
 * this node depends on, and deleteData clears this summary's stored rows for a period.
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

public class IncomeAdjustFormPlugin extends AbstractSummaryPlugin {
    /**
     * Row types "1" to "10", whose amounts the total row adds up.
     */
    private final static ArrayList<String> ARRAY_LIST = Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal result = BigDecimal.ZERO;
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        int currentYear = DateUtils.getYearOfDate(skssqq);
        // 2,3,4行 根据所属期年度截取数据
        QFilter yearFilter = new QFilter("entryentity.year", "=", currentYear);
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        switch (rowType){
            case "1":
                // Only these item numbers of tccit_right_income_sum count toward row 1.
                List<Integer> itemNoList = Lists.newArrayList(2,3,4,6,7,8,10,11,12,13);
                QFilter rowTypeFilter = new QFilter("itemno", "in", itemNoList);
                baseQfilters.add(rowTypeFilter);
                result = getSum(rowType,columnType,"tccit_right_income_sum","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "2":
                baseQfilters.add(yearFilter);
                // Row 2 enters with its sign flipped: a summed income amount of 500 gives -500.
                result = getSum(rowType,columnType,"tccit_zero_rating_summary","sum(entryentity.incomeamount) as incomeamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"incomeamount").multiply(new BigDecimal("-1"));
                break;
            case "3":
                baseQfilters.add(yearFilter);
                result = getSum(rowType,columnType,"tccit_zero_rating_summary","sum(entryentity.expensingamount) as expensingamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"expensingamount");
                break;
            case "4":
                baseQfilters.add(yearFilter);
                result = getSum(rowType,columnType,"tccit_zero_rating_summary","sum(entryentity.includedtaxamount) as includedtaxamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"includedtaxamount");
                break;
            case "5":
                result = getSum(rowType,columnType,"tccit_invest_profit_sum","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "6":
                result = getSum(rowType,columnType,"tccit_asset_dispose_sum","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "7":
                result = getSum(rowType,columnType,"tccit_tzzccscbtz_summary","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "8":
                result = getSum(rowType,columnType,"tccit_gyjzbdsy_summary","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "9":
                result = getSum(rowType,columnType,"tccit_sale_zkzrth_summary","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "10":
                // tccit_income_other_sum is written by IncomeOtherTZFormPlugin through calc, which
                // saves the rule rows plus a "count" row whose nstzje is their sum. When the
                // matched rows include that total, every amount is counted twice: rules at 120 and
                // 80 plus a total of 200 sum to 400, and halving gives 200. Division by 2 always
                // terminates, so this unscaled divide doesn't throw.
                result = getSum(rowType,columnType,"tccit_income_other_sum","sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje").divide(new BigDecimal("2"));
                break;
            case "11":
                //合计
                result = getSum(ARRAY_LIST,"amount");
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.INCOMEADJUST;
    }

    @Override
    public void deleteData(EngineModel model) {
        // Org id and period bounds come as strings from the engine model and are parsed like the
        // form's custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.INCOMEADJUST.getBill());
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // The key is this class's simple name, and the value lists the eight plugins it depends
        // on, also by simple name.
        return new HashMap<String, List<String>>() {{
            put(IncomeAdjustFormPlugin.class.getSimpleName(), Lists.newArrayList(
                    RightsIncomeTZFormPlugin.class.getSimpleName(), ZeroRatingFormPlugin.class.getSimpleName(),
                    InvestProfitTZFormPlugin.class.getSimpleName(), AssetDisposeTZFormPlugin.class.getSimpleName(),
                    TzzccscbtzTZFormPlugin.class.getSimpleName(), GyjzbdsyTZFormPlugin.class.getSimpleName(), SaleZkzrthTZFormPlugin.class.getSimpleName(),
                    IncomeOtherTZFormPlugin.class.getSimpleName()));
        }};
    }
}
