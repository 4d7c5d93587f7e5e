/*
 * Works out the amounts of the asset adjustment summary by row type. Rows 1 to 3 each sum a tax
 * adjustment field from a different summary entity, and row 4 reads one value from the
 * other-assets summary. Row 5 totals the first four rows. getNodeDependentOn lists the four
 * plugins this node depends on, and deleteData clears the current period's summary bill for the
 * organisation.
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

/**
 * 资产类调整项目
 */
public class AssetAdjustFormPlugin extends AbstractSummaryPlugin {

    /**
     * Row keys added together for row 5.
     */
    private final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1", "2", "3", "4");

    /**
     * Any row type other than 1 to 5 gives zero. Each case applies the same base filters built
     * from the custom parameters.
     */
    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal result = BigDecimal.ZERO;
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        switch (rowType) {
            case "1":
                result = getSum(rowType, columnType, "tccit_zczjtx_summary", "sum(nstz) as nstz"
                        , baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstz");
                break;
            case "2":
                result = getSum(rowType, columnType, "tccit_assets_summary", "sum(nstzje) as nstzje"
                        , baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "3":
                result = getSum(rowType, columnType, "tccit_assets_loss_summary", "sum(nstzje) as nstzje"
                        , baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "4":{
                // Row 4 reads only the "count" item of the other-assets summary, so this filter is
                // added to the base filters.
                QFilter countFilter = new QFilter("itemtype", QCP.equals, "count");
                baseQfilters.add(countFilter);
                result = getOne(rowType, columnType, "tccit_zc_other_sum", "nstzje"
                        , baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            }
            case "5":
                // Row 5 totals rows 1 to 4, as listed in ARRAY_LIST.
                result = getSum(ARRAY_LIST, "amount");
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.ASSETADJUST;
    }

    /**
     * The org id must be numeric; the period dates come from the engine model rather than from the
     * form parameters.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.ASSETADJUST.getBill());
    }

    /**
     * The four listed plugins are declared as the nodes this summary depends on, and they match
     * the sources of rows 1 to 4.
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>(){{
            put(AssetAdjustFormPlugin.class.getSimpleName(),
                    Lists.newArrayList(ZczjtxFormPlugin.class.getSimpleName(),
                            AssetsReserveFormPlugin.class.getSimpleName(),
                            AssetsLossTZFormPlugin.class.getSimpleName(),
                            ZcOtherTZFormPlugin.class.getSimpleName()));
        }};
    }
}
