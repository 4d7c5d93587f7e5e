/*
 * Computes a nine-row domestic adjustment summary from figures that other summary entities store
 * for the same org and period. Rows 1 to 8 each query one entity, narrowed by the base filters
 * from getBaseQfilters and mostly by an itemtype value, and take the named field through getOne.
 * Row 9 combines earlier rows, so it relies on row 8 having been computed and cached in dataMap
 * first. deleteData clears the stored period for the DOMESTICADJUST bill, and getNodeDependentOn
 * names the eight plugins this node depends on.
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
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

public class DomesticAdjustFormPlugin extends AbstractSummaryPlugin {

    /**
     * Rows added together for row 9; row 8 is left out because it is subtracted instead.
     */
    private static final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1","2","3","4","5","6","7");

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // The filter list returned here is extended with a row-specific filter before querying,
        // except for row 4.
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        BigDecimal result;
        switch (rowType) {
            case "1":
                // Row 1 selects amount as stored, while rows 4 to 8 select a sum(...) aggregate
                // aliased back to the field name.
                QFilter itemtypeFilter = new QFilter("itemtype","=","003");
                baseQfilters.add(itemtypeFilter);
                result = getOne(rowType, columnType,
                        "tccit_dg_a100000_1_sum", "amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "2":
                // An in filter with the single value 11 selects the same records as an equality
                // test would.
                QFilter filter = new QFilter("itemtype","in","11");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType,
                        "tccit_dg_income_adjust", "amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "3":
                QFilter filter1 = new QFilter("itemtype","=","31");
                baseQfilters.add(filter1);
                result = getOne(rowType, columnType,
                        "tccit_dg_deduct_adjust", "amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "4":
                // Row 4 adds no itemtype filter, so it sums adjustamount over every record that
                // matches the base filters.
                result = getOne(rowType, columnType,
                        "tccit_thinkofsell_summary", "sum(adjustamount) as adjustamount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "adjustamount");
                break;
            case "5":
                QFilter fileter5 = new QFilter("itemtype","=","5");
                baseQfilters.add(fileter5);
                result = getOne(rowType, columnType,
                        "tccit_dg_asset_adjust", "sum(amount) as amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "6":
                QFilter fileter6 = new QFilter("itemtype","=","10");
                baseQfilters.add(fileter6);
                result = getOne(rowType, columnType,
                        "tccit_hzdg_tssxtz_sum", "sum(amount) as amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "7":
                QFilter fileter7 = new QFilter("itemtype","=","3");
                baseQfilters.add(fileter7);
                result = getOne(rowType, columnType,
                        "tccit_hzdg_qttz_sum", "sum(amount) as amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "8":
                QFilter fileterTssxtz = new QFilter("itemtype","=","5");
                baseQfilters.add(fileterTssxtz);
                result = getOne(rowType, columnType,
                        "tccit_hzdg_msjj_sum", "sum(amount) as amount",
                        baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "9":
                // Row 9 is getSum over rows 1 to 7 in the amount column minus row 8's cached
                // amount; for example, 1000 and 200 give 800. A missing row 8 counts as zero, and
                // the key uses the fixed column amount rather than columnType.
                String key = getKey("8", "amount");
                result = getSum(ARRAY_LIST, "amount").subtract(dataMap.get(key) == null ? BigDecimal.ZERO : dataMap.get(key));
                break;
            // Any other row type yields zero.
            default:
                result = BigDecimal.ZERO;
                break;
        }
        return result;
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        // Identifies this summary; deleteData uses the same constant's bill to choose which stored
        // records to clear.
        return DraftSummaryEnum.DOMESTICADJUST;
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the engine's org and period for the DOMESTICADJUST bill.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.DOMESTICADJUST.getBill());
    }

    /**
     * 获取依赖的节点
     *
     * @return 依赖的节点
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Keys are simple class names; the eight dependencies match in count the source rows 1 to
        // 8.
        return new HashMap<String, List<String>>() {
            {
                this.put(DomesticAdjustFormPlugin.class.getSimpleName(), Lists.newArrayList(
                        A100000_1_DGFormPlugin.class.getSimpleName(),
                        IncomeAdjustFormPlugin.class.getSimpleName(),
                        DeductAdjustFormPlugin.class.getSimpleName(),
                        ThinkOfSellFormPlugin.class.getSimpleName(),
                        AssetAdjustFormPlugin.class.getSimpleName(),
                        TssxHzdgSummaryPlugin.class.getSimpleName(),
                        QttzHzdgSummaryPlugin.class.getSimpleName(),
                        MsjjHzdgSummaryPlugin.class.getSimpleName()
                        ));
            }
        };
    }
}
