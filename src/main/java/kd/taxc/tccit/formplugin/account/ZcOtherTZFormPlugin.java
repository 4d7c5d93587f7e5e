/*
 * Adapts the summary logic inherited from InComeZcCommTZFormPlugin to one case. That case uses
 * summary entity tccit_zc_other_sum, rule detail entity tccit_zctz_other_det, item types 70104 and
 * count, and rule type ASSETS. Before data is bound, the form recalculates when canReCalc allows
 * it and then loads the stored rows. The engine's calcSummery and deleteData run the same
 * calculation and clearCurrentPeriod for a given org and period. Drill-downs put the rule detail
 * entity into the view's custom params.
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

public class ZcOtherTZFormPlugin extends InComeZcCommTZFormPlugin implements Observer {
    public final static String SUMMARY_ENTRY_NAME = "tccit_zc_other_sum";
    public final static String RULE_DETAIL_ENTRY_NAME =  "tccit_zctz_other_det";
    /**
     * The same item types are passed to calc, initData and clearCurrentPeriod, so all three work
     * on the same set of rows.
     */
    public final static Set<String> itemTypes = Sets.newHashSet("70104","count");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    /**
     * Left empty on purpose; loading happens in beforeBindData instead.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
           calc(customParams,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS);
        }
        initData(SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The detail entity is put into the view's custom params before the inherited click
        // handler runs.
        customParams.put("entryname",RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    @Override
    public void calcSummery(Map<String, Object> params) {
        calc(params,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // zzje and taxamount are the clickable amount columns; createParams maps them to entry
        // types.
        return Sets.newHashSet("zzje","taxamount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        // Any column other than zzje maps to ssje, so taxamount gives the entry type ssje.
        String entrytype = column.equals("zzje") ? "zzje" : "ssje";
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        // The row's ruleid is passed both as ruleid and as itemnumber.
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

}
