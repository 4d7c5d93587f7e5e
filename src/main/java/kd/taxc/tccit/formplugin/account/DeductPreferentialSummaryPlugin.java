/*
 * Computes the seven rows of the reductions summary for one org and tax period, stores them and
 * shows them in the grid. On opening, the page may recalculate: calc builds all seven rows in
 * order through calcAmount, deletes the period's stored rows and saves the new ones, and the
 * stored rows are then read back into the entry grid. calcAmount queries other draft summaries for
 * rows 1, 4 and 6, and derives rows 3 and 7 from earlier rows held in dataMap. deleteData clears
 * the same period when the declaration engine removes data.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

/**
 * 减免优惠汇总 (A109011): one row per item type and org and period in tccit_setz_jmyhhz_summary,
 * its value in amountorratio (an amount, or the rate on row 2), read by the tax calculation
 * summary (rows 4 - 5 + 6), the tax credit draft (row 7) and the annual summary page.
 * 1 taxable income, 2 rate, 3 tax payable (1 x 2), 4 reductions (small enterprise, high-tech,
 * software and IC drafts), 5 overlapping reductions (no draft records them: zero), 6 local-share
 * reductions (the A109011-4 draft), 7 tax payable after reductions (3 - (4 - 5 + 6), not below
 * zero). DraftSummaryEnum has no entry for this summary, so its bill and rows are named here.
 */
public class DeductPreferentialSummaryPlugin extends AbstractSummaryPlugin {

    private static final String BILL = "tccit_setz_jmyhhz_summary";

    private static final String AMOUNT_OR_RATIO = "amountorratio";

    /**
     * Order matters: calc walks this list, so rows 1, 2, 4, 5 and 6 are computed before rows 3 and
     * 7, which read them.
     */
    private static final ArrayList<String> ITEM_TYPES = Lists.newArrayList("1", "2", "3", "4", "5", "6", "7");

