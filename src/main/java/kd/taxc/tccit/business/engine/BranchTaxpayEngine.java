/*
 * Recomputes the profit summary for one org and period. deleteData removes that exact period's
 * summary and detail rows, plus its adjustment rows except the listed adjustment items. runEngine
 * builds one tccit_profit_summary record for each of income, jcost and profit. For each type, the
 * previous-period figures come from the last period's summaries, and the current amount is the sum
 * of amount over the detail rows that AccountingCaliberService produces for each matching PROFITS
 * rule of the orgs in orglist. Detail rows are saved rule by rule, and the three summaries are
 * saved together at the end.
 */
package kd.taxc.tccit.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.AccountingCaliberService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class BranchTaxpayEngine implements IEngine {
    private static final String ENTITY_SUMMARY = "tccit_profit_summary";
    private static final String PAGE_DETAIL = "tccit_yj_profits_accdet";
    private static final String ADJUST_DETAIL = "tccit_adjust_detail";
    //收入总额、成本费用总额、利润总额
    private final List<String> TYPES = Arrays.asList("income", "jcost", "profit");
    public static final Log LOGGER = LogFactory.getLog(BranchTaxpayEngine.class);
    /**
     * These adjustment item numbers are excluded from the adjustment-detail delete; each appears
     * both with and without a trailing underscore, and both forms are kept.
     */
    private final List<String> exAdjustAcountList = Arrays.asList("2021-SWTZ-ZFJGSYS-0001", "2021-SWTZ-ZFJGSYS-0001_", "2021-SWTZ-ZFJGSYS-0002", "2021-SWTZ-ZFJGSYS-0002_", "2021-SWTZ-ZFJGSYS-0003", "2021-SWTZ-ZFJGSYS-0003_");
	/**
	 * Maps each summary type to the rule item number used in calcAmount to choose rules; for
	 * example, income selects rules whose item number is 011.
	 */
	private final Map<String, String> MAP = new LinkedHashMap<String, String>() {
		{
			put("income", "011");
			put("jcost", "012");
			put("profit", "013");
		}
	};

	//删除
	@Override
	public void deleteData(EngineModel model) {
		String orgId = model.getOrgId();
        // orgId must be numeric; Long.parseLong throws on anything else, so nothing is deleted.
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // Both period strings become dates that must equal skssqq and skssqz exactly, so only rows
        // of this precise period are removed.
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        QFilter q2 = new QFilter("skssqq", QCP.equals, startDate);
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter q3 = new QFilter("skssqz", QCP.equals, endDate);
        // 调整明细不删除指定的调整项目
        QFilter q4 = new QFilter("itemnumber", QCP.not_in, exAdjustAcountList);
        //汇总表
        DeleteServiceHelper.delete(ENTITY_SUMMARY, new QFilter[]{q1, q2, q3});
        //明细表
        DeleteServiceHelper.delete(PAGE_DETAIL, new QFilter[]{q1, q2, q3});
        //调整明细表
        DeleteServiceHelper.delete(ADJUST_DETAIL, new QFilter[]{q1, q2, q3,q4});
	}

	@Override
	public void runEngine(EngineModel model) {
		LOGGER.info("=============BranchTaxpayEngine run start==========================");
		String orgId = model.getOrgId();
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        DateUtils.getTaxLimit(startDate, endDate);

		// When the period starts in January, sqlje is reset to zero further down, so the
		// accumulated amount starts again at the start of each year.
		int month = DateUtils.getMonthOfDate(startDate);
		//是否按季申报
		Boolean isAjflag = DeadlineService.getDeadline(orgId);
		//获取上期进度数据
		Map<String, List<DynamicObject>> lastPeriodSummaryMap = getLastPeriodSummaryMap(q1, startDate, endDate, isAjflag);

		// The custom map must carry orglist as a List<Long>, because calcAmount iterates over it
		// for every type.
		@SuppressWarnings("unchecked")
		List<Long> orglist = (List<Long>) model.getCustom().get("orglist");

		String declaretype = (String) model.getCustom().get("declaretype");
		// Only declaretype 100, 311 or 312 restricts the calculation to the org itself; any other
		// value, including null, includes every org in orglist.
		Boolean branch = isBranch(declaretype);
		//表数据
		List<DynamicObject> list = new ArrayList<>(TYPES.size());
		for (String type : TYPES) {
			// A new record is created on each run, and it is saved as a new row.
			DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_SUMMARY));
			summary.set("org", orgId);
			//收入总额、成本费用总额、利润总额
			summary.set("type", type);
			summary.set("skssqq", startDate);
			summary.set("skssqz", endDate);
			BigDecimal bqfse = BigDecimal.ZERO;
			BigDecimal bqlje = BigDecimal.ZERO;
			//上期
			BigDecimal sqfse = BigDecimal.ZERO;
			BigDecimal sqlje = BigDecimal.ZERO;
			// Previous-period rows of the same type are summed, so several rows found in the
			// previous window, such as monthly rows, combine into one figure.
			List<DynamicObject> dynamicObjects = lastPeriodSummaryMap.get(type);
			if (CollectionUtils.isNotEmpty(dynamicObjects)) {
				sqfse = dynamicObjects.stream().map(s -> s.getBigDecimal("bqfse")).reduce(BigDecimal.ZERO, BigDecimal::add);
				sqlje = dynamicObjects.stream().map(s -> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO, BigDecimal::add);
				// Example: if the previous period gives sqlje 300 but this period starts in
				// January, sqlje becomes 0.
				sqlje = month == 1 ? BigDecimal.ZERO : sqlje;
			}
			summary.set("sqfse", sqfse);
			summary.set("sqlje", sqlje);
			//计算当前申报期的累计
			List<DynamicObject> accountingList = calcAmount(type, branch, orgId, orglist, model);
			// The current amount is the total of amount over all detail rows created for this type
			// across the included orgs and rules.
			bqfse = getAccountingAmount(accountingList);

			summary.set("bqfse", bqfse);
			// bqlje = bqfse + sqlje; for example, 100 this period plus 300 carried over gives 400,
			// while in a January-start period it stays 100.
			summary.set("bqlje", BigDecimalUtil.addObject(bqfse, sqlje));
			list.add(summary);
		}
		// The summaries are saved only after calcAmount has already saved the detail rows for all
		// three types.
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}


	/**
	 * Collects and saves the detail rows for one type over the orgs in orglist, and returns them
	 * so runEngine can total their amounts.
	 */
	private List<DynamicObject> calcAmount(String type, Boolean branch, String orgId, List<Long> orglist, EngineModel model) {
		Map<String, Object> custom = model.getCustom();
		List<DynamicObject> result = new ArrayList<>();
		for (Long taxorgid : orglist) {
			//本级申报时只取本组织的规则
			if (branch && !orgId.equals(String.valueOf(taxorgid))) {
				continue;
			}
			// When the model has no draftpurpose, the rules are fetched for "nssb".
			List<DynamicObject> ruleList = RuleService.getSharingAndOrgRules(taxorgid, RuleTypeEnum.PROFITS, (String) custom.getOrDefault("draftpurpose", "nssb")).get(RuleTypeEnum.PROFITS);
			if (CollectionUtils.isEmpty(ruleList)) {
				continue;
			}
			// Keeps only rules whose item number equals the code mapped from type; an unmapped
			// type gives null and matches no rule.
			ruleList = ruleList.stream().filter(s -> s.getDynamicObject("item").getString("number").equals(MAP.get(type))).collect(Collectors.toCollection(DynamicObjectCollection::new));
			for (DynamicObject rule : ruleList) {
				// Each rule gets its own random serialno, which is passed to
				// AccountingCaliberService together with the detail entity name.
				String serialno = UUID.randomUUID().toString();
				AccountingCaliberService accountingCaliber = new AccountingCaliberService();
				DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
				//核算口径
				List<DynamicObject> accountingList = accountingCaliber.execute(model, taxorgid, entryentity, serialno, PAGE_DETAIL);
				result.addAll(accountingList);
				// Detail rows are saved rule by rule, before any summary record is written.
				SaveServiceHelper.save(accountingList.toArray(new DynamicObject[0]));
			}
		}
		return result;
	}

	//上个申报期的汇总(bqfse bqlje)
	private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(QFilter q1, Date startDate, Date endDate, Boolean isAjsb) {
		// The previous period is the current one shifted back 3 months for quarterly filing or 1
		// month otherwise.
		Date date = DateUtils.addMonth(startDate, isAjsb ? -3 : -1);
		QFilter skssqq = new QFilter("skssqq", QCP.large_equals, date);
		Date date1 = DateUtils.addMonth(endDate, isAjsb ? -3 : -1);
		// The shifted end is moved to its month end. Example: quarterly 2023-04-01..2023-06-30
		// gives skssqq >= 2023-01-01 and skssqz <= 2023-03-31, even if shifting the 30th lands on
		// March 30.
		String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date1, "yyyy-MM-dd");
		QFilter skssqz = new QFilter("skssqz", QCP.less_equals, DateUtils.stringToDate(lastDateOfMonthStr));
		DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_SUMMARY, "type,skssqq,skssqz,bqfse,bqlje", new QFilter[]{q1, skssqq, skssqz});
		// Grouping by type lets runEngine look up each of income, jcost and profit directly; a
		// type with no rows gets zero previous values.
		return query.stream().collect(Collectors.groupingBy(e -> e.getString("type")));
	}
	
    /**
     * An empty list yields zero.
     */
    private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject object : accountingList) {
            totalAmount = totalAmount.add(object.getBigDecimal("amount"));
        }
        return totalAmount;
    }

	/**
	 * Returns true only for the three listed declaration types; every other value, including null,
	 * leaves the default false.
	 */
	private Boolean isBranch(String declaretype){
		Boolean result = Boolean.FALSE;
		if ("100".equals(declaretype) || "311".equals(declaretype) || "312".equals(declaretype)) {
			result = true;
		} else if("210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype)){
			result = false;
		}
		return result;
	}
}
