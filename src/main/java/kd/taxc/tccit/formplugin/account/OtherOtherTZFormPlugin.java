/*
 * Ledger form for the other-adjustment item type 90102, using the tccit_other_other_sum summary
 * entity and the tccit_other_other_det rule detail entity. Before data binding it lets
 * OpenDraftService enrich the custom params, recalculates when canReCalc allows, and then always
 * loads the stored rows into the grid. Through Observer, calcSummery reruns the same calculation
 * and deleteData removes the stored rows for the engine model's org and period. Hyperlink clicks
 * and createParams both add this class's detail entity name to the dialog parameters.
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
 * 其他纳税调整 ----其他
 *
 */

public class OtherOtherTZFormPlugin extends OtherCommTZFormPlugin implements Observer {

	// 汇总单据标识
	public static final String SUMMARY_ENTRY_NAME = "tccit_other_other_sum";

	public static final String RULE_DETAIL_ENTRY_NAME = "tccit_other_other_det";

	/**
	 * Includes "count" so that queries and deletions also cover the total row, while calc tags
	 * rule rows with "90102".
	 */
	public static final Set<String> itemTypes = Sets.newHashSet("90102", "count");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Called before canReCalc and calc, so anything it adds to customParams is already there
		// when they read it.
		OpenDraftService.getPolicyCustomer(customParams);
		if (canReCalc(customParams)) {
			calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.OTHER);
		}
		// Runs even without recalculation, so the grid shows whatever is already stored for the
		// period.
		initData(SUMMARY_ENTRY_NAME, itemTypes);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
		super.hyperLinkClick(evt);
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.OTHER);
	}

	@Override
	public void deleteData(EngineModel model) {
		// The org id must be a numeric string, or Long.parseLong throws.
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet("nstzje");
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		// Fills the same keys as the click handler, writes them into the view's own map, and
		// returns that map.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruleid = row.getString("ruleid");
		customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
		customParams.put("entrytype", "nstzje");
		customParams.put("columnType", column);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		return customParams;
	}
}
