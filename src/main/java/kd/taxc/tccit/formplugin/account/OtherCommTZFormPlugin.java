/*
 * Computes, stores and shows other-tax-adjustment ledger rows: one row per matching rule plus a
 * total row, all kept in a summary entity per org and tax period. calc deletes the period's stored
 * rows, checks the policy flags, fetches sharing and org rules of the given type, keeps those
 * whose item number is in itemTypes, and fills each row's nstzje through calcAmount, which records
 * the amount in dataMap. appendRow then totals dataMap into the "count" row before the batch is
 * saved. initData reads the stored rows back into the entryentity grid, and hyperLinkClick opens
 * the detail dialog for rows that carry a rule.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 其他纳税调整台账通用基类
 *
 */

public abstract class OtherCommTZFormPlugin extends AbstractEngine implements HyperLinkClickListener {

	/**
	 * Form id of the modal detail dialog that hyperLinkClick opens; the constants after it are
	 * field keys shared by the summary entity and the grid.
	 */
	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

	public static final String ITEM_NO = "itemno";

	public static final String ITEM_TYPE = "itemtype";

	public static final String ITEM_NAME = "itemname";

	public static final String RULE_ID = "ruleid";

	public static final String NSTZJE = "nstzje";

	/**
	 * 缓存结果
	 */
	private Map<String, BigDecimal> dataMap = new HashMap<>();

	/**
	 * Registers this plugin on the entryentity grid so that its hyperlink clicks reach
	 * hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * Shows the stored summary rows for the org and period in the view's custom params, ordered by
	 * itemno. If the query finds nothing, it returns early and leaves the grid as it is. Otherwise
	 * it replaces every grid row with exactly one row per record.
	 */
	public void initData(String summaryEntryName, Set<String> itemTypes) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

		QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		String selectFields = ITEM_NO + "," + RULE_ID + "," + ITEM_NAME + "," + NSTZJE;

