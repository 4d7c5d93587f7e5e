/*
 * Builds the period's profit-section summary rows, one per cell type: income, operating cost and
 * total profit, or gross income and total cost when the levy type is hdzs. For each type it stores
 * the current cell type in the model's custom map and collects the rule-matched accounting rows
 * into the shared accounting list. It sums those rows into bqfse and adds the previous period's
 * cumulative amount to give bqlje. getRules reads the cell type back, so it must be set before
 * rule data is requested.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

@Order(0)
public class TaxpayEngine extends AbstractSeasonalDraftEngine {

	private static final List<String> CELL_TYPES = Arrays.asList("income", "jcost",
			"profit");

	private static final List<String> CELL_HDZSTYPES = Arrays.asList("grossincome",
			"totalcost");

	/**
	 * Maps each cell type to a rule item number; gross income shares 011 with income and total
	 * cost shares 012 with operating cost.
	 */
	private static final Map<String, String> CELL_TYPES_MAP = new LinkedHashMap<>();

	static {
		CELL_TYPES_MAP.put("income", "011");// 营业收入
		CELL_TYPES_MAP.put("jcost", "012");// 营业成本
		CELL_TYPES_MAP.put("profit", "013");// 利润总额
		CELL_TYPES_MAP.put("grossincome", "011");// 毛收入总额
		CELL_TYPES_MAP.put("totalcost", "012");// 成本费用总额
	}


	public TaxpayEngine(DraftEngineContext context) {
		super(context);
	}

	@Override
	public QFilter[] getOrgAndDateFilters(EngineModel model) {
		return getOrgAndDateEqualsFilters(model);
	}


	@Override
	public List<DynamicObject> getRules(EngineModel model) {
		// cellType must already be in the custom map and be one of CELL_TYPES_MAP's keys, or the
		// map lookup below yields null.
		String cellType = (String) model.getCustom().get("cellType");
		// Marks the rule lookup as the profits rule type before the base class fetches rules.
		model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
		List<DynamicObject> ruleList = super.getRules(model);
		return ruleList.stream()
				.filter(s -> CELL_TYPES_MAP.get(cellType).equals(s.getDynamicObject("item").getString("number")))
				.collect(DynamicObjectCollection::new,
						DynamicObjectCollection::add,
						DynamicObjectCollection::addAll);
	}

	@Override
	public String getAccountEntityType(EngineModel model) {
		return getDraftTypeObjectVo(model.getCustom()).getYjProfits().getDetail();
	}

	@Override
	public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
		return RuleEnginEntityTypeEnum.TCCIT_YJ_PROFITS_ACCDET;
	}

	@Override
	public String getSummaryEntityType(EngineModel model) {
		return getDraftTypeObjectVo(model.getCustom()).getYjProfits().getNumber();
	}

	@Override
	public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
		String orgId = model.getOrgId();
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		int month = DateUtils.getMonthOfDate(startDate);
		String draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
		// The deadline flag picks quarterly or monthly filing, which decides how far back the
		// previous period lies.
		Boolean isAjflag = DeadlineService.getDeadline(orgId, draftPurpose);
		Map<String, List<DynamicObject>> lastPeriodSummaryMap = getLastPeriodSummaryMap(orgId,
				startDate,
				endDate,
				isAjflag,
				this.getSummaryEntityType(model));
		String levytype = (String) model.getCustom().getOrDefault("levytype", "czzs");
		// Any levy type other than hdzs, in any case, uses the three CELL_TYPES rows.
		List<String> typeList = "hdzs".equalsIgnoreCase(levytype) ? CELL_HDZSTYPES :
				CELL_TYPES;
		for (String cellType :
				typeList) {
			DynamicObject summary = new DynamicObject(
					EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
			summary.set("org", orgId);
			summary.set("type", cellType);
			summary.set("skssqq", startDate);
			summary.set("skssqz", endDate);
			// Sets the cell type that getRules filters on; it is overwritten on each pass, so the
			// rule data fetched next matches this row only.
			model.addCustom("cellType", cellType);
			BigDecimal sqlje = doSetSqData(month, lastPeriodSummaryMap, cellType, summary);
			List<DynamicObject> account = getRuleSourceData(model);
			summaryAccountingList.addAll(account);
			BigDecimal bqfse = sumAccountingAmount(account);
			summary.set("bqfse", bqfse);
			// Example: sqlje 500 and bqfse 200 give bqlje 700; in month 1 sqlje is 0, so bqlje is
			// 200.
			summary.set("bqlje",  BigDecimalUtil.addObject(bqfse, sqlje));
			summaryList.add(summary);
		}

	}

	private BigDecimal doSetSqData(int month, Map<String, List<DynamicObject>> lastPeriodSummaryMap, String cellType, DynamicObject summary) {
		BigDecimal sqfse = BigDecimal.ZERO;
		BigDecimal sqlje = BigDecimal.ZERO;
		List<DynamicObject> dynamicObjects = lastPeriodSummaryMap.get(cellType);
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			sqfse = dynamicObjects.stream().map(s -> s.getBigDecimal("bqfse"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			sqlje = dynamicObjects.stream().map(s -> s.getBigDecimal("bqlje"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			// In the first month, the prior cumulative is dropped so the year restarts, while
			// sqfse still keeps last period's figure.
			sqlje = month == 1 ? BigDecimal.ZERO : sqlje;
		}
		summary.set("sqfse", sqfse);
		summary.set("sqlje", sqlje);
		return sqlje;
	}

	private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(String orgId, Date startDate, Date endDate,
																	 Boolean isAjsb, String entityName) {
		QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
		// Quarterly filers go back three months and others one; a quarter spanning months 4 to 6
		// matches a row starting in month 1 and ending on the last day of month 3.
		Date date = DateUtils.addMonth(startDate, isAjsb ? -3 : -1);
		QFilter skssqq = new QFilter("skssqq", "=", date);
		Date date1 = DateUtils.addMonth(endDate, isAjsb ? -3 : -1);
		// The end bound is snapped to the month's last day, so a shifted end date that falls
		// mid-month still matches the stored period end.
		String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date1, "yyyy-MM-dd");
		QFilter skssqz = new QFilter("skssqz", "=", DateUtils.stringToDate(lastDateOfMonthStr));
		DynamicObjectCollection query = QueryServiceHelper.query(entityName,
				"type,skssqq,skssqz,bqfse,bqlje",
				new QFilter[]{q1, skssqq, skssqz});
		// Rows are grouped by type, so doSetSqData can sum every previous row of the same cell
		// type.
		return query.stream().
				collect(Collectors.groupingBy(e -> e.getString("type")));

	}

	@Override
	boolean isBranch(String declareType) {
		Boolean result = Boolean.FALSE;
		// Returns true only for declare types 100, 311 and 312; every other value, including 210,
		// 220, 230 and null, gives false.
		if ("100".equals(declareType)
				|| "311".equals(declareType)
				|| "312".equals(declareType)) {
			//总机构
			result = Boolean.TRUE;
		} else if ("210".equals(declareType)
				|| "220".equals(declareType)
				|| "230".equals(declareType)) {
			//分支机构
			result = Boolean.FALSE;
		}
		return result;
	}


}
