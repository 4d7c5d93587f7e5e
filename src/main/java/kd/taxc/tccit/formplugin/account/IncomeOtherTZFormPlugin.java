/*
 * Binds the shared rule-based summary to the other-income bill tccit_income_other_sum, its detail
 * bill tccit_income_other_det, item code "60107" plus the "count" total, and the INCOME_ADJUST
 * rule type. Before binding, the form recalculates when canReCalc allows and then loads the saved
 * rows. calcSummery reruns the same calculation without touching the grid. The detail bill is not
 * tccit_zctz_other_det, so nstzje is taxamount minus zzje, e.g. 800 - 1000 = -200.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class IncomeOtherTZFormPlugin extends InComeZcCommTZFormPlugin implements Observer {
    public static final String SUMMARY_ENTRY_NAME = "tccit_income_other_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_income_other_det";
    /**
     * Only one code besides "count", so calc's first non-count pick is "60107" whatever the set's
     * iteration order.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("60107","count");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The saved rows are loaded whether or not a recalculation ran.
        if(canReCalc(customParams)){
            calc(customParams, SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.INCOME_ADJUST);
        }
        initData(SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Adds the detail bill name before the base handler puts the rule and column into the same
        // map and opens the dialog.
        customParams.put("entryname",RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }


    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.INCOME_ADJUST);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        java.util.Date skssqq = DateUtils.stringToDate(model.getStartDate());
        java.util.Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid,skssqq,skssqz,SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only book and tax amounts are offered as linked cells; nstzje is derived from them.
        return Sets.newHashSet(ZZJE,TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULE_ID);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        // Same mapping as the click handler: zzje stays "zzje", any other column becomes "ssje".
        customParams.put("entrytype", column.equals(ZZJE) ? ZZJE : "ssje");
        customParams.put("columnType", column);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
