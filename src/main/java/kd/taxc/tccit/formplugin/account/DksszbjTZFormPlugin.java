/*
 * Computes, stores and displays a ten-row by eleven-column summary grid for one organisation and
 * tax period, kept as ten records of the tccit_dksszbj_sum entity. calc deletes the period's saved
 * records and fills each cell from one of several sources: detail amounts, policy rates from
 * assist parameters, or last year's declared form. It adds manual adjustments to those cells, then
 * derives the formula cells from values cached in dataMap and saves the result. showForm copies
 * the saved records into the entry grid, and packageData formats each cell by its "row&column" key
 * against the static cell lists. hyperLinkClick opens a modal dialog whose close triggers a
 * refresh. calc depends on the order of tableCalcCells, because each formula cell reads cells
 * computed before it.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;

/**
 * Serves as the grid's hyperlink and cell-format listener and as an Observer whose calcSummery
 * rebuilds the summary; deleteData, linkAmountCellNames and createParams are engine hooks
 * overridden from AbstractEngine.
 */
public class DksszbjTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	private static final String TCCIT_DKSSZBJ_SUM = "tccit_dksszbj_sum";
	/**
	 * Entity whose amount values, grouped by itemnumber and entrytype, become the rule cells in
	 * calc; hyperLinkClick and createParams also pass it as entryname.
	 */
	private static final String TCCIT_SPEC_DKSSZBJ_DETAIL = "tccit_spec_dksszbj_detail";// 表单
	/**
	 * Entity read two ways: calAdjust sums its adjustamount onto computed cells, and
	 * hyperLinkClick sums its amount as the dialog's originalamount.
	 */
	private static final String TCCIT_ADJUST_DETAIL = "tccit_adjust_detail";// 表单
	private static final String ENTRYENTITY = "entryentity";// 分录标识
	/**
	 * Row codes stored in each record's itemtype; row "10" is the total of rows 1, 8 and 9 in
	 * getTableAmount.
	 */
	public static final String JRQY = "1";
	public static final String DKSSBBJ = "2";
	public static final String SNDKSSZBJ = "3";
	public static final String GZLDK = "4";
	public static final String CJLDK = "5";
	public static final String KYLDK = "6";
	public static final String SSLDK = "7";
	public static final String XGDKGS = "8";
	public static final String QT = "9";
	public static final String HJ = "10";
	/**
	 * Fixed row order used by calc and saveCurrentPeriod, so itemno 1 to 10 follows this list.
	 */
	public static final List<String> rows = Lists.newArrayList(JRQY, DKSSBBJ, SNDKSSZBJ, GZLDK, CJLDK, KYLDK, SSLDK,
			XGDKGS, QT, HJ);
	public static final String ITEM_NO = "itemno";
	public static final String ITEMTYPE = "itemtype";
	public static final String SNMDKYE = "snmdkye";
	public static final String BNMDKYE = "bnmdkye";
	public static final String SNMSSZBJYE = "snmsszbjye";
	public static final String BNMSSZBJYE = "bnmsszbjye";
	public static final String SNMDKZCYE = "snmdkzcye";
	public static final String BNMDKZCYE = "bnmdkzcye";
	public static final String JTBL = "jtbl";
	public static final String JSZBJE = "jszbje";
	public static final String DKSSZBJYE = "dksszbjye";
	public static final String DKSSZBJ = "dksszbj";
	public static final String NSTZJE = "nstzje";
	/**
	 * One summary field per column; with the ten rows this gives 110 cells, each addressed by
	 * getKey(row, column).
	 */
	public static final ArrayList<String> columns = Lists.newArrayList(SNMDKYE, BNMDKYE, SNMSSZBJYE, BNMSSZBJYE,
			SNMDKZCYE, BNMDKZCYE, JTBL, JSZBJE, DKSSZBJYE, DKSSZBJ, NSTZJE);
	private static final String ITEMNUMBER = "itemnumber";
	private static final String ENTRYTYPE = "entrytype";
	private static final String ROWTYPE = "rowtype";
	private static final String ID = "id";
	private static final String TOTALAMOUNT = "totalamount";
	private static final String ADJUSTAMOUNT = "adjustamount";
	/**
	 * Compared with the organisation's codeandname.number in showForm to set the xedk page-cache
	 * flag that packageData reads.
	 */
	private static final String XEDK_NUMBER = "6635";

	/**
	 * Maps a row code to the itemnumber used in detail and adjustment filters; rows "3" and "10"
	 * have no entry, so they never take rule amounts.
	 */
	protected static final Map<String, String> projects = new HashMap<>();
	/**
	 * Separator for cell keys; calc splits tableCalcCells on it, so no row or column code may
	 * contain it.
	 */
	private static final String STRING1 = "&";
	private static final String ZEROSTR = "0";
	/**
	 * Column to entrytype code used when matching detail and adjustment records; jszbje has no
	 * entry here or in ruleEntryTypes.
	 */
	protected static final Map<String, String> itemTypes;
	/**
	 * Holds only the six balance columns, so only those columns can take a rule amount in
	 * calcAmount.
	 */
	protected static final Map<String, String> ruleEntryTypes;
	public static final String JTBL_NORULE = "dksszbj_jtbl";
	public static final String DKSSZBJYE_NORULE = "dksszbj_dksszbjye";
	public static final String DKSSZBJ_NORULE = "dksszbj_dksszbj";
	public static final String NSTZJE_NORULE = "dksszbj_nstzje";

	/**
	 * Cells that calAdjust leaves unadjusted and that packageData renders as plain formatted text.
	 */
	protected static final List<String> noLinkCells;
	/**
	 * Cells that calcAmount forces to zero and packageData always shows as "*".
	 */
	protected static final List<String> noDecimalCells;
	/**
	 * Cells computed by getTableAmount after all other cells; calc evaluates them in list order.
	 */
	protected static final List<String> tableCalcCells;
	/**
	 * Cells taken from last year's declared form through getLastPeriodAmount.
	 */
	protected static final List<String> lastPeriodCalcCells;
	/**
	 * The four entrytype codes without rule details; hyperLinkClick sends an originalamount only
	 * for these.
	 */
	private static final Set<String> NORULELIST;

	static {
		projects.put("1", "801020101");
		projects.put("2", "80102010101");
		projects.put("4", "8010201010201");
		projects.put("5", "8010201010202");
		projects.put("6", "8010201010203");
		projects.put("7", "8010201010204");
		projects.put("8", "801020102");
		projects.put("9", "801020103");

		itemTypes = new HashMap<>();
		ruleEntryTypes = new HashMap<>();
		itemTypes.put(SNMDKYE, "snmdkzcye");
		itemTypes.put(BNMDKYE, "bnmdkzcye");
		itemTypes.put(SNMSSZBJYE, "snmdksszbjye");
		itemTypes.put(BNMSSZBJYE, "bnmdksszbjye");
		itemTypes.put(SNMDKZCYE, "snmzytqdksszbjddkzcye");
		itemTypes.put(BNMDKZCYE, "bnmzytqdksszbjddkzcye");

		// Copied before the four no-rule entries are added below, which keeps those columns out of
		// ruleEntryTypes.
		ruleEntryTypes.putAll(itemTypes);
		itemTypes.put(JTBL, JTBL_NORULE);
		itemTypes.put(DKSSZBJYE, DKSSZBJYE_NORULE);
		itemTypes.put(DKSSZBJ, DKSSZBJ_NORULE);
		itemTypes.put(NSTZJE, NSTZJE_NORULE);
		// 无超链接的单元格
		noLinkCells = new ArrayList<>(32);
		noDecimalCells = new ArrayList<>(32);
		tableCalcCells = new ArrayList<>(32);
		lastPeriodCalcCells = new ArrayList<>(32);
		noLinkCells.add(getKey("1", SNMDKYE));// ①
		noLinkCells.add(getKey("1", BNMDKYE));
		noLinkCells.add(getKey("1", SNMDKZCYE));
		noLinkCells.add(getKey("1", BNMDKZCYE));
		noLinkCells.add(getKey("1", DKSSZBJ));
		noLinkCells.add(getKey("1", NSTZJE));
		noLinkCells.add(getKey("3", SNMDKYE));// ②
		noLinkCells.add(getKey("3", BNMDKYE));
		noLinkCells.add(getKey("3", SNMDKZCYE));
		noLinkCells.add(getKey("3", BNMDKZCYE));
		noLinkCells.add(getKey("2", JTBL));// ③
		noLinkCells.add(getKey("4", JTBL));
		noLinkCells.add(getKey("5", JTBL));
		noLinkCells.add(getKey("6", JTBL));
		noLinkCells.add(getKey("7", JTBL));
		noLinkCells.add(getKey("8", JTBL));// ④
		noLinkCells.add(getKey("8", DKSSZBJ));
		noLinkCells.add(getKey("8", NSTZJE));
		noLinkCells.add(getKey("9", DKSSZBJ));
		noLinkCells.add(getKey("9", NSTZJE));
		// Every total-row cell except jtbl and jszbje is unlinked.
		for (String column : columns) {
			if (!JTBL.equals(column) && !JSZBJE.equals(column)) {
				noLinkCells.add(getKey("10", column));
			}
		}

		// 无小数的单元格
		noDecimalCells.add(getKey("1", JTBL));// ①
		noDecimalCells.add(getKey("3", JTBL));// ②
		noDecimalCells.add(getKey("10", JTBL));// ③
		noDecimalCells.add(getKey("2", SNMSSZBJYE));// ④
		noDecimalCells.add(getKey("2", BNMSSZBJYE));
		noDecimalCells.add(getKey("2", DKSSZBJYE));
		noDecimalCells.add(getKey("2", DKSSZBJ));
		noDecimalCells.add(getKey("2", NSTZJE));
		noDecimalCells.add(getKey("3", SNMSSZBJYE));// ⑤
		noDecimalCells.add(getKey("3", BNMSSZBJYE));
		noDecimalCells.add(getKey("3", DKSSZBJYE));
		noDecimalCells.add(getKey("3", DKSSZBJ));
		noDecimalCells.add(getKey("3", NSTZJE));
		noDecimalCells.add(getKey("4", SNMSSZBJYE));// ⑥
		noDecimalCells.add(getKey("4", BNMSSZBJYE));
		noDecimalCells.add(getKey("4", DKSSZBJYE));
		noDecimalCells.add(getKey("4", DKSSZBJ));
		noDecimalCells.add(getKey("4", NSTZJE));
		noDecimalCells.add(getKey("5", SNMSSZBJYE));// ⑦
		noDecimalCells.add(getKey("5", BNMSSZBJYE));
		noDecimalCells.add(getKey("5", DKSSZBJYE));
		noDecimalCells.add(getKey("5", DKSSZBJ));
		noDecimalCells.add(getKey("5", NSTZJE));
		noDecimalCells.add(getKey("6", SNMSSZBJYE));// ⑧
		noDecimalCells.add(getKey("6", BNMSSZBJYE));
		noDecimalCells.add(getKey("6", DKSSZBJYE));
		noDecimalCells.add(getKey("6", DKSSZBJ));
		noDecimalCells.add(getKey("6", NSTZJE));
		noDecimalCells.add(getKey("7", SNMSSZBJYE));// ⑨
		noDecimalCells.add(getKey("7", BNMSSZBJYE));
		noDecimalCells.add(getKey("7", DKSSZBJYE));
		noDecimalCells.add(getKey("7", DKSSZBJ));
		noDecimalCells.add(getKey("7", NSTZJE));

		// 表格内计算的单元格
		tableCalcCells.add(getKey("4", JSZBJE));// ①
		tableCalcCells.add(getKey("5", JSZBJE));
		tableCalcCells.add(getKey("6", JSZBJE));
		tableCalcCells.add(getKey("7", JSZBJE));
		tableCalcCells.add(getKey("8", JSZBJE));
		tableCalcCells.add(getKey("9", JSZBJE));
		tableCalcCells.add(getKey("3", SNMDKYE));// ②
		tableCalcCells.add(getKey("3", BNMDKYE));
		tableCalcCells.add(getKey("3", SNMDKZCYE));
		tableCalcCells.add(getKey("3", BNMDKZCYE));
		tableCalcCells.add(getKey("3", JSZBJE));
		tableCalcCells.add(getKey("2", JSZBJE));// ③
		tableCalcCells.add(getKey("1", SNMDKYE));// ④
		tableCalcCells.add(getKey("1", BNMDKYE));
		tableCalcCells.add(getKey("1", SNMDKZCYE));
		tableCalcCells.add(getKey("1", BNMDKZCYE));
		tableCalcCells.add(getKey("1", JSZBJE));
		tableCalcCells.add(getKey("1", DKSSZBJ));
		tableCalcCells.add(getKey("1", NSTZJE));
		tableCalcCells.add(getKey("8", DKSSZBJ));// ⑤
		tableCalcCells.add(getKey("8", NSTZJE));
		tableCalcCells.add(getKey("9", DKSSZBJ));// ⑥
		tableCalcCells.add(getKey("9", NSTZJE));
		for (String col : columns) {
			tableCalcCells.add(getKey("10", col));
		}
		// 上期内容
		lastPeriodCalcCells.add(getKey("1", DKSSZBJYE));// ①
		lastPeriodCalcCells.add(getKey("8", DKSSZBJYE));// ②
		lastPeriodCalcCells.add(getKey("9", DKSSZBJYE));// ③
		NORULELIST = Sets.newHashSet(JTBL_NORULE, DKSSZBJYE_NORULE, DKSSZBJ_NORULE, NSTZJE_NORULE);
	}

	/**
	 * Cell values of the current calc, keyed like "4&jszbje"; calc clears it first, calcAmount
	 * fills it, and getTableAmount reads it and writes its own results back.
	 */
	private Map<String, BigDecimal> dataMap = new HashMap<>();

	@Override
	public void initialize() {
		// Registers this plugin for hyperlink clicks and for per-cell formatting on the entry
		// grid.
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		entryGrid.addPackageDataListener(this::packageData);
	}

	/**
	 * Sets the display text of each grid cell from its row itemtype and column key; cells in none
	 * of the lists keep the platform's default formatting.
	 */
	public void packageData(PackageDataEvent e) {
		FieldEdit columnDesc = (FieldEdit) e.getSource();
		DynamicObject d = e.getRowData();
		String rowKey = d.getString(ITEMTYPE);
		String columnDescKey = columnDesc.getKey();
		String key = getKey(rowKey, columnDescKey);
		// noDecimalCells is checked first, so a cell listed in both lists would show "*".
		if (noDecimalCells.contains(key)) {
			e.setFormatValue("<nolink>" + "*");
		} else if (noLinkCells.contains(key)) {
			Object rawFormatValue = e.getFormatValue();
			// A null or non-numeric raw value is treated as zero, so it shows as "0.00%" or the
			// formatted zero.
			BigDecimal formatValue = BigDecimal.ZERO;
			if (rawFormatValue instanceof BigDecimal) {
				formatValue = (BigDecimal) rawFormatValue;
			} else if (rawFormatValue instanceof String) {
				formatValue = new BigDecimal(String.valueOf(rawFormatValue));
			}
			if (columnDescKey.equals(JTBL)) {
				// jtbl holds a fraction; 0.25 becomes 25.00 and displays as "25.00%".
				BigDecimal divide = formatValue.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
				e.setFormatValue("<nolink>" + divide + "%");
			} else {
				String s = DataFormatUtils.formatMicrometer(formatValue.toString());
				e.setFormatValue("<nolink>" + s);
			}
		} else if (QT.equals(rowKey) && ITEMTYPE.equals(columnDescKey)) {
			// Rows 9 and 10 get replacement item labels only when showForm cached xedk as "0".
			if (StringUtil.equals(getPageCache().get("xedk"), ZEROSTR)) {
				e.setFormatValue(ResManager.loadKDString("二、其他", "DksszbjTZFormPlugin_0", "taxc-tccit", new Object[0]));
			}
		} else if (HJ.equals(rowKey) && ITEMTYPE.equals(columnDescKey)) {
			if (StringUtil.equals(getPageCache().get("xedk"), ZEROSTR)) {
				e.setFormatValue(
						ResManager.loadKDString("合计（1+8）", "DksszbjTZFormPlugin_1", "taxc-tccit", new Object[0]));
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (canReCalc(customParams)) {
			calc(customParams);
		}
		showForm(true);
	}

	/**
	 * Fills the entry grid from the saved summary records, appending rows when isnew is true and
	 * otherwise overwriting existing rows by index, which then must already number at least as
	 * many as the records.
	 */
	private void showForm(boolean isnew) {
		String orgId = (String) getView().getFormShowParameter().getCustomParam("orgid");
		List<DynamicObject> query = getSummarys();
		// With no saved records the method returns before caching xedk, so packageData keeps the
		// default row labels.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}
		boolean xedk = false;
		TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
		if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
			// xedk becomes "1" only when the organisation's main tax record is found and its code
			// equals XEDK_NUMBER.
			xedk = StringUtil.equals(result.getData().getString("codeandname.number"), XEDK_NUMBER);
		}
		getPageCache().put("xedk", xedk ? "1" : ZEROSTR);
		IDataModel model = getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
		int rowIndex = 0;
		ArrayList<String> showColumns = Lists.newArrayList(SNMDKYE, BNMDKYE, SNMSSZBJYE, BNMSSZBJYE, SNMDKZCYE,
				BNMDKZCYE, JTBL, JSZBJE, DKSSZBJYE, DKSSZBJ, NSTZJE);
		for (DynamicObject dynamicObject : query) {
			String itemType = dynamicObject.getString(ITEMTYPE);
			DynamicObject entryRow = isnew ? entryEntity.addNew() : entryEntity.get(rowIndex);
			// itemno is renumbered from 1 by position instead of being copied from the record.
			entryRow.set(ITEM_NO, rowIndex + 1);
			entryRow.set(ITEMTYPE, itemType);
			for (String column : showColumns) {
				Object value = dynamicObject.get(column);
				if (value instanceof BigDecimal) {
					BigDecimal valueBig = (BigDecimal) value;
					// Decimal values are rounded half-up to two places for display; jtbl is
					// rounded too, before packageData multiplies it by 100.
					value = valueBig.setScale(2, RoundingMode.HALF_UP);
				}
				entryRow.set(column, value);
			}
			rowIndex++;
		}
		getView().updateView(ENTRYENTITY);
	}

	/**
	 * Returns the full summary records for the org and exact start and end dates in the custom
	 * params, sorted by itemno.
	 */
	private List getSummarys() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		String orgId = (String) customParams.get("orgid");
		String startData = (String) customParams.get("skssqq");
		String endData = (String) customParams.get("skssqz");
		QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
		QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(startData))
				.and(new QFilter("skssqz", "=", DateUtils.stringToDate(endData)));
		DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_DKSSZBJ_SUM, ID,
				new QFilter[] { orgFilter, dateFilter }, "itemno asc");
		List<Long> collect = query.stream().map(item -> item.getLong(ID)).collect(Collectors.toList());
		// The second load fetches all fields; its result is re-sorted by itemno because the
		// query's ordering does not carry over to the loaded array.
		DynamicObject[] load = BusinessDataServiceHelper.load(collect.toArray(),
				MetadataServiceHelper.getDataEntityType(TCCIT_DKSSZBJ_SUM));
		return Arrays.stream(load).sorted(Comparator.comparing(item -> item.getInt(ITEM_NO)))
				.collect(Collectors.toList());
	}

	/**
	 * Looks for last year's annual filing by moving both period dates back one year, and returns
	 * its id only when declarestatus is "declared".
	 */
	private String getLastSbbid(Long orgId, Date startData, Date endData) {

		Date date = DateUtils.addYear(startData,-1);
		Date date1 = DateUtils.addYear(endData,-1);
		DynamicObject queryYbnsr = YbnsrService.queryYbnsr(String.valueOf(orgId), "qysdsnb",
				DateUtils.format(date), DateUtils.format(date1), null);
		if (queryYbnsr == null) {
			// "0" means no usable prior filing; calc then leaves lastSbbdataMap empty and
			// last-period cells start at zero.
			return "0";
		}
		if (Objects.equals(queryYbnsr.getString("declarestatus"), "declared")) {
			return queryYbnsr.getString(ID);
		}
		return "0";
	}

	/**
	 * Reads the assist parameters for the period and parses each non-empty value to BigDecimal;
	 * codes with empty values are left out, so getPolicyRate falls back to zero.
	 */
	private Map<String, BigDecimal> getPolicyRateMap(String orgId, String startDate, String endDate) {
		Map<String, String> map = AssistService.queryAssistParams(
				Lists.newArrayList("DKSSZBJ", "SNZXQY-CJL", "SNZXQY-GZL", "SNZXQY-KYL", "SNZXQY-SSL", "XEDK"), orgId,
				startDate, endDate);
		HashMap<String, BigDecimal> stringBigDecimalHashMap = new HashMap<>(map.size());
		map.entrySet().forEach(a -> {
			if (StringUtil.isNotEmpty(a.getValue())) {
				stringBigDecimalHashMap.put(a.getKey(), new BigDecimal(a.getValue()));
			}
		});
		return stringBigDecimalHashMap;
	}

	/**
	 * Adds the itemnumber and entrytype already placed in customParams to the org and period
	 * filters, matching both the plain itemnumber and the itemnumber with a trailing "_".
	 */
	private List<QFilter> getTzQFilters(Map<String, Object> customParams) {
		List<QFilter> qFilters = getQFilters(customParams);
		String itemnumber = (String) customParams.get(ITEMNUMBER);
		qFilters.add(new QFilter(ITEMNUMBER, "=", itemnumber).or(new QFilter(ITEMNUMBER, "=", itemnumber + "_")));
		qFilters.add(new QFilter(ENTRYTYPE, "=", customParams.get(ENTRYTYPE)));
		return qFilters;
	}

	/**
	 * Filters on the "org" field, whereas the summary entity is filtered on "orgid" elsewhere.
	 */
	private List<QFilter> getQFilters(Map<String, Object> customParams) {
		List<QFilter> qFilters = new ArrayList<>(4);
		Object orgid = customParams.get("orgid");
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		qFilters.add(new QFilter("org", "=", Long.parseLong((String) orgid)));
		qFilters.add(new QFilter("skssqq", "=", skssqq));
		qFilters.add(new QFilter("skssqz", "=", skssqz));
		return qFilters;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		String columnKey = evt.getFieldName();
		String itemtype = (String) getModel().getValue(ITEMTYPE, rowIndex);

		// jszbje has no mapping, so its entrytype is null.
		String entryType = itemTypes.get(columnKey);

		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		customParams.put("rowIndex", rowIndex);
		customParams.put(ROWTYPE, itemtype);
		customParams.put(ENTRYTYPE, entryType);
		customParams.put(ITEMNUMBER, projects.get(itemtype));
		customParams.put("entryname", TCCIT_SPEC_DKSSZBJ_DETAIL);
		// Only row 9's jtbl cell adds righttype "1".
		if (QT.equals(itemtype) && columnKey.equals(JTBL)) {
			customParams.put("righttype", "1");
		}
		// For the four no-rule columns, originalamount is the sum of matching adjustment amounts,
		// or the grid value when no adjustment exists, rounded to two places.
		if (NORULELIST.contains(entryType)) {
			BigDecimal originalamount = BigDecimal.ZERO;
			switch (entryType) {
			case JTBL_NORULE:
			case DKSSZBJYE_NORULE:
			case DKSSZBJ_NORULE:
			case NSTZJE_NORULE:
				List<QFilter> qFilters = getTzQFilters(customParams);
				DynamicObjectCollection results = QueryServiceHelper.query(TCCIT_ADJUST_DETAIL, "id,amount",
						qFilters.toArray(new QFilter[qFilters.size()]));
				if (results.size() == 0) {
					originalamount = (BigDecimal) getModel().getValue(columnKey, rowIndex);
					break;
				}
				originalamount = results.stream().map(item -> item.getBigDecimal("amount"))
						.collect(Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
				break;
			default:
				break;
			}
			customParams.put("originalamount", originalamount.setScale(2, RoundingMode.HALF_UP));
		}
		customParams.put("closecallback", "closecallback");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		// The action id chosen here is what closedCallBack checks before refreshing the view.
		CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_DKSSZBJ_SUM);
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if (TCCIT_DKSSZBJ_SUM.equals(closedCallBackEvent.getActionId())) {
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Builds a cell key, for example getKey("4", "jszbje") gives "4&jszbje".
	 */
	private static String getKey(String rowType, String columnType) {
		return rowType + STRING1 + columnType;
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calc(customParams);
	}

	/**
	 * Rebuilds and saves every cell for the period in two passes: source-driven cells first, then
	 * formula cells.
	 */
	private void calc(Map<String, Object> customParams) {
		dataMap.clear();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// The delete comes first, so any early return below leaves the period with no summary
		// records.
		clearCurrentPeriod(orgid, skssqq, skssqz);

		Object policy = customParams.get("policy");
		// A policy object whose dksszbjtz flag is false stops the calculation after the delete.
		if (policy != null && ((DynamicObject) policy).getBoolean("dksszbjtz") == false) {
			return;
		}
		List<QFilter> qFilters = getQFilters(customParams);
		DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_SPEC_DKSSZBJ_DETAIL,
				"amount,fetchamount,entrytype,itemnumber", qFilters.toArray(new QFilter[qFilters.size()]));
		// Groups detail rows by itemnumber and entrytype joined without a separator, the same key
		// getRuleAmount builds, for example "80102010101" followed by "bnmdkzcye".
		Map<String, List<DynamicObject>> ruleDetails = query.stream().collect(Collectors
				.groupingBy(item -> item.getString("itemnumber") + item.getString("entrytype")));

		String lastSbbid = getLastSbbid(orgid, skssqq, skssqz);
		Map<String, DynamicObject> lastSbbdataMap = new HashMap<>(16);
		if (!Objects.equals(lastSbbid, "0")) {
			QFilter and = new QFilter("sbbid", "=", lastSbbid);
			DynamicObjectCollection lastSbb = QueryServiceHelper.query("tccit_qysds_a105120_dk", " * ", and.toArray());
			// Keeps the first record for each ewblxh; ewblxh is matched against row codes in
			// getLastPeriodAmount.
			Map<String, Optional<DynamicObject>> optionalMap = lastSbb.stream()
					.collect(Collectors.groupingBy(item -> item.getString("ewblxh"),
							Collectors.reducing((first, second) -> first)));
			optionalMap.entrySet().forEach(entry -> {
				if (entry.getValue().isPresent()) {
					lastSbbdataMap.put(entry.getKey(), entry.getValue().get());
				}
			});
		}
		Map<String, BigDecimal> policyTateMap = getPolicyRateMap((String) customParams.get("orgid"),
				(String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
		Map<String, BigDecimal> result = new HashMap<>(128);
		// First pass: every cell not in tableCalcCells, which also fills dataMap for the formula
		// pass.
		for (String row : rows) {
			for (String column : columns) {
				String key = getKey(row, column);
				if (tableCalcCells.contains(key)) {
					continue;
				}
				result.put(key, calcAmount(row, column, ruleDetails, policyTateMap, lastSbbdataMap, customParams));
			}
		}
		// 先计算所有规则的,再计算公式的
		tableCalcCells.forEach(cell -> {
			String[] split = cell.split(STRING1);
			String row = split[0];
			String column = split[1];
			result.put(cell, getTableAmount(row, column));
		});
		// Both passes together write all 110 keys, so every summary field receives a value.
		saveCurrentPeriod(result, orgid, skssqq, skssqz);
	}

	/**
	 * Picks a cell's source by precedence: forced zero, policy rate for jtbl, rule amount,
	 * formula, last-period amount, else zero; the result then gets adjustments and is cached in
	 * dataMap.
	 */
	private BigDecimal calcAmount(String rowType, String columnType,
			Map<String, List<DynamicObject>> detailsMap, Map<String, BigDecimal> policyTateMap,
			Map<String, DynamicObject> lastSbbdataMap, Map<String, Object> customParams) {
		BigDecimal amount = BigDecimal.ZERO;
		String key = getKey(rowType, columnType);
		// Forced-zero cells return before calAdjust, so adjustments never apply to them.
		if (noDecimalCells.contains(key)) {
			return amount;
		}
		if (JTBL.equals(columnType)) {
			amount = getPolicyRate(rowType, columnType, policyTateMap);
		} else if (StringUtil.isNotEmpty(projects.get(rowType) )&& StringUtil.isNotEmpty(ruleEntryTypes.get(columnType))) {
			amount = getRuleAmount(projects.get(rowType), ruleEntryTypes.get(columnType), detailsMap);
		} else if (tableCalcCells.contains(key)) {
			amount = getTableAmount(rowType, columnType);
		} else if (lastPeriodCalcCells.contains(key)) {
			amount = getLastPeriodAmount(rowType, columnType, lastSbbdataMap);
		}
		// Adjustments apply to every source, including policy rates and last-period amounts,
		// unless the cell is unlinked.
		amount = calAdjust(rowType, columnType, amount, customParams);
		dataMap.put(key, amount);
		return amount;
	}

	/**
	 * Adds the adjustamount of every adjustment record matching org, exact period, row project and
	 * column entrytype; unlinked cells return unchanged.
	 */
	private BigDecimal calAdjust(String rowType, String columnType, BigDecimal amount,
			Map<String, Object> customParams) {
		String key = getKey(rowType, columnType);
		if (noLinkCells.contains(key)) {
			return amount;
		}
		String itemnumber = projects.get(rowType);
		Object orgid = customParams.get("orgid");
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		QFilter itemnumberFilter = new QFilter(ITEMNUMBER, "=", itemnumber)
				.or(new QFilter(ITEMNUMBER, "=", itemnumber + "_"));
		QFilter entrytypeFilter = new QFilter(ENTRYTYPE, "=", itemTypes.get(columnType));
		// Runs one query per adjustable cell, so each calc issues many queries.
		DynamicObjectCollection results = QueryServiceHelper.query(TCCIT_ADJUST_DETAIL, ADJUSTAMOUNT,
				new QFilter[] { orgFilter, startFilter, endFilter, itemnumberFilter, entrytypeFilter });
		// A base amount of 1000.00 with adjustments 200 and -50 gives 1150.00; with no matches the
		// base amount is returned.
		return results.stream().map(item -> item.getBigDecimal(ADJUSTAMOUNT)).reduce(amount,
				BigDecimal::add);
	}

	/**
	 * Sums the detail amounts for the project and entry type and rounds half-up to two places; a
	 * missing group gives 0.00.
	 */
	private BigDecimal getRuleAmount(String itemnumber, String ruleProjectType,
			Map<String, List<DynamicObject>> detailsMap) {
		List<DynamicObject> orDefault = detailsMap.getOrDefault(itemnumber + ruleProjectType, new ArrayList<>(0));
		BigDecimal amount = orDefault.stream().map(detail -> detail.getBigDecimal("amount")).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		return amount.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Takes the prior filing's record whose ewblxh equals the row code and returns its dksszbjye
	 * plus dksszbj, for example 300 + 50 = 350.00; with no such record the result is zero.
	 */
	private BigDecimal getLastPeriodAmount(String rowType, String columnType,
			Map<String, DynamicObject> lastSbbMap) {
		BigDecimal zero = BigDecimal.ZERO;
		DynamicObject lastDetail = lastSbbMap.get(rowType);
		if (lastDetail != null) {
			zero = lastDetail.getBigDecimal(DKSSZBJYE).add(lastDetail.getBigDecimal(DKSSZBJ))
					.setScale(2, RoundingMode.HALF_UP);
		}
		return zero;
	}

	/**
	 * Rows 2 and 8 share the DKSSZBJ rate, rows 4 to 7 each have their own code, and any other row
	 * or missing code gives zero.
	 */
	private BigDecimal getPolicyRate(String rowType, String columnType, Map<String, BigDecimal> policyTateMap) {
		BigDecimal zero = BigDecimal.ZERO;
		switch (rowType) {
		case DKSSBBJ:
			zero = policyTateMap.getOrDefault("DKSSZBJ", BigDecimal.ZERO);
			break;
		case GZLDK:
			zero = policyTateMap.getOrDefault("SNZXQY-GZL", BigDecimal.ZERO);
			break;
		case CJLDK:
			zero = policyTateMap.getOrDefault("SNZXQY-CJL", BigDecimal.ZERO);
			break;
		case KYLDK:
			zero = policyTateMap.getOrDefault("SNZXQY-KYL", BigDecimal.ZERO);
			break;
		case SSLDK:
			zero = policyTateMap.getOrDefault("SNZXQY-SSL", BigDecimal.ZERO);
			break;
		case XGDKGS:
			zero = policyTateMap.getOrDefault("DKSSZBJ", BigDecimal.ZERO);
			break;
		default:
			break;
		}
		return zero;
	}

	/**
	 * Evaluates formula cells from dataMap, treating missing cells as zero; branches are checked
	 * in order, so row 3 always takes the first branch whatever the column.
	 */
	private BigDecimal getTableAmount(String rowType, String columnType) {
		BigDecimal zero = BigDecimal.ZERO;
		ArrayList<String> row1Columns = Lists.newArrayList(SNMDKYE, BNMDKYE, SNMDKZCYE, BNMDKZCYE, JSZBJE);
		ArrayList<String> subRows = Lists.newArrayList(DKSSBBJ, GZLDK, CJLDK, KYLDK, SSLDK, XGDKGS, QT);
		ArrayList<String> summaryRows = Lists.newArrayList(JRQY, XGDKGS, QT);
		// Row 3 is the sum of rows 4 to 7 in the same column.
		if (SNDKSSZBJ.equals(rowType)) {
			BigDecimal value4 = dataMap.getOrDefault(getKey(GZLDK, columnType), BigDecimal.ZERO);
			BigDecimal value5 = dataMap.getOrDefault(getKey(CJLDK, columnType), BigDecimal.ZERO);
			BigDecimal value6 = dataMap.getOrDefault(getKey(KYLDK, columnType), BigDecimal.ZERO);
			BigDecimal value7 = dataMap.getOrDefault(getKey(SSLDK, columnType), BigDecimal.ZERO);
			zero = value4.add(value5).add(value6).add(value7);
			
		} else if (JSZBJE.equals(columnType) && subRows.contains(rowType)) {
			BigDecimal value6 = dataMap.getOrDefault(getKey(rowType, BNMDKZCYE), BigDecimal.ZERO);
			BigDecimal value7 = dataMap.getOrDefault(getKey(rowType, JTBL), BigDecimal.ZERO);
			zero = value6.multiply(value7).setScale(2, RoundingMode.HALF_UP);
			
		} else if (JRQY.equals(rowType) && row1Columns.contains(columnType)) {
			BigDecimal value2 = dataMap.getOrDefault(getKey(DKSSBBJ, columnType), BigDecimal.ZERO);
			BigDecimal value3 = dataMap.getOrDefault(getKey(SNDKSSZBJ, columnType), BigDecimal.ZERO);
			zero = value2.add(value3);
			
		} else if (DKSSZBJ.equals(columnType) && summaryRows.contains(rowType)) {
			BigDecimal value4 = dataMap.getOrDefault(getKey(rowType, BNMSSZBJYE), BigDecimal.ZERO);
			BigDecimal value8 = dataMap.getOrDefault(getKey(rowType, JSZBJE), BigDecimal.ZERO);
			BigDecimal value9 = dataMap.getOrDefault(getKey(rowType, DKSSZBJYE), BigDecimal.ZERO);
			zero = value4.compareTo(value8) < 0 ? value4.subtract(value9)
					: value8.subtract(value9);

		} else if (NSTZJE.equals(columnType) && summaryRows.contains(rowType)) {
			BigDecimal value4 = dataMap.getOrDefault(getKey(rowType, BNMSSZBJYE), BigDecimal.ZERO);
			BigDecimal value3 = dataMap.getOrDefault(getKey(rowType, SNMSSZBJYE), BigDecimal.ZERO);
			BigDecimal value10 = dataMap.getOrDefault(getKey(rowType, DKSSZBJ), BigDecimal.ZERO);
			zero = value4.subtract(value3).subtract(value10);

		} else if (HJ.equals(rowType) && !JTBL.equals(columnType)) {
			BigDecimal value1 = dataMap.getOrDefault(getKey(JRQY, columnType), BigDecimal.ZERO);
			BigDecimal value8 = dataMap.getOrDefault(getKey(XGDKGS, columnType), BigDecimal.ZERO);
			BigDecimal value9 = dataMap.getOrDefault(getKey(QT, columnType), BigDecimal.ZERO);
			zero = value1.add(value8).add(value9);
		}
		// Writing back lets later formulas in the same calc read this cell.
		dataMap.put(getKey(rowType, columnType), zero);
		return zero;
	}

	/**
	 * Deletes every summary record for the org with exactly this start and end date.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete(TCCIT_DKSSZBJ_SUM, new QFilter[] { orgFilter, dateFilter });
	}

	/**
	 * Creates one summary record per row with all eleven columns, org, period and itemno 1 to 10
	 * from the rows order, and saves them together.
	 */
	private void saveCurrentPeriod(Map<String, BigDecimal> result, Long orgid, Date skssqq, Date skssqz) {
		DynamicObjectCollection sum = new DynamicObjectCollection();
		int itemNo = 0;
		for (String row : rows) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_DKSSZBJ_SUM);
			for (String column : columns) {
				dynamicObject.set(column, result.get(getKey(row, column)));
			}
			dynamicObject.set(ITEMTYPE, row);
			dynamicObject.set("orgid", orgid);
			dynamicObject.set("skssqq", skssqq);
			dynamicObject.set("skssqz", skssqz);
			itemNo++;
			dynamicObject.set(ITEM_NO, itemNo);
			sum.add(dynamicObject);
		}
		SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
	}

	/**
	 * Engine hook that removes the stored summary for the model's org and period.
	 */
	@Override
	public void deleteData(EngineModel model) {
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(orgid, skssqq, skssqz);
	}

	/**
	 * Declares every column except nstzje as a linked amount cell, whatever entryName is passed.
	 */
	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet(SNMDKYE, BNMDKYE, SNMSSZBJYE, BNMSSZBJYE, SNMDKZCYE, BNMDKZCYE, JTBL, JSZBJE,
				DKSSZBJYE, DKSSZBJ);
	}

	/**
	 * Adds the detail entity, column entrytype, column key and row itemnumber to the view's custom
	 * params and returns that map; rows "3" and "10" get a null itemnumber.
	 */
	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String itemtype = row.getString(ITEMTYPE);
		customParams.put("entryname", TCCIT_SPEC_DKSSZBJ_DETAIL);
		customParams.put(ENTRYTYPE, itemTypes.get(column));
		customParams.put("columnType", column);
		customParams.put(ITEMNUMBER, projects.get(itemtype));
		return customParams;
	}
}
