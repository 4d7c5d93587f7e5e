/*
 * Configures the parent ProfitIncomeCostCommFormPlugin for the cost summary. It supplies the item
 * codes, the summary and rule-detail entity names, the fixed entrytype general-cost and the
 * formulas for the aggregate rows. Loading happens in beforeBindData: the parent's calc runs only
 * when canReCalc allows, then initData fills the grid. calcSummery and deleteData let an external
 * caller rebuild or clear the same summary rows. Drill-down parameters point at the detail entity
 * and are keyed by the row's itemtype.
 */
package kd.taxc.tccit.formplugin.account;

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

public class ProfitCostTZFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {
	
	public static final String SUMMARY_ENTRY_NAME = "tccit_profit_cost_summary";
	public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profit_cost_detail";

	/**
	 * The full list of item codes, both aggregate and leaf, that calc, initData and
	 * clearCurrentPeriod use to scope summary rows.
	 */
	public static final List<String> itemTypes = Lists.newArrayList("001",
			"001_01",
			"1020101",
			"1020102",
			"1020103",
			"1020104",
			"1020105",
			"1020106",
			"001_02",
			"1020107",
			"1020108",
			"1020109",
			"1020110",
			"1020111",
			"1020112",
			"002",
			"1020201",
			"1020202",
			"1020203",
			"1020204",
			"1020205",
			"1020206",
			"1020207",
			"1020208",
			"1020209",
			"1020210"
			);
	/**
	 * Formulas for the aggregate rows only; each {Q[code]} term refers to another code from
	 * itemTypes, and 001 is built from the two subtotals 001_01 and 001_02.
	 */
	private static final Map<String, String> CALC_RELATION = new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{
			put("001", "{Q[001_01]}+{Q[001_02]}");
			put("001_01", "{Q[1020101]}+{Q[1020103]}+{Q[1020104]}+{Q[1020105]}+{Q[1020106]}");
			put("001_02", "{Q[1020107]}+{Q[1020109]}+{Q[1020110]}+{Q[1020111]}+{Q[1020112]}");
			put("002", "{Q[1020201]}+{Q[1020202]}+{Q[1020203]}+{Q[1020204]}+{Q[1020205]}+{Q[1020206]}+{Q[1020207]}+{Q[1020208]}+{Q[1020209]}+{Q[1020210]}");
		}
	};
	
	/**
	 * Left empty so no work happens here; calculation and loading are done in beforeBindData
	 * instead.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

	}
	
	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// Rebuilds the summary only when canReCalc allows it; the grid is loaded from saved rows
		// either way.
		if(canReCalc(customParams)){
			calc(customParams,itemTypes,SUMMARY_ENTRY_NAME,RULE_DETAIL_ENTRY_NAME);
		}
		this.initData(SUMMARY_ENTRY_NAME,itemTypes);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The detail entity and entrytype are put into the params before the parent handles the
		// click.
		customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
		customParams.put("entrytype", getEntrytype(customParams));
		super.hyperLinkClick(evt);
	}
	
	@Override
	public String getCalExpression(String rowType, Map<String, Object> customParams) {
		// Leaf codes have no entry, so null is returned for them.
		return CALC_RELATION.get(rowType);
	}
	@Override
	public Set<String> getTitles() {
		return CALC_RELATION.keySet();
	}

	/**
	 * 所属范围不是一般企业，不跑此台账
	 */
	@Override
	public boolean checkCalData(Map<String, Object> customParams) {
		DynamicObject policy = (DynamicObject)customParams.get("policy");
		if(policy == null){
			// A missing policy allows the calculation; otherwise OrgWithFinanceService.isYbqy
			// decides.
			return true;
		}
		return OrgWithFinanceService.isYbqy(policy);
	}
	
	@Override
	public String getEntrytype(Map<String, Object> customParams) {
		return "general-cost";
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calc(customParams,itemTypes,SUMMARY_ENTRY_NAME,RULE_DETAIL_ENTRY_NAME);
	}
	
	@Override
	public void deleteData(EngineModel model) {
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(orgid, skssqq, skssqz,itemTypes,SUMMARY_ENTRY_NAME);
	}
	
	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		// Only the amount column is offered for drill-down.
		return Sets.newHashSet("amount");
	}
	
	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String itemtype = row.getString("itemtype");
		customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
		customParams.put("entrytype", getEntrytype(customParams));
		customParams.put("columnType", column);
		// Unlike the rule-based ledger, the detail lookup is keyed by the row's item code rather
		// than a rule id.
		customParams.put("itemnumber", itemtype);
		return customParams;
	}
}
