/*
 * Working sheet for the A101020 income rows. Subtotal rows are derived from the formulas in
 * CALC_RELATION, and rows without a formula are left to the parent's calculation. Before binding,
 * the form recalculates when canReCalc allows it, then loads the summary entry. checkCalData lets
 * the calculation run only for finance orgs when a policy is supplied. Drill-downs pass the detail
 * entry name, the "finance-income" entry type, the column and the row's item type.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgWithFinanceService;
import kd.taxc.tccit.formplugin.account.ProfitIncomeCostCommFormPlugin;

public class A101020_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {
    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a101020_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a101020_det";

    /**
     * Row order for calc, initData and clearCurrentPeriod. Subtotals precede the 1030xxx rows they
     * sum.
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_01_01", "1030101", "1030102", "1030103", "1030104", "1030105", "1030106",
            "001_01_02", "1030107", "1030108", "1030109", "1030110", "1030111", "1030112", "1030113",
            "001_02", "001_02_1", "1030114", "1030115", "1030116", "1030117", "1030118", "1030119", "1030120",
            "001_03", "1030121", "1030122", "1030123", "1030124", "1030125", "1030126", "1030127",
            "002", "1030201", "1030202", "1030203", "1030204", "1030205", "1030206", "1030207"
    );

    /**
     * Formulas nest: 001 uses 001_01, which uses 001_01_01 and 001_01_02. 1030122 appears in no
     * formula. Example: 1030121=100, 1030123=30, 1030124=20 gives 001_03 = 100-30-20 = 50.
     */
    private final Map<String, String> CALC_RELATION = new HashMap<String, String>() {{
        put("001", "{Q[001_01]}+{Q[001_02]}+{Q[001_03]}+{Q[1030125]}+{Q[1030126]}+{Q[1030127]}");
        put("001_01", "{Q[001_01_01]}+{Q[001_01_02]}");
        put("001_01_01", "{Q[1030101]}+{Q[1030102]}+{Q[1030103]}+{Q[1030104]}+{Q[1030105]}+{Q[1030106]}");
        put("001_01_02", "{Q[1030107]}+{Q[1030108]}+{Q[1030109]}+{Q[1030110]}+{Q[1030111]}+{Q[1030112]}+{Q[1030113]}");
        put("001_02", "{Q[001_02_1]}+{Q[1030120]}");
        put("001_02_1", "{Q[1030114]}+{Q[1030115]}+{Q[1030116]}+{Q[1030117]}+{Q[1030118]}+{Q[1030119]}");
        put("001_03", "{Q[1030121]}-{Q[1030123]}-{Q[1030124]}");
        put("002", "{Q[1030201]}+{Q[1030202]}+{Q[1030203]}+{Q[1030204]}+{Q[1030205]}+{Q[1030206]}+{Q[1030207]}");
    }};


    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        return CALC_RELATION.get(rowType);
    }

    @Override
    public Set<String> getTitles() {
        // Exactly the eight formula rows are reported as titles.
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        // With no policy in the params the calculation is allowed. Otherwise it runs only when
        // OrgWithFinanceService.isFinance accepts the policy.
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isFinance(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        // Fixed entry type sent to the detail page by hyperLinkClick and createParams.
        return "finance-income";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Same calculation as beforeBindData, but without the canReCalc check.
        calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }

    /**
     * 删除当期计算结果
     * @param model 模型
     */
    @Override
    public void deleteData(EngineModel model) {
        // The model's org id must be a numeric string, and the period is taken from the model's
        // start and end dates.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // 清理当期计算结果
        clearCurrentPeriod(orgid, skssqq, skssqz, itemTypes, SUMMARY_ENTRY_NAME);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is linkable.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills and returns the same map obtained from getCustomParams.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        customParams.put("entryname",RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype",getEntrytype(customParams));
        customParams.put("columnType",column);
        // The row's item type is passed unchanged; unlike A100000_1, no 110 rule check is made.
        customParams.put("itemnumber",itemtype);
        return customParams;
    }

}
