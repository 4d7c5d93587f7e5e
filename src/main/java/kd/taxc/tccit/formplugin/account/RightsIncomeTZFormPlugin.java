/*
 * Builds and shows a per-period summary of income items for one organisation, stored in
 * tccit_right_income_sum as thirteen rows in itemTypes order. On opening, afterCreateNewData
 * passes the custom params to OpenDraftService.getPolicyCustomer. When canReCalc allows, calc
 * deletes the period's summary rows, recomputes every column through calcAmount and saves them;
 * initData then reads the saved rows back and fills the grid with formatted text. Within one calc
 * run, calcAmount shares dataMap across a row's columns, so derived columns depend on the input
 * columns being computed first. Hyperlink clicks and createParams fill the shared custom params
 * for a modal detail dialog, while calcSummery and deleteData let the calculation engine recompute
 * or remove the same rows.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

public class RightsIncomeTZFormPlugin extends AbstractEngine implements HyperLinkClickListener,Observer {
	public static final String TCCIT_DETAIL_TZ_DIALOG="tccit_detail_tz_dialog";
	/**
	 * The list order fixes each row's itemno in calc (001 is 1, 004 is 13), and the list is also
	 * the item-type filter of every query and delete here.
	 */
	public static final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_02", "001_03",
			"002","002_01", "002_02","002_03", "003","003_01","003_02","003_03","004"); 
	/**
	 * Heading rows: calcAmount gives them zero in every column and formatData shows them blank.
	 */
	public static final Set<String> titles = Sets.newHashSet("001","002","003");
	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String SIGN_AMOUNT = "signamount";// 签署日当年
	public static final String ZZJE_CURRENT = "zzjecurrent";// 转增金额 本年
	public static final String ZZJE_SUM = "zzjesum";// 累计
	public static final String TAX_INCOME_CURRENT = "taxincomecurrent";// 计入当年 企业所得税应纳税所得额 本年：减少企业所得税应纳税所得 特殊性税务处理规定 ：本年合计
	public static final String TAX_INCOME_SUM = "taxincomesum";// 累计
	public static final String NSTZJE = "nstzje";// 应纳税调整额
	
	/**
	 * 五十五项以外填报减少企业所得税应纳税所得额得明细
	 */
	public static final ArrayList<String>WAZZList = Lists.newArrayList("002_01","002_02","002_03","003_01","003_02","003_03","004");
	
	//取数中间结果
	private Map<String, BigDecimal> dataMap = new HashMap<>();
	
	/**
	 * Item numbers passed to getCellAmount and to the dialog; the three heading rows have no
	 * entry, so lookups for them give null.
	 */
	private static Map<String, String> projects = new HashMap<>();
	static {
		projects.put("001_01", "6010101");
		projects.put("001_02", "6010102");
		projects.put("001_03", "6010103");
		projects.put("002_01", "6010201");
		projects.put("002_02", "6010202");
		projects.put("002_03", "6010203");
		projects.put("003_01", "6010204");
		projects.put("003_02", "6010205");
		projects.put("003_03", "6010206");
		projects.put("004", "6010207");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 计算汇总表数据
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// calc reads the "policy" key from these params, so this call runs before the
		// recalculation check.
		OpenDraftService.getPolicyCustomer(customParams);
		// initData runs whether or not calc ran, so without a recalculation the previously saved
		// summary rows are shown.
		if(canReCalc(customParams)) {
			calc(customParams);
		}
		initData();
	}
	
	private void initData() {
		this.dataMap.clear();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		// 纳税主体id
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

		QFilter itemtypeFilter = new QFilter("itemtype", QCP.in, RightsIncomeTZFormPlugin.itemTypes);
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));

		String selectFields = ITEM_NO + "," + ITEM_TYPE + "," + SIGN_AMOUNT + "," + ZZJE_CURRENT + "," + ZZJE_SUM + ","
				+ TAX_INCOME_CURRENT + "," + TAX_INCOME_SUM + "," + NSTZJE;
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_right_income_sum", selectFields,
				new QFilter[] { itemtypeFilter,orgFilter,dateFilter }, "id");
		// With no saved rows the method returns before touching the grid, so the entry keeps
		// whatever rows it already had.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", query.size());
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		DynamicObjectType dot = entryentity.getDynamicObjectType();
		int rowIndex = 0;
		// rowIndex and i advance together, so each queried row, in id order, fills the grid row at
		// the same position.
		for (int i = 0; i < query.size(); i++) {
			DynamicObject data = entryentity.get(rowIndex);
			DynamicObject dynamicObject = query.get(i);
			String itemType = dynamicObject.getString("itemtype");
			// 行次不带格式
			dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
			dot.getProperty(ITEM_TYPE).setValueFast(data, itemType);
			// The money columns receive formatted text rather than numbers, blank for heading
			// rows.
			dot.getProperty(SIGN_AMOUNT).setValueFast(data, formatData(itemType, dynamicObject, SIGN_AMOUNT));
			dot.getProperty(ZZJE_CURRENT).setValueFast(data, formatData(itemType, dynamicObject, ZZJE_CURRENT));
			dot.getProperty(ZZJE_SUM).setValueFast(data, formatData(itemType, dynamicObject, ZZJE_SUM));
			dot.getProperty(TAX_INCOME_CURRENT).setValueFast(data, formatData(itemType, dynamicObject, TAX_INCOME_CURRENT));
			dot.getProperty(TAX_INCOME_SUM).setValueFast(data, formatData(itemType, dynamicObject, TAX_INCOME_SUM));
			dot.getProperty(NSTZJE).setValueFast(data, formatData(itemType, dynamicObject, NSTZJE));
			rowIndex++;
		}
		this.getView().updateView("entryentity");
	}

	private String formatData(String itemType, DynamicObject dynamicObject, String columnType) {
		// Heading rows give an empty string. Other rows are rounded half-up to two decimals before
		// formatMicrometer, so 1234.565 becomes 1234.57. A null column value throws on setScale.
		if (RightsIncomeTZFormPlugin.titles.contains(itemType)) {
			return "";
		} else {
			String text = DataFormat
					.formatMicrometer(dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
			return text;
		}
	}

	// 计算并更新汇总表数据
	private void calc(Map<String, Object> customParams) {
		// dataMap is emptied so no values left over from an earlier run feed the derived columns.
		dataMap.clear();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		// 纳税主体id
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter itemtypeFilter = new QFilter("itemtype", QCP.in, RightsIncomeTZFormPlugin.itemTypes);
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
		// 先删除汇总表数据
		DeleteServiceHelper.delete("tccit_right_income_sum",
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter });
		// Old rows are deleted before this check, so when income2 is false the period ends with no
		// summary rows and initData leaves the grid as it was. A missing policy counts as enabled.
		Object policy=customParams.get("policy");
		if(policy!=null && !((DynamicObject)policy).getBoolean("income2")) return;
		DynamicObjectCollection sum = new DynamicObjectCollection();
		int itemNo = 0;
		for (String itemType : RightsIncomeTZFormPlugin.itemTypes) {
			// 创建动态实体对象
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_right_income_sum");
			// itemNo starts at 1 and follows the itemTypes order, one per row.
			itemNo++;
			dynamicObject.set("itemno", itemNo);
			dynamicObject.set("itemtype", itemType);
			// Order matters: the four detail columns are fetched and cached first, then nstzje and
			// signamount are derived from them through dataMap. Moving those two earlier would
			// make them read zero.
			dynamicObject.set("zzjecurrent", calcAmount(itemType,ZZJE_CURRENT,customParams,"bnzzje"));//转增金额 本年
			dynamicObject.set("zzjesum", calcAmount(itemType,ZZJE_SUM,customParams,"ljzzje"));//累计
			dynamicObject.set("taxincomecurrent", calcAmount(itemType,TAX_INCOME_CURRENT,customParams,"bnssje"));//计入当年
			dynamicObject.set("taxincomesum", calcAmount(itemType,TAX_INCOME_SUM,customParams,"ljssje"));//累计
			dynamicObject.set("nstzje", calcAmount(itemType,NSTZJE,customParams,null));//应纳税调整额
			dynamicObject.set("signamount", calcAmount(itemType,SIGN_AMOUNT,customParams,null));//签署日
			dynamicObject.set("orgid", orgid);
			dynamicObject.set("skssqq", skssqq);
			dynamicObject.set("skssqz", skssqz);
			sum.add(dynamicObject);
		}
		// All thirteen rows are saved in one call.
		SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
	}

	private BigDecimal calcAmount(String rowType,String columnType, Map<String, Object> customParams,String entrytype) {
		// Only the detail rows (001_01 to 001_03 plus WAZZList) are calculated; the three heading
		// rows get zero and leave no dataMap entry.
		if(!Lists.newArrayList("001_01","001_02","001_03").contains(rowType)&&!RightsIncomeTZFormPlugin.WAZZList.contains(rowType)) {
			return BigDecimal.ZERO;
		}
		if(SIGN_AMOUNT.equals(columnType)) {
			//签署当年金额=计入当年累计金额
			BigDecimal signAmount = this.dataMap.getOrDefault(getKey(rowType,"taxincomesum"), BigDecimal.ZERO);
			// Example: a taxincomesum of 800 for 002_01 also becomes its signamount.
			this.dataMap.put(getKey(rowType, columnType), signAmount);
			return signAmount;
		}
		
		if(NSTZJE.equals(columnType)) {
			//纳税调整额  =【计入当年】-【转增金额 本年】
			BigDecimal taxincomecurrent = this.dataMap.getOrDefault(getKey(rowType,"taxincomecurrent"), BigDecimal.ZERO);
			BigDecimal zzjecurrent = this.dataMap.getOrDefault(getKey(rowType,"zzjecurrent"), BigDecimal.ZERO);
			// Example: taxincomecurrent 1000 and zzjecurrent 400 give nstzje 600; a missing key
			// counts as zero.
			BigDecimal nstzje = taxincomecurrent.subtract(zzjecurrent);
			this.dataMap.put(getKey(rowType, columnType), nstzje);
			return nstzje;
		}
		
		// Detail columns come from getCellAmount with the row's item number and the
		// tccit_rights_income_det table; the result is cached for the derived columns.
		BigDecimal amount=getAmount(customParams, columnType, entrytype,rowType);
		this.dataMap.put(getKey(rowType, columnType), amount);
		return amount;
	}

	private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype,String rowType) {
		return getCellAmount(customParams, columnType, entrytype, rowType,projects.get(rowType),null,"tccit_rights_income_det");
	}
	
	/**
	 * Builds dataMap keys: 002_01 and taxincomesum give "002_01&taxincomesum".
	 */
	private String getKey(String rowType, String columnType) {
		return rowType + "&" + columnType;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		evt.getRowIndex();
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
		String rowType = (String) itemsEntity.getModel().getValue(ITEM_TYPE);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// These keys go into the form show parameter's own map and stay on it between clicks.
		customParams.put("columnType", evt.getFieldName());
		// A column absent from getColumnEntryType, such as nstzje, gives a null entrytype.
		customParams.put("entrytype",geEntryType(evt));
		customParams.put("itemnumber", projects.get(rowType));
		customParams.put("entryname", "tccit_rights_income_det");
		this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}
	
	private Object geEntryType(HyperLinkClickEvent evt) {
		String columnType = evt.getFieldName();
		Map<String,String> columnMapping=getColumnEntryType();
		return columnMapping.get(columnType);
	}
	
	private  Map<String,String> getColumnEntryType(){
		Map<String,String> columnMapping=new HashMap<>(16);
		// signamount and taxincomesum both map to ljssje, matching calcAmount, where signamount
		// equals taxincomesum.
		columnMapping.put(SIGN_AMOUNT, "ljssje");
		columnMapping.put(ZZJE_CURRENT, "bnzzje");
		columnMapping.put(ZZJE_SUM, "ljzzje");
		columnMapping.put(TAX_INCOME_CURRENT, "bnssje");
		columnMapping.put(TAX_INCOME_SUM, "ljssje");
		return columnMapping;
	}

	/**
	 * Opens the dialog modally in add-new status with the given params; no close callback is
	 * registered.
	 */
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
		// Recomputes and saves the summary rows only; the grid is not refreshed here.
		this.calc(customParams);
	}

	@Override
	public void deleteData(EngineModel model) {
		// Removes the same org, period and item-type rows that calc deletes, taking the org id and
		// dates as strings from the engine model.
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		QFilter itemtypeFilter = new QFilter("itemtype", QCP.in, RightsIncomeTZFormPlugin.itemTypes);
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
		DeleteServiceHelper.delete("tccit_right_income_sum",
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter });
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		// All six amount columns, including the derived nstzje and signamount, are reported for
		// the given entry name.
		Set<String> names = Sets.newHashSet(SIGN_AMOUNT,ZZJE_CURRENT,ZZJE_SUM,TAX_INCOME_CURRENT,TAX_INCOME_SUM,NSTZJE);
		return names;
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Fills the shared custom params from a given row and column name. itemnumber is null for
		// heading rows, and entrytype comes from getColumnEntryType, so it is null for nstzje.
		String itemtype = row.getString(ITEM_TYPE);
		customParams.put("entryname", "tccit_rights_income_det");
		customParams.put("entrytype", getColumnEntryType().get(column));
		customParams.put("columnType", itemtype);
		customParams.put("itemnumber", projects.get(itemtype));
		return customParams;
	}

}
