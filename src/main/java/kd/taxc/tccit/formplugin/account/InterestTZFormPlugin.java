/*
 * Builds and shows one organization's interest summary for a tax period as thirteen item rows.
 * When the form is created and canReCalc allows, calc deletes the period's stored summary rows,
 * reads leaf amounts from detail cells, derives the subtotal rows, and saves all thirteen rows.
 * The policy check can stop it before that save. initData then reads whatever rows are stored for
 * the period back into the grid. Hyperlink clicks and createParams put detail lookup keys into the
 * form's custom params for a modal detail dialog. dataMap carries amounts between items within one
 * calc, so the order of itemTypes matters.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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

/**
 * 利息收入（投资业务合并核算）插件
 */
public class InterestTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	/**
	 * The order is needed because each derived row follows the rows it reads: 001_04 after 001_02
	 * and 001_03, 002_04 after 002_01 to 002_03, 003_01 after 001_04 and 002_04, and 003_02 after
	 * 001_01 and 003_01. calc also numbers rows 1 to 13 by their position here.
	 */
	public static final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_02", "001_03",
			"001_04", "002", "002_01", "002_02", "002_03", "002_04", "003", "003_01", "003_02");
	/**
	 * Title rows, which are saved with a zero amount and shown with empty amount text.
	 */
	public static final Set<String> titles = Sets.newHashSet("001", "002", "003");
	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String AMOUNT = "amount";

	/**
	 * Keys have the form "rowType&columnType", such as "001_02&amount". The map is cleared at the
	 * start of each calc, so it only holds amounts from the current run.
	 */
	private Map<String, BigDecimal> dataMap = new HashMap<>();
	/**
	 * Maps a grid column to the item number passed to the detail cell lookup. Only amount is
	 * mapped, so any other column yields null.
	 */
	private static Map<String, String> projects = new HashMap<>();
	/**
	 * Only leaf rows that read detail data are mapped. Title and derived rows get a null entry
	 * type in the dialog params.
	 */
	private static Map<String, String> entrytypes = new HashMap<>();

	static {
		projects.put(AMOUNT, "30105");
		entrytypes.put("001_01", "zmjt");
		entrytypes.put("001_02", "sjzffjr");
		entrytypes.put("001_03", "cgjrqydk");
		entrytypes.put("002_01", "tzwdw");
		entrytypes.put("002_02", "zbrhbkkc");
		entrytypes.put("002_03", "qtbkkc");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on linked amount cells in the grid come back to hyperLinkClick.
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		OpenDraftService.getPolicyCustomer(customParams);// 加载税收政策数据
		if (canReCalc(customParams)) {
			calc(customParams);
		}
		// Runs whether or not calc ran, so the grid always shows what is stored for the period.
		initData();
	}

	private void initData() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The orgid, skssqq and skssqz params must be present as strings, or parseLong fails here.
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
		String selectFields = ITEM_TYPE + "," + AMOUNT;
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_interest_summary", selectFields,
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter }, ITEM_NO);
		// With no stored rows the method returns before deleting entries, so the grid keeps its
		// created rows.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		IDataModel model = getModel();
		// The grid is cleared and refilled with exactly one row per result, so grid row i pairs
		// with result i. Results are sorted by the stored itemno and renumbered from 1.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", query.size());
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		DynamicObjectType dot = entryentity.getDynamicObjectType();
		int rowIndex = 0;
		for (DynamicObject object : query) {
			DynamicObject data = entryentity.get(rowIndex);
			String itemType = object.getString(ITEM_TYPE);
			dot.getProperty(ITEM_NO).setValueFast(data, rowIndex + 1);
			dot.getProperty(ITEM_TYPE).setValueFast(data, itemType);
			// The amount cell receives formatted text rather than the number.
			dot.getProperty(AMOUNT).setValueFast(data, formatData(object.getBigDecimal(AMOUNT), itemType, AMOUNT));
			rowIndex++;
		}
		getView().updateView("entryentity");
	}

	/**
	 * Title rows get empty text. Other amounts are rounded to two decimals with HALF_UP and passed
	 * through formatMicrometer. The four computed rows also get a "<nolink>" prefix, so 300.456 on
	 * 001_04 becomes "<nolink>" plus the formatted "300.46".
	 */
	private String formatData(BigDecimal data, String rowtype, String columnType) {
		if (titles.contains(rowtype)) {
			return "";
		}
		StringBuilder link = new StringBuilder("<nolink>");
		String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		if (Lists.newArrayList("001_04", "002_04", "003_01", "003_02").contains(rowtype)) {
			return link.append(DataFormat.formatMicrometer(text)).toString();
		}
		return DataFormat.formatMicrometer(text);
	}

	private void calc(Map<String, Object> customParams) {
		dataMap.clear();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// Deletion happens before the policy check, so a policy with deduct5 unchecked leaves the
		// period with no summary rows. A null policy lets the calculation go on.
		clearCurrentPeriod(orgid, skssqq, skssqz);
		// 政策未勾选deduct5时不生成汇总数据
		Object policy = customParams.get("policy");
		if (policy != null && !((DynamicObject) policy).getBoolean("deduct5")) {
			return;
		}
		DynamicObjectCollection sum = new DynamicObjectCollection();
		int itemNo = 0;
		DynamicObject dynamicObject;
		// Title types reach the else branch of calcAmount and are saved with zero.
		for (String itemType : itemTypes) {
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_interest_summary");
			itemNo++;
			dynamicObject.set(ITEM_NO, itemNo);
			dynamicObject.set(ITEM_TYPE, itemType);
			dynamicObject.set(AMOUNT, calcAmount(itemType, AMOUNT, customParams));
			dynamicObject.set("orgid", orgid);
			dynamicObject.set("skssqq", skssqq);
			dynamicObject.set("skssqz", skssqz);
			sum.add(dynamicObject);
		}
		// All thirteen rows are saved in a single call.
		SaveServiceHelper.save(sum.toArray(new DynamicObject[] {}));
	}

	/**
	 * Deletes only rows whose item type is in itemTypes for this org and these exact start and end
	 * dates.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
		QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
		DeleteServiceHelper.delete("tccit_interest_summary",
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter });
	}

	/**
	 * Leaf rows read a detail cell, and derived rows combine earlier dataMap entries, using zero
	 * for any missing entry. For example, 001_02=500 and 001_03=200 give 001_04=300. 002_01..03 =
	 * 10, 20, 30 give 002_04=60. Then 003_01 = 300-60 = 240, and with 001_01=1000, 003_02 =
	 * 1000-240 = 760.
	 */
	private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
		if ("001_01".equals(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, "zmjt");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else if ("001_02".equals(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, "sjzffjr");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else if ("001_03".equals(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, "cgjrqydk");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else if ("001_04".equals(rowType)) {
			BigDecimal sjzffjrAmount = dataMap.getOrDefault(getKey("001_02", columnType), BigDecimal.ZERO);
			BigDecimal cgjrqydkAmount = dataMap.getOrDefault(getKey("001_03", columnType), BigDecimal.ZERO);
			BigDecimal subtract = sjzffjrAmount.subtract(cgjrqydkAmount);
			dataMap.put(getKey(rowType, columnType), subtract);
			return subtract;
		} else if ("002_01".equals(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, "tzwdw");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else if ("002_02".equals(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, "zbrhbkkc");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else if ("002_03".equals(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, "qtbkkc");
			dataMap.put(getKey(rowType, columnType), amount);
			return amount;
		} else if ("002_04".equals(rowType)) {
			BigDecimal tzwdwAmount = dataMap.getOrDefault(getKey("002_01", columnType), BigDecimal.ZERO);
			BigDecimal zbrhbkkcAmount = dataMap.getOrDefault(getKey("002_02", columnType), BigDecimal.ZERO);
			BigDecimal qtbkkcAmount = dataMap.getOrDefault(getKey("002_03", columnType), BigDecimal.ZERO);
			BigDecimal addAmount = tzwdwAmount.add(zbrhbkkcAmount).add(qtbkkcAmount);
			dataMap.put(getKey(rowType, columnType), addAmount);
			return addAmount;
		} else if ("003_01".equals(rowType)) {
			BigDecimal interestIncome = dataMap.getOrDefault(getKey("001_04", columnType), BigDecimal.ZERO);
			BigDecimal interestExpense = dataMap.getOrDefault(getKey("002_04", columnType), BigDecimal.ZERO);
			BigDecimal nsje = interestIncome.subtract(interestExpense);
			dataMap.put(getKey(rowType, columnType), nsje);
			return nsje;
		} else if ("003_02".equals(rowType)) {
			BigDecimal zmjtAmount = dataMap.getOrDefault(getKey("001_01", columnType), BigDecimal.ZERO);
			BigDecimal nsjeAmount = dataMap.getOrDefault(getKey("003_01", columnType), BigDecimal.ZERO);
			BigDecimal nstzje = zmjtAmount.subtract(nsjeAmount);
			dataMap.put(getKey(rowType, columnType), nstzje);
			return nstzje;
		} else {
			// Title rows and any unlisted type are stored as zero.
			dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
			return BigDecimal.ZERO;
		}
	}

	private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype) {
		String itemnumber = projects.get(columnType);
		// Looks up the cell in the tccit_interest_tz_detail entity by entry type and item number,
		// leaving the other keys null.
		return getCellAmount(customParams, columnType, entrytype, null, itemnumber, null, "tccit_interest_tz_detail");
	}

	private String getKey(String rowType, String columnType) {
		return rowType + "&" + columnType;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		evt.getRowIndex();
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);
		String itemtype = String.valueOf(itemsEntity.getModel().getValue(ITEM_TYPE));
		// Lookup keys are written into the same params map this form was opened with, and that map
		// is passed to the dialog.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		customParams.put("columnType", evt.getFieldName());
		customParams.put("entrytype", entrytypes.get(itemtype));
		customParams.put("itemnumber", projects.get(evt.getFieldName()));
		customParams.put("entryname", "tccit_interest_tz_detail");
		showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}

	private void showForm(Map<String, Object> customParams, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		// The detail dialog opens modally in add-new status.
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		getView().showForm(parameter);
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calc(customParams);
	}

	@Override
	public void deleteData(EngineModel model) {
		// Clears the period's summary rows using the engine model's org and date strings. Nothing
		// is recalculated.
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(orgid, skssqq, skssqz);
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet(AMOUNT);
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String itemtype = row.getString(ITEM_TYPE);
		customParams.put("entryname", "tccit_interest_tz_detail");
		customParams.put("entrytype", entrytypes.get(itemtype));
		customParams.put("columnType", column);
		customParams.put("itemnumber", projects.get(column));
		return customParams;
	}
}
