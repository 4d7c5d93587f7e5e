/*
 * Shows the special-item section of the "other benefits" detail and delegates all loading,
 * recalculation and deletion to OtherCommTZFormPlugin. It passes the summary entity
 * tccit_spec_other_sum, the detail entity tccit_spec_other_det, the item types 80104 and count,
 * and RuleTypeEnum.TSSX. Data is loaded in beforeBindData instead of afterCreateNewData: it calls
 * OpenDraftService.getPolicyCustomer, recalculates when canReCalc allows it, and then initialises.
 * Hyperlinks and drill-down parameters always point at the detail entity, with nstzje as the only
 * linked amount column.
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
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 优惠明细-其他优惠类（特殊项目）
 */

public class SpecOtherTZFormPlugin extends OtherCommTZFormPlugin implements Observer {
    public static final String SUMMARY_ENTRY_NAME = "tccit_spec_other_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_spec_other_det";
    public static final Set<String> itemTypes = Sets.newHashSet("80104", "count");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // do nothing
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);

        // 重算
        if (canReCalc(customParams)) {
            // Recalculation runs before initData so the grid shows the freshly saved summary.
            calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.TSSX);
        }
        // 初始化
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The inherited click handler reads the detail entity name from the same custom-parameter
        // map.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    /**
     * 增|改优惠事项-重算
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.TSSX);
    }

    /**
     * 删除优惠事项记录-删除（当前期间）数据
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Returns nstzje for every entry name.
        return Sets.newHashSet("nstzje");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills in and returns the form's own custom-parameter map rather than a new one.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 优惠事项
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", "nstzje");
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        // The rule id is passed both as ruleid and as itemnumber.
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