		DynamicObjectCollection query = QueryServiceHelper.query(summaryEntryName, selectFields,
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter }, ITEM_NO);

		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		IDataModel model = this.getModel();
		// Clears the old rows first, so a reload does not append to earlier content.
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
			dot.getProperty(NSTZJE).setValueFast(data, formatData(dynamicObject, NSTZJE, ruleid));
			rowIndex++;
		}
		// Refreshes the client grid, because the values above are set straight on the entry
		// objects.
		this.getView().updateView("entryentity");
	}

	/**
	 * Rounds the amount half-up to two places and formats it with thousands separators. For
	 * example, 1234.567 becomes 1234.57 before formatting. Rows whose rule id is "0" or blank get
	 * a "<nolink>" prefix, matching hyperLinkClick, which ignores rule id 0.
	 */
	private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
		StringBuilder link = new StringBuilder("<nolink>");
		BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
		if (!"0".equals(ruleId) && !StringUtil.isBlank(ruleId)) {
			return DataFormat.formatMicrometer(amount.toString());
		}
		return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
	}

	/**
	 * 当重新计算界面，收集规则金额数据
	 * 
	 * @param customParams
	 * @param summaryEntryName
	 * @param itemTypes
	 * @param ruleDetailEntryName
	 * @param typeEnum
	 * @return
	 */
	public DynamicObjectCollection calc(Map<String, Object> customParams, String summaryEntryName, Set<String> itemTypes,
			String ruleDetailEntryName, RuleTypeEnum typeEnum) {
		// Empties the cache first, so the total row sums only the rules of this run.
		dataMap.clear();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

		// Deletion happens before the policy and rule checks, so a run that returns null still
		// removes the period's earlier rows.
		clearCurrentPeriod(orgid, skssqq, skssqz, summaryEntryName, itemTypes);

		// 政策未启用对应调整项时不计算
		Object policy = customParams.get("policy");
		if (policy != null && !((DynamicObject) policy).getBoolean("spectz")
				&& "tccit_other_spec_sum".equals(summaryEntryName)) {
			return null;
		}
		if (policy != null && !((DynamicObject) policy).getBoolean("tssxother")
				&& "tccit_spec_other_sum".equals(summaryEntryName)) {
			return null;
		}

		// Rules that pass the filter are numbered from 1 in list order. With three rules the rows
		// get itemno 1, 2 and 3, and the total row gets 4.
		DynamicObjectCollection sum = new DynamicObjectCollection();
		int index = 0;
		List<String> orglist = (List<String>) customParams.get("orglist");
		List<DynamicObject> sellRuleList = RuleService
				.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), typeEnum);

		// Keeps only rules whose item is set and whose item number is one of itemTypes. Rules with
		// no item are dropped.
		sellRuleList = sellRuleList.stream()
				.filter(s -> s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number")))
				.collect(Collectors.toList());
		// 无匹配规则时返回null
		if (CollectionUtils.isEmpty(sellRuleList)) {
			return null;
		}
		for (DynamicObject rule : sellRuleList) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
			index++;
			dynamicObject.set(ITEM_NO, index);
			// Uses the first item type other than "count". For {"90102","count"} this is "90102".
			// If itemTypes held only "count", get() would throw NoSuchElementException.
			dynamicObject.set(ITEM_TYPE, itemTypes.stream().filter(s -> !s.equals("count")).findFirst().get());
			dynamicObject.set(ITEM_NAME, rule.getString("name"));
			dynamicObject.set(RULE_ID, rule.getString("id"));
			dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams, ruleDetailEntryName));
			dynamicObject.set("orgid", orgid);
			dynamicObject.set("skssqq", skssqq);
			dynamicObject.set("skssqz", skssqz);
			sum.add(dynamicObject);
		}
		// 追加合计行
		appendRow(orgid, skssqq, skssqz, sum, index, summaryEntryName);
		// Saves the rule rows and the total row together in one batch.
		SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		return sum;
	}

	/**
	 * Deletes the rows of the given item types for one org and period. Because callers include
	 * "count" in itemTypes, the total row is removed as well.
	 */
	protected void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String summaryEntryName, Set<String> itemTypes) {
		QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete(summaryEntryName, new QFilter[] { itemtypeFilter, orgFilter, dateFilter });
	}

	/**
	 * Builds the total row with item type "count" and the next itemno after the last rule row. Its
	 * nstzje is the sum from getSum. It has no rule id.
	 */
	private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index,
			String summaryEntryName) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
		index++;
		dynamicObject.set(ITEM_NO, index);
		dynamicObject.set(ITEM_TYPE, "count");
		dynamicObject.set(ITEM_NAME, ResManager.loadKDString("合计", "OtherCommTZFormPlugin_0", "taxc-tccit"));
		dynamicObject.set(NSTZJE, getSum(NSTZJE));
		dynamicObject.set("orgid", orgid);
		dynamicObject.set("skssqq", skssqq);
		dynamicObject.set("skssqz", skssqz);
		sum.add(dynamicObject);
	}

	/**
	 * Adds every cached amount whose key ends with the column name. With keys "11&nstzje"=100 and
	 * "12&nstzje"=50, the result is 150.
	 */
	private Object getSum(String columnType) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
			if (entry.getKey().endsWith(columnType)) {
				sum = sum.add(entry.getValue());
			}
		}
		return sum;
	}

	/**
	 * Only the nstzje column gets a computed amount; any other column is cached and returned as
	 * zero. Each result is stored under "ruleId&column" so that getSum can total it.
	 */
	private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String ruleDetailEntryName) {
		if (NSTZJE.equals(columnType)) {
			BigDecimal amount = getAmount(rowType, customParams, columnType, NSTZJE, ruleDetailEntryName);
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else {
			dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Passes the rule id to the inherited getCellAmount as a Long. A rule id that is not numeric
	 * makes Long.valueOf throw NumberFormatException.
	 */
	private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype,
			String ruleDetailEntryName) {
		return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid),
				ruleDetailEntryName);
	}

	private String getKey(String rowType, String columnType) {
		return rowType + "&" + columnType;
	}

	/**
	 * Reads the rule id of the grid row and stops when it is "0". Otherwise it writes the clicked
	 * field, the entry type and the rule id into the view's own custom params map and opens the
	 * detail dialog with that map. Subclasses put "entryname" into the same map before calling
	 * this method.
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = getControl(key);
		String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
		// 未配置规则数据，不可点击
		if (ruleid.equals("0")) {
			return;
		}
		String entrytype = NSTZJE;

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("columnType", evt.getFieldName());
		customParams.put("entrytype", entrytype);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);

		showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}

	/**
	 * Opens the form modally in add-new status and hands over the same params map.
	 */
	private void showForm(Map<String, Object> customParams, String formId) {
		final FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}

}
