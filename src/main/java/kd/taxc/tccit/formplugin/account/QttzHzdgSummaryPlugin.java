/*
 * Supplies amounts for the QTTZ summary draft. Rows 1 and 2 each read nstzje from the "count" row
 * of a separate summary entity (tccit_other_spec_sum and tccit_other_other_sum) through the
 * inherited getOne and the base filters. Row 3 combines rows 1 and 2 through getSum. deleteData
 * clears the QTTZ bill for the engine's org and period, and getNodeDependentOn names the two
 * ledger plugins as this node's dependencies.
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

/**
 * 其他纳税调整-台账-汇总底稿
 */
public class QttzHzdgSummaryPlugin extends AbstractSummaryPlugin {

    /**
     * The row types that getSum combines into row 3.
     */
    private static final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1", "2");

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.QTTZ;
    }

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        // Any row and column pair not matched below returns zero.
        BigDecimal amount = BigDecimal.ZERO;
        if ("1".equals(rowType) && "amount".equals(columnType)) {
            // Restricts the query to the total ("count") row of the other-spec summary for this
            // period.
            baseQfilters.add(new QFilter("itemtype", "=", "count"));
            amount = getOne(rowType, columnType, "tccit_other_spec_sum", "id,nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
        }
        if ("2".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "count"));
            amount = getOne(rowType, columnType, "tccit_other_other_sum", "id,nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
        }
        if ("3".equals(rowType) && "amount".equals(columnType)) {
            // Row 3 is built from rows "1" and "2" through getSum, e.g. 100 and -30 give 70.
            amount = getSum(ARRAY_LIST, "amount");
        }
        return amount;
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Deletes only this draft's bill (DraftSummaryEnum.QTTZ) for the engine's org and period.
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.QTTZ.getBill());
    }

    /**
     * 依赖
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Keys and values are simple class names, so the dependency links break if any of these
        // classes is renamed.
        return new HashMap<String, List<String>>() {
            {
                put(QttzHzdgSummaryPlugin.class.getSimpleName(),
                        Lists.newArrayList(OtherSpecTZFormPlugin.class.getSimpleName(),
                                OtherOtherTZFormPlugin.class.getSimpleName()
                        ));
            }
        };
    }


}
