/*
 * Builds and shows a per-period ledger of rule-based adjustment amounts for the single item type
 * 3010901. When a new form is created, calc may rebuild the tccit_period_summary rows for the org
 * and tax period in the custom params. It deletes the old rows, computes four amounts per matching
 * rule through calcAmount, appends a total row and saves. initData then loads the saved rows into
 * the entryentity grid as formatted strings. The dataMap field caches each computed amount under
 * "ruleid&column"; calcAmount's derived columns and getSum's totals read from it, so it must be
 * filled in the order calc uses. Hyperlink clicks and the Observer methods point drill-downs at
 * tccit_period_tz_detail for one rule.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public class PeriodTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
	
	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String ITEM_NAME = "itemname";
	public static final String RULE_ID = "ruleid";
	public static final String ZZJE_AMOUNT = "zzjeamount";
	public static final String PAY_AMOUNT = "payamount";
	public static final String TAX_AMOUNT = "taxamount";
	public static final String ADJUST_AMOUNT = "adjustamount";
	
	/**
	 * The one item code this ledger handles: it filters the summary query and delete, selects the
	 * rules in calc, and is written as itemtype on every saved row.
	 */
	public static final Set<String> itemTypes = Sets.newHashSet("3010901");
	
	//<ruleid&column,amount> 计算金额缓存
	private Map<String,BigDecimal> dataMap = new HashMap<>();
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Amount cells in the entryentity grid are clickable, and hyperLinkClick handles them.
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}


	/**
	 * Fills the grid from saved summary rows matching item type, org and the exact skssqq/skssqz
	 * period from the custom params, ordered by itemno; amounts become two-decimal strings passed
	 * through DataFormat.formatMicrometer.
	 */
	private void initData() {
		//单据参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String)customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
		// summary表 初始化数据
		QFilter itemtypefilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);	
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
		String selectFields = ITEM_NO + "," + RULE_ID +","+ ITEM_NAME + "," + ZZJE_AMOUNT +  "," +
				PAY_AMOUNT +  "," + TAX_AMOUNT +  "," + ADJUST_AMOUNT ;
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_period_summary", selectFields, new QFilter[]{itemtypefilter,orgFilter,dateFilter},ITEM_NO);
		// With no saved rows the method returns before deleting entries, so whatever the grid
		// already holds stays.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		IDataModel model = this.getModel();
		// The grid is emptied and then given exactly query.size() new rows, so rowIndex always
		// matches i and each query row has a target row.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", query.size());
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		DynamicObjectType dot = entryentity.getDynamicObjectType();
		int rowIndex = 0;
		for (int i = 0; i < query.size(); i++) {
			DynamicObject dynamicObject = query.get(i);
			DynamicObject data = entryentity.get(rowIndex);
			dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
			dot.getProperty(ITEM_NAME).setValueFast(data, dynamicObject.getString(ITEM_NAME));
			String ruleid = dynamicObject.getString(RULE_ID);
			dot.getProperty(RULE_ID).setValueFast(data, ruleid);
			
			// Only these two columns go through formatData, so only they can carry the <nolink>
			// marker for rows without a rule.
			dot.getProperty(ZZJE_AMOUNT).setValueFast(data, formatData(dynamicObject,ZZJE_AMOUNT,ruleid));
			dot.getProperty(PAY_AMOUNT).setValueFast(data,  formatData(dynamicObject,PAY_AMOUNT,ruleid));

			// Tax and adjust amounts are rounded HALF_UP to two places (1234.565 becomes 1234.57)
			// and never get the <nolink> prefix.
			dot.getProperty(TAX_AMOUNT).setValueFast(data, DataFormat.formatMicrometer(dynamicObject.getBigDecimal(TAX_AMOUNT).setScale(2, RoundingMode.HALF_UP).toString()));
			dot.getProperty(ADJUST_AMOUNT).setValueFast(data, DataFormat.formatMicrometer(dynamicObject.getBigDecimal(ADJUST_AMOUNT).setScale(2, RoundingMode.HALF_UP).toString()));
			rowIndex++;
		}
		this.getView().updateView("entryentity");
	}

	
	/**
	 * Rounds the column to two places and formats it; when ruleId is "0" or blank, such as on a
	 * row without a rule id, the text is prefixed with <nolink>, otherwise it is returned bare.
	 */
	private String formatData(DynamicObject dynamicObject, String columnType,String ruleId) {
		StringBuilder link = new StringBuilder("<nolink>");
		BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, RoundingMode.HALF_UP);
		if (!"0".equals(ruleId) && !StringUtil.isBlank(ruleId)) {
			return DataFormat.formatMicrometer(amount.toString());
		}
		return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
	}

	private DynamicObjectCollection calc(Map<String, Object> customParams) {
		// The cache is emptied first, so getSum totals only cover rules computed in this run.
		dataMap.clear();
		Long orgid = Long.parseLong((String)customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
		
		//清理
		clearCurrentPeriod(orgid, skssqq, skssqz);
		
		//政策未启用deduct16时不计算
		Object policy = customParams.get("policy");
		// The period's rows were already deleted above, so a policy with deduct16 off leaves the
		// period with no summary rows and returns null; a missing policy does not stop the
		// calculation.
		if(policy != null && !((DynamicObject)policy).getBoolean("deduct16")){
			return null;
		}
		//获取计算体
		DynamicObjectCollection sum = new DynamicObjectCollection();
		
		List<String> orglist = (List<String>)customParams.get("orglist");
		// orglist holds org ids as strings and is converted to longs; rules of type REMAJUST are
		// then kept only if their item's number is in itemTypes.
		List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
		sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item")!=null && itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(sellRuleList)){
			return null;
		}
		
		int index = 0;
		for (DynamicObject rule : sellRuleList) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_period_summary");
			// Item numbers run 1..n in rule order; the total row added by appendRow gets n+1.
			index +=1;
			dynamicObject.set(ITEM_NO, index);
			dynamicObject.set("itemtype", "3010901");
			dynamicObject.set(ITEM_NAME, rule.getString("name"));
			dynamicObject.set("ruleid", rule.getString("id"));
			
			// The order matters: taxamount reads the cached payamount and adjustamount reads the
			// cached zzjeamount and taxamount, so moving these calls would hit null entries.
			dynamicObject.set("zzjeamount", calcAmount(rule.getString("id"), ZZJE_AMOUNT,customParams));
			dynamicObject.set("payamount",  calcAmount(rule.getString("id"), PAY_AMOUNT,customParams));
			dynamicObject.set("taxamount",  calcAmount(rule.getString("id"), TAX_AMOUNT,customParams));
			dynamicObject.set("adjustamount",  calcAmount(rule.getString("id"), ADJUST_AMOUNT,customParams));
			
			dynamicObject.set("orgid", orgid);
			dynamicObject.set("skssqq", skssqq);
			dynamicObject.set("skssqz", skssqz);
			sum.add(dynamicObject);
		}
		// The total row is added to the same collection so it is saved together with the rule
		// rows.
		this.appendRow(orgid,skssqq,skssqz,sum,index);
		SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		return sum;
	}

	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter itemtypefilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
		DeleteServiceHelper.delete("tccit_period_summary", new QFilter[] {itemtypefilter,orgFilter,dateFilter });
	}

	/**
	 * Builds the total row from dataMap sums, with a localized name and no ruleid; index is the
	 * last rule's item number, so the total gets the next number.
	 */
	private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_period_summary");
		index +=1;
		dynamicObject.set(ITEM_NO, index);
		dynamicObject.set("itemtype", "3010901");
		dynamicObject.set(ITEM_NAME, ResManager.loadKDString("合计", "PeriodTZFormPlugin_0", "taxc-tccit", new Object[0]));
		dynamicObject.set(ZZJE_AMOUNT, getSum(ZZJE_AMOUNT));
		dynamicObject.set(PAY_AMOUNT, getSum(PAY_AMOUNT));
		dynamicObject.set(TAX_AMOUNT, getSum(TAX_AMOUNT));
		dynamicObject.set(ADJUST_AMOUNT, getSum(ADJUST_AMOUNT));
		
		dynamicObject.set("orgid", orgid);
		dynamicObject.set("skssqq", skssqq);
		dynamicObject.set("skssqz", skssqz);
		sum.add(dynamicObject);
	}

	/**
	 * Adds every cached value whose key ends with the column name; with keys "7&payamount"=30 and
	 * "8&payamount"=12, getSum("payamount") returns 42.
	 */
	private Object getSum(String columnType) {
		BigDecimal sum = BigDecimal.ZERO;
		for(Map.Entry<String, BigDecimal> entry : dataMap.entrySet()){
			if(entry.getKey().endsWith(columnType)){
				sum = sum.add(entry.getValue());
			}
		}
		return sum;
	}
	
	/**
	 * 创建新数据后计算并加载分录数据
	 */
	public void afterCreateNewData(EventObject e) {
		// getPolicyCustomer runs on the same customParams before canReCalc and calc read them;
		// initData runs whether or not a recalculation happened.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		OpenDraftService.getPolicyCustomer(customParams);
		if(canReCalc(customParams)){
			calc(customParams);//重新计算
		}
		this.initData();
	}
	
	/**
	 * 计算金额<br>
	 * 同时缓存该金额
	 */
	private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
		// zzjeamount and payamount are read from tccit_period_tz_detail with entrytype zzje and
		// sjje; the other two columns are derived from those cached values.
		if (ZZJE_AMOUNT.equals(columnType)) {
			BigDecimal amount = getAmount(rowType, customParams, columnType, "zzje");
			dataMap.put(getKey(rowType,columnType), amount);
			return amount;
		}
		
		if (PAY_AMOUNT.equals(columnType)) {
			BigDecimal amount = getAmount(rowType, customParams, columnType, "sjje");
			dataMap.put(getKey(rowType,columnType), amount);
			return amount;
		}
		
		// 税额取实缴金额
		if (TAX_AMOUNT.equals(columnType)) {
			 // The tax amount is the cached paid amount for the same rule, so payamount must be
			 // calculated first.
			 BigDecimal payAmount  = dataMap.get(getKey(rowType, PAY_AMOUNT));
			 dataMap.put(getKey(rowType,columnType), payAmount);
			 return payAmount;
		}
		
		if (ADJUST_AMOUNT.equals(columnType)) {
			 BigDecimal zzjeAmount = dataMap.get(getKey(rowType,ZZJE_AMOUNT));
			 BigDecimal payAmount  = dataMap.get(getKey(rowType,TAX_AMOUNT));
			 // Adjustment equals zzjeamount minus taxamount: zzje 100.00 and paid 30.00 give tax
			 // 30.00 and adjust 70.00.
			 BigDecimal taxIncome = zzjeAmount.subtract(payAmount);
			 dataMap.put(getKey(rowType,columnType), taxIncome);
			 return taxIncome;
		}
		// Any other column name is cached and returned as zero.
		dataMap.put(getKey(rowType,columnType), BigDecimal.ZERO);
		return BigDecimal.ZERO;
	}


	
	private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype) {
		// Passes the rule id as a Long, so a non-numeric id throws NumberFormatException; the two
		// null arguments and the detail entity name go to AbstractEngine.getCellAmount.
		return getCellAmount(customParams, columnType, entrytype, null,null,Long.valueOf(ruleid),"tccit_period_tz_detail");
	}

	/**
	 * Cache key format "ruleid&column", for example "7&payamount"; getSum relies on the column
	 * being the key's suffix.
	 */
	private String getKey(String rowType ,String columnType) {
		return rowType+"&"+columnType;
	}
	

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String key = ((Control)evt.getSource()).getKey();
		EntryGrid itemsEntity = (EntryGrid)this.getControl(key);
		String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
		// Rows whose ruleid is "0" open no detail dialog.
		if (ruleid.equals("0")) {
			return;
		}

		String fieldName = evt.getFieldName();
		// Only zzjeamount maps to zzje; payamount and taxamount both map to sjje, consistent with
		// tax being copied from the paid amount.
		String entrytype = fieldName.equals(ZZJE_AMOUNT) ? "zzje" : "sjje";
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// These keys are written into the map returned by getCustomParams and passed to the modal
		// dialog; itemnumber carries the rule id as well.
		customParams.put("columnType", evt.getFieldName());
		customParams.put("entrytype", entrytype);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		customParams.put("entryname", "tccit_period_tz_detail");
		showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}
	
	private void showForm(Map<String, Object> customParams, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}


	@Override
	public void calcSummery(Map<String, Object> customParams) {
		// An external recalculation runs the same calc as form creation; it refills dataMap and
		// saves but does not refresh the grid.
		calc(customParams);
	}


	@Override
	public void deleteData(EngineModel model) {
		// Period bounds come as strings from the EngineModel and are parsed the same way as the
		// custom params before deleting.
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(orgid, skssqq, skssqz);
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		// adjustamount is left out, so only the three columns backed by detail lookups are
		// drillable.
		return Sets.newHashSet("zzjeamount","payamount","taxamount");
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruleid = row.getString("ruleid");
		// Builds the same drill-down parameters as hyperLinkClick, but for a given row and column.
		String entrytype = column.equals(ZZJE_AMOUNT) ? "zzje" : "sjje";
		customParams.put("entryname", "tccit_period_tz_detail");
		customParams.put("entrytype", entrytype);
		customParams.put("columnType", column);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		return customParams;
	}
}
