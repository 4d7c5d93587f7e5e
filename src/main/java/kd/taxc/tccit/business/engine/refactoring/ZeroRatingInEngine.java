/*
 * Builds one zero-rating input summary row for each zero-rating record of the organisation whose
 * incomedate lies from 1 January five years before the filing year through 31 December of the
 * filing year. For each record it copies the header fields, then sums the income register, payment
 * register and balance register entries dated within the filing year only. The remainder after
 * subtracting payments and balances from income is the zero-rating input amount. Rows go to
 * doSetDraftEngineContextOfSummary and are returned.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 零税率进项税账 计算引擎
 */
@Order(0)
public class ZeroRatingInEngine extends AbstractSeasonalDraftEngine {
	public ZeroRatingInEngine(DraftEngineContext context) {
		super(context);
	}

	@Override
	public String getAccountEntityType(EngineModel model) {
		return null;
	}

	@Override
	public String getSummaryEntityType(EngineModel model) {
		return getDraftTypeObjectVo(model.getCustom()).getZeroratingin().getNumber();
	}

	@Override
	public List<DynamicObject> calDraftData(EngineModel model) {
		List<DynamicObject> summaryList = new ArrayList<>();
		doSetDraftData(model, summaryList);
		doSetDraftEngineContextOfSummary(summaryList);
		return summaryList;
	}

	/**
	 * 填充汇总数据，填充这些汇总数据所依赖的科目数据
	 * 
	 * @param model
	 * @param summaryList
	 */
	private void doSetDraftData(EngineModel model, List<DynamicObject> summaryList) {
		DynamicObject[] zbs = queryAccount(model);
		// With no records the list stays empty and an empty result is still handed to the context.
		if(zbs==null||zbs.length==0){
			return ;
		}
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		for(DynamicObject dyo : zbs){
			DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
			doFillSummary(model,dyo,summary);
			BigDecimal incomeregAmmount = calcAmount(dyo, startDate, ZREAccountEnum.INCOMEREGAMMOUNT);
			summary.set("incomeregammount",incomeregAmmount);
			BigDecimal payregAmmount = calcAmount(dyo, startDate, ZREAccountEnum.PAYREGAMMOUNT);
			summary.set("payregammount",payregAmmount);
			BigDecimal balanceregAmount = calcAmount(dyo, startDate, ZREAccountEnum.BALANCEREGAMOUNT);
			summary.set("balanceregamount",balanceregAmount);
			// Example: income 100, payments 30 and balances 20 give 100 − 30 − 20 = 50.
			BigDecimal zeroratinginAmount = incomeregAmmount.subtract(payregAmmount).subtract(balanceregAmount);
			summary.set("zeroratinginamount",zeroratinginAmount);
			summaryList.add(summary);
		}
	}

	private void doFillSummary(EngineModel model,DynamicObject dyo,DynamicObject summary) {
		// 设置通用数据 org,date,serialno
		Long orgId = Long.parseLong(model.getOrgId());
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		// A fresh random serial number is set on every row, so each run gives different serial
		// numbers for the same data.
		summary.set("serialno", UUID.randomUUID().toString());
		summary.set("org", orgId);
		summary.set("skssqq", startDate);
		summary.set("skssqz", endDate);
		summary.set("incomedate", dyo.get("incomedate"));
		summary.set("type", dyo.get("type"));
		summary.set("fiscalamount", dyo.get("fiscalamount"));
		summary.set("zeroratingamount", dyo.get("zeroratingamount"));
	}

	private DynamicObject[] queryAccount(EngineModel model) {
		// 获取data model的信息(org,skssqq)
		Long orgId = Long.parseLong(model.getOrgId());
		QFilter orgFilter = new QFilter("org","=",orgId);
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date firstDateOfYear = DateUtils.getFirstDateOfYear(startDate);
		Date lastDateOfYear = DateUtils.getLastDateOfYear(startDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime(firstDateOfYear);
		// Example: a period starting in year Y gives a window from 1 January of Y−5 to 31 December
		// of Y, six calendar years.
		cal.add(Calendar.YEAR,-5);
		Date fiveYearAgo = cal.getTime();
		// incomedate 日期范围为[近5年 1.1，当年 12.31]
		QFilter yearFilter = new QFilter("incomedate",">=",fiveYearAgo).and(
				new QFilter("incomedate","<=",lastDateOfYear));
		// The field list loads the three entry collections that calcAmount reads through the
		// entity and field names held in ZREAccountEnum, so the two must stay in step.
		return BusinessDataServiceHelper.load("tccit_zero_rating_inout",
				"id,incomedate,type,fiscalamount,zeroratingamount,"
				+"tccit_in_income_reg.income_reg_date,tccit_in_income_reg.income_reg_amount,"
				+"tccit_pay_register.pay_reg_date,tccit_pay_register.pay_reg_amount,tccit_pay_register.paytype,"
				+"tccit_balance_register.balance_reg_date,tccit_balance_register.balance_reg_amount", new QFilter[] { orgFilter, yearFilter });
	}

	/**
	 * 收入登记、付款登记、余额登记 计算期间指定数据
	 * @param dyo
	 * @param startDate 取年
	 * @param accountEnum
	 * @return
	 */
	private BigDecimal calcAmount(DynamicObject dyo,Date startDate,ZREAccountEnum accountEnum) {
		// Only entries dated inside the calendar year of startDate count, with both boundary days
		// included; earlier entries of the same record are ignored.
		Date firstDateOfYear = DateUtils.getFirstDateOfYear(startDate);
		Date lastDateOfYear = DateUtils.getLastDateOfYear(startDate);
		BigDecimal r = BigDecimal.ZERO;
		DynamicObjectCollection income = dyo.getDynamicObjectCollection(accountEnum.entryName);
		if (CollectionUtils.isNotEmpty(income)) {
			for (DynamicObject d : income) {
				// 付款登记只计入付款类型为2的记录
				if ("tccit_pay_register".equals(accountEnum.entryName) && !"2".equals(d.getString("paytype"))) {
					continue;
				}
				Date date = d.getDate(accountEnum.dateName);
				if (date.compareTo(firstDateOfYear) >= 0 && date.compareTo(lastDateOfYear) <= 0) {
					r = r.add(d.getBigDecimal(accountEnum.amountName));
				}
			}
		}
		return r;
	}

	/**
	 * Each constant names an entry collection together with its date field and amount field, which
	 * lets calcAmount sum all three registers with one loop.
	 */
	enum ZREAccountEnum {
		INCOMEREGAMMOUNT("tccit_in_income_reg","income_reg_date","income_reg_amount"),
		PAYREGAMMOUNT("tccit_pay_register","pay_reg_date","pay_reg_amount"),
		BALANCEREGAMOUNT("tccit_balance_register","balance_reg_date","balance_reg_amount");

		String entryName;
		String dateName;
		String amountName;

		ZREAccountEnum(String entryName,String dateName,String amountName){
			this.entryName = entryName;
			this.dateName = dateName;
			this.amountName = amountName;
		}
	}

}