    /**
     * Fixed rate returned for row 2; row 3 multiplies taxable income by it.
     */
    private static final BigDecimal RATE = new BigDecimal("0.25");

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return null;
    }

    @Override
    protected ArrayList<String> getItemTypes() {
        // Returns a copy, so a caller that edits the returned list cannot change ITEM_TYPES.
        return new ArrayList<>(ITEM_TYPES);
    }

    @Override
    protected String getSummaryName() {
        return BILL;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        ArrayList<QFilter> filters = getBaseQfilters(customParams);
        // Only rows 1 to 7 are read back; they come sorted by item type and then pass through
        // dataSort.
        filters.add(new QFilter(ITEMTYPE, "in", ITEM_TYPES));
        DynamicObjectCollection rows = QueryServiceHelper.query(BILL, "itemtype," + AMOUNT_OR_RATIO,
                filters.toArray(new QFilter[0]), "itemtype asc");
        // With no stored rows, for example when no recalculation ran and nothing was saved before,
        // the grid is left as it is.
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
        // Cleared so the stored rows replace, rather than append to, what the grid held.
        entry.clear();
        for (DynamicObject dy : dataSort(rows)) {
            DynamicObject row = entry.addNew();
            row.set(ITEMNO, dy.getString(ITEMTYPE));
            row.set(ITEMTYPE, dy.getString(ITEMTYPE));
            row.set(AMOUNT_OR_RATIO, dy.getBigDecimal(AMOUNT_OR_RATIO));
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Computes the rows in item order (later rows read earlier ones from dataMap) and replaces the
     * period's rows.
     */
    @Override
    protected void calc(Map<String, Object> customParams) {
        // Cleared so values from an earlier run or another period cannot feed rows 3 and 7.
        dataMap.clear();
        Long orgId = Long.parseLong((String) customParams.get(ORGID));
        Date startDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date endDate = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        List<DynamicObject> result = new ArrayList<>(ITEM_TYPES.size());
        for (String itemType : ITEM_TYPES) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(BILL);
            dy.set(ITEMNO, itemType);
            dy.set(ITEMTYPE, itemType);
            dy.set(AMOUNT_OR_RATIO, calcCellAmount(itemType, AMOUNT, customParams));
            dy.set(ORGID, orgId);
            dy.set(SKSSQQ, startDate);
            dy.set(SKSSQZ, endDate);
            result.add(dy);
        }
        // Deleting the period's rows before saving keeps one row per item type when the summary is
        // recalculated.
        clearCurrentPeriod(orgId, startDate, endDate, BILL);
        SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
    }

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        BigDecimal amount = BigDecimal.ZERO;
        if ("1".equals(rowType)) {
            // Row 1 is the zzqcurrent value on the item-type "0" row of the A100000-7 summary.
            baseQfilters.add(new QFilter(ITEMTYPE, "=", "0"));
            amount = getOne(rowType, columnType, "tccit_dg_a100000_7_sum", "zzqcurrent",
                    baseQfilters.toArray(new QFilter[0]), "zzqcurrent");
        }
        if ("2".equals(rowType)) {
            amount = RATE;
        }
        if ("3".equals(rowType)) {
            // E.g. taxable income 1000000 × 0.25 = 250000.00; a loss of -100 gives -25.00, which
            // the next line raises to zero.
            amount = value("1", columnType).multiply(value("2", columnType)).setScale(2, BigDecimal.ROUND_HALF_UP);
            amount = amount.max(BigDecimal.ZERO);
        }
        if ("4".equals(rowType)) {
            QFilter[] filters = baseQfilters.toArray(new QFilter[0]);
            BigDecimal small = getOne(rowType, columnType, "tccit_small_summary", "smalldeductamount", filters, "smalldeductamount");
            BigDecimal highTech = getSum(rowType, columnType, "tccit_dg_a301010200_sum", "sum(jmse) as jmse", filters, "jmse");
            // Added after filters was built, so this item-type condition limits only the
            // software/IC query, not the small-enterprise and high-tech ones.
            baseQfilters.add(new QFilter(ITEMTYPE, "=", "jmse"));
            BigDecimal softIc = getOne(rowType, columnType, "tccit_soft_ic_yg_summary", "jesl",
                    baseQfilters.toArray(new QFilter[0]), "jesl");
            // A draft that yields null counts as zero in the sum.
            amount = nz(small).add(nz(highTech)).add(nz(softIc));
        }
        if ("6".equals(rowType)) {
            amount = nz(getSum(rowType, columnType, "tccit_jmyhhz_summary", "sum(jmse) as jmse",
                    baseQfilters.toArray(new QFilter[0]), "jmse"));
        }
        // Row 5 has no branch and stays zero. E.g. row 3 250000, row 4 60000, row 5 0, row 6 10000
        // give reductions of 70000 and row 7 of 180000; reductions above 250000 give 0.
        if ("7".equals(rowType)) {
            BigDecimal reductions = value("4", columnType).subtract(value("5", columnType)).add(value("6", columnType));
            amount = value("3", columnType).subtract(reductions).max(BigDecimal.ZERO);
        }
        // Any other row type yields zero.
        return amount;
    }

    private BigDecimal value(String rowType, String columnType) {
        // A row not yet computed reads as zero.
        return dataMap.getOrDefault(getKey(rowType, columnType), BigDecimal.ZERO);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void deleteData(EngineModel model) {
        // The engine's org id and dates arrive as strings and are parsed the same way calc parses
        // the custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, BILL);
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Reads the taxable income and the reduction drafts, so it runs after them.
        return new HashMap<String, List<String>>() {
            {
                put(DeductPreferentialSummaryPlugin.class.getSimpleName(), Lists.newArrayList(
                        DkynssdeTZFormPlugin.class.getSimpleName(), SmallEnterprisesTZFormPlugin.class.getSimpleName(),
                        HighTechFormPlugin.class.getSimpleName(), SoftIcTZFormPlugin.class.getSimpleName(),
                        JmyhhzDgFormPlugin.class.getSimpleName()));
            }
        };
    }
}
