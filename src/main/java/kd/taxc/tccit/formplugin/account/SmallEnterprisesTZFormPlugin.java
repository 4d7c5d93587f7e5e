/*
 * Computes and shows a three-row small-enterprise adjustment sheet. For each row (headcount, total
 * amount and a yearly taxable amount) it gives quarter values, a yearly average and a threshold
 * check. calc fills the shared dataMap cell by cell and derives a boolean smalltype and a
 * deduction amount. It then deletes and re-saves one tccit_small_summary record for the org and
 * period, which initData reads back and transposes into the grid. Quarter values come from manual
 * adjustments in tccit_adjust_detail when any exist, otherwise from half the sum of two quarterly
 * return lines. Clicking a quarter cell opens a modal adjustment dialog, and closing it triggers
 * calc and a grid refresh.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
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
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;
import kd.taxc.tccit.common.enums.XwqyyhDgMsgEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.LocalDateUtils;

/**
 * @Description 小微企业优惠调整
 */
public class SmallEnterprisesTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Grid row codes: row 1 holds headcount from cyrs, row 2 the zcze amount and row 3 the value
     * read by getYnssde. itemTypes fixes the order in which rows are built and computed.
     */
    public static final String ROW1 = "1";
    public static final String ROW2 = "2";
    public static final String ROW3 = "3";
    public static final List<String> itemTypes = Lists.newArrayList(ROW1, ROW2, ROW3);
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    /**
     * Column keys serve both as grid field names and as the itemtype of each saved summary entry
     * row, so one summary entry holds one column's values for all three rows.
     */
    public static final String QUARTER_1 = "quarter1";
    public static final String QUARTER_2 = "quarter2";
    public static final String QUARTER_3 = "quarter3";
    public static final String QUARTER_4 = "quarter4";
    public static final String YEAR_AVG = "yearavg";
    public static final String MATCH = "match";
    /**
     * A hash set, so getSum visits quarters in no set order, which does not change a sum.
     */
    public static final Set<String> QUARTERS = Sets.newHashSet(QUARTER_1, QUARTER_2, QUARTER_3, QUARTER_4);
    private static final String TCCIT_QYSDS_JDTBXX = "tccit_qysds_jdtbxx";
    private static final String SBBID = "sbbid";
    private static final String EWBLXH = "ewblxh";
    /**
     * Inclusive upper bounds that the year averages of rows 1, 2 and 3 are compared with in the
     * match column.
     */
    private static final BigDecimal LEVEL_1 = new BigDecimal("300");
    private static final BigDecimal LEVEL_2 = new BigDecimal("5000");
    private static final BigDecimal LEVEL_3 = new BigDecimal("3000000");
    private static final String ENTRYENTITY = "entryentity";
    private static final String TCCIT_SMALL_LIST = "tccit_small_list";
    /**
     * Joined to a row code or column key to form the itemnumber and entrytype of adjustment detail
     * rows, e.g. xwqyyhdg_2 and xwqyyhdg_quarter3.
     */
    private static final String ITEMNUMBER_PREFIX = "xwqyyhdg_";
    /**
     * Shared by all instances: maps each quarter column to the two ewblxh line numbers whose
     * values are summed for it; every constructor call writes the same four entries again.
     */
    private static Map<String, List<String>> filterMap = new HashMap();

    public SmallEnterprisesTZFormPlugin() {
        filterMap.put(QUARTER_1, Lists.newArrayList("1", "2"));
        filterMap.put(QUARTER_2, Lists.newArrayList("3", "4"));
        filterMap.put(QUARTER_3, Lists.newArrayList("5", "6"));
        filterMap.put(QUARTER_4, Lists.newArrayList("7", "8"));
    }

    /**
     * Cache keyed by getKey(row, column), holding a BigDecimal for quarter and yearavg cells and a
     * Boolean for match cells. It is cleared at the start of calc and read after its loop by
     * getSmallType and getSmallDeductAmount.
     */
    private Map<String, Object> dataMap = new HashMap<>();

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String TCCIT_ADJUST_DETAIL = "tccit_adjust_detail";

    @Override
    public void registerListener(EventObject e) {
        // Registering on the entry grid routes cell hyperlink clicks to hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The summary is recalculated and saved only when canReCalc allows; either way the grid is
        // then filled from whatever summary is stored, appending three new rows.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData(true);
    }

    /**
     * Fills the grid from the stored summary for the org and period in the custom params. With
     * isnew it appends three rows; otherwise it overwrites rows 0 to 2, which must already exist.
     * When no summary is stored, it returns without touching the grid.
     */
    private void initData(boolean isnew) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // orgid, skssqq and skssqz are read as strings from the custom params, and orgid must
        // parse as a long.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "smalltype,smalldeductamount,entryentity.itemtype as itemtype,entryentity.people as people,entryentity.totalamount as totalamount,entryentity.taxyearamount as taxyearamount";
        // Entry fields are selected by dotted path, so each result row is one summary entry with
        // the header fields smalltype and smalldeductamount repeated on it.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_small_summary", selectFields, new QFilter[]{orgFilter, dateFilter});
        if (CollectionUtils.isEmpty(query))
            return;

        // Transposes the stored layout: an entry with itemtype quarter2 yields keys 1&quarter2
        // (people), 2&quarter2 (totalamount) and 3&quarter2 (taxyearamount).
        Map<String, BigDecimal> toMap = new HashMap<>();
        for (DynamicObject object : query) {
            toMap.put(getKey(ROW1, object.getString(ITEM_TYPE)), object.getBigDecimal("people"));
            toMap.put(getKey(ROW2, object.getString(ITEM_TYPE)), object.getBigDecimal("totalamount"));
            toMap.put(getKey(ROW3, object.getString(ITEM_TYPE)), object.getBigDecimal("taxyearamount"));
        }

        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        int rowIndex = 0;
        for (String itemType : itemTypes) {
            DynamicObject row = isnew ? entryEntity.addNew() : entryEntity.get(rowIndex);
            row.set(ITEM_NO, rowIndex + 1);
            row.set(ITEM_TYPE, itemType);
            row.set(QUARTER_1, getFormatData(itemType, QUARTER_1, toMap.get(getKey(itemType, QUARTER_1))));
            row.set(QUARTER_2, getFormatData(itemType, QUARTER_2, toMap.get(getKey(itemType, QUARTER_2))));
            row.set(QUARTER_3, getFormatData(itemType, QUARTER_3, toMap.get(getKey(itemType, QUARTER_3))));
            row.set(QUARTER_4, getFormatData(itemType, QUARTER_4, toMap.get(getKey(itemType, QUARTER_4))));
            row.set(YEAR_AVG, getFormatData(itemType, YEAR_AVG, toMap.get(getKey(itemType, YEAR_AVG))));
            row.set(MATCH, getFormatData(itemType, MATCH, toMap.get(getKey(itemType, MATCH))));
            rowIndex++;
        }
        // The header values repeat on every result row, so the first row supplies them.
        getModel().setValue("smalltype", query.get(0).getString("smalltype"));
        getModel().setValue("smalldeductamount", query.get(0).getBigDecimal("smalldeductamount"));
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Turns a stored cell into display text, and the branch order matters. Row 1 is checked first,
     * so all its cells, match included, are rounded to whole numbers, e.g. 150.5 becomes 151. Row
     * 3 quarter cells always show a non-link asterisk whatever the value, and other match cells
     * show intValue. Everything else is rounded HALF_UP to two decimals; a null gives an empty
     * string.
     */
    private String getFormatData(String rowType, String columnType, BigDecimal data) {
        if (data == null) {
            return "";
        }
        if (ROW1.equals(rowType)) {
            String text = data.setScale(0, RoundingMode.HALF_UP).toString();
            return DataFormat.formatMicrometer(text);
        } else if (ROW3.equals(rowType) && QUARTERS.contains(columnType)) {
            return "<nolink>*";
        } else if (MATCH.equals(columnType)) {
            return String.valueOf(data.intValue());
        }
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    /**
     * Computes all eighteen cells into result and dataMap, then replaces the stored summary.
     * Within each row the four quarters come before yearavg, which sums them from dataMap, and
     * yearavg comes before match, which reads it.
     */
    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        Map<String, Object> result = new HashMap<>(16);
        for (String itemType : itemTypes) {
            result.put(getKey(itemType, QUARTER_1), calcAmount(itemType, QUARTER_1, customParams));
            result.put(getKey(itemType, QUARTER_2), calcAmount(itemType, QUARTER_2, customParams));
            result.put(getKey(itemType, QUARTER_3), calcAmount(itemType, QUARTER_3, customParams));
            result.put(getKey(itemType, QUARTER_4), calcAmount(itemType, QUARTER_4, customParams));
            result.put(getKey(itemType, YEAR_AVG), calcAmount(itemType, YEAR_AVG, customParams));
            result.put(getKey(itemType, MATCH), calcAmount(itemType, MATCH, customParams));
        }
        // Deleting before saving keeps this path from leaving two summary records for the same org
        // and period.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        saveCurrentPeriod(customParams, result, orgid, skssqq, skssqz);
    }

    /**
     * Builds one summary header and six entry rows, one per column, each carrying the values of
     * rows 1, 2 and 3 for that column. It must run after the calc loop, because getSmallType and
     * getSmallDeductAmount read dataMap.
     */
    private void saveCurrentPeriod(Map<String, Object> customParams, Map<String, Object> result, Long orgid, Date skssqq, Date skssqz) {
        DynamicObjectCollection sum = new DynamicObjectCollection();

        ArrayList<String> columns = Lists.newArrayList(QUARTER_1, QUARTER_2, QUARTER_3, QUARTER_4, YEAR_AVG, MATCH);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_small_summary");
        Boolean smallType = getSmallType(customParams, dataMap);
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        // Stored as the text true or false, which initData copies back into the model unchanged.
        dynamicObject.set("smalltype", String.valueOf(smallType));
        dynamicObject.set("smalldeductamount", getSmallDeductAmount(smallType, dataMap));
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        for (String column : columns) {
            DynamicObject entity = entryEntity.addNew();
            entity.set("people", result.get(getKey(ROW1, column)));
            entity.set("totalamount", result.get(getKey(ROW2, column)));
            entity.set("taxyearamount", result.get(getKey(ROW3, column)));
            entity.set(ITEM_TYPE, column);
        }
        sum.add(dynamicObject);
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Works from the row 3 year value V. When smallType is true, calc is 5% of V up to 1,000,000,
     * and above that 50,000 plus 10% of the excess. When false, calc equals 25% of V, so the
     * result is zero. The result is 25% of V minus calc. Example, V = 2,000,000 and small: calc =
     * 0.1 × 1,000,000 + 50,000 = 150,000, and 500,000 − 150,000 = 350,000. With V = 800,000:
     * 200,000 − 40,000 = 160,000.
     */
    private BigDecimal getSmallDeductAmount(Boolean smallType, Map<String, Object> dataMap) {
        BigDecimal decimal = (BigDecimal) dataMap.get(getKey(ROW3, YEAR_AVG));
        BigDecimal million = new BigDecimal("1000000");
        BigDecimal tenThousand5 = new BigDecimal("0.05");
        BigDecimal thousand1 = new BigDecimal("0.1");
        BigDecimal quarter = new BigDecimal("0.25");
        BigDecimal calc;
        if (smallType) {
            if (decimal.compareTo(million) <= 0) {
                calc = decimal.multiply(tenThousand5);
            } else {
                calc = thousand1.multiply(decimal.subtract(million)).add(million.multiply(tenThousand5));
            }
        } else {
            calc = decimal.multiply(quarter);
        }
        return decimal.multiply(quarter).subtract(calc);
    }

    private Boolean getSmallType(Map<String, Object> customParams, Map<String, Object> dataMap) {
        // The three match flags are unboxed below, so calc must have stored them before this runs.
        Boolean row1Match = (Boolean) dataMap.get(getKey(ROW1, MATCH));
        Boolean row2Match = (Boolean) dataMap.get(getKey(ROW2, MATCH));
        Boolean row3Match = (Boolean) dataMap.get(getKey(ROW3, MATCH));
        // True only when the policy confirmation is not marked illegal and every row passed its
        // threshold.
        return !getIllegal(customParams) && row1Match && row2Match && row3Match;
    }

    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        // Only summary records having an entry with one of the six column keys are deleted, scoped
        // to the org and exact period.
        QFilter itemtypeFilter = new QFilter("entryentity.itemtype", "in",
                Lists.newArrayList(QUARTER_1, QUARTER_2, QUARTER_3, QUARTER_4, YEAR_AVG, "match"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_small_summary", new QFilter[] {itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * Computes one cell and stores it in dataMap under the same key. Rows 1 and 2 follow one
     * pattern: a quarter is the adjustment total when adjustment rows exist, otherwise half the
     * quarter's summed return field. Yearavg is the quarter sum divided by four, and match checks
     * yearavg against the row's level. Row 3 has only yearavg and match; any other combination,
     * such as a row 3 quarter, stores and returns zero.
     */
    private Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        if (ROW1.equals(rowType)) {
            if (QUARTERS.contains(columnType)) {
                String itemnumber = ITEMNUMBER_PREFIX + rowType;
                DynamicObjectCollection results = getSDTZOriginalAmount(customParams, itemnumber, ITEMNUMBER_PREFIX + columnType);
                BigDecimal divide;
                // Manual adjustment rows for this row and quarter replace the return data
                // entirely, and their totalamount values are summed.
                if (results.size() > 0) {
                    divide = results.stream().map(
                            row -> row.getBigDecimal("totalamount")).collect(
                                                                             Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
                } else {
                    // The return read is the latest December or fourth-quarter return of the year;
                    // filterMap supplies this quarter's two lines.
                    QFilter sbbIdFilter = new QFilter(SBBID, QCP.equals, getCurrentYearSbbId(customParams));
                    QFilter itemFilter = new QFilter(EWBLXH, QCP.in, filterMap.get(columnType));
                    BigDecimal sum = querySum(TCCIT_QYSDS_JDTBXX, "sum(cyrs) as cyrs", new QFilter[]{sbbIdFilter, itemFilter}, "cyrs");
                    // Example: cyrs over quarter1's two lines sums to 301, half is 150.5, and
                    // HALF_UP to scale 0 gives 151.
                    divide = divide(sum, 2, 0);
                }
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            } else if (YEAR_AVG.equals(columnType)) {
                // Example: quarters 151, 150, 149 and 150 sum to 600, giving a year average of
                // 150, which match then compares with 300 and marks true.
                BigDecimal sum = getSum(rowType, QUARTERS);
                BigDecimal divide = divide(sum, 4, 0);
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            } else if (MATCH.equals(columnType)) {
                // A missing year average counts as zero, which passes the check.
                BigDecimal decimal = (BigDecimal) dataMap.getOrDefault(getKey(rowType, YEAR_AVG), BigDecimal.ZERO);
                Boolean match = compareAmount(decimal, LEVEL_1);
                dataMap.put(getKey(rowType, columnType), match);
                return match;
            }
        } else if (ROW2.equals(rowType)) {
            if (QUARTERS.contains(columnType)) {
                String itemnumber = ITEMNUMBER_PREFIX + rowType;
                DynamicObjectCollection results = getSDTZOriginalAmount(customParams, itemnumber, ITEMNUMBER_PREFIX + columnType);
                BigDecimal divide;
                if (results.size() > 0) {
                    divide = results.stream().map(
                            row -> row.getBigDecimal("totalamount")).collect(
                                                                             Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
                } else {
                    QFilter sbbIdFilter = new QFilter(SBBID, QCP.equals, getCurrentYearSbbId(customParams));
                    QFilter itemFilter = new QFilter(EWBLXH, QCP.in, filterMap.get(columnType));
                    BigDecimal sum = querySum(TCCIT_QYSDS_JDTBXX, "sum(zcze) as zcze", new QFilter[]{sbbIdFilter, itemFilter}, "zcze");
                    // Row 2 keeps two decimals where row 1 rounds to whole numbers.
                    divide = divide(sum, 2, 2);
                }
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            } else if (YEAR_AVG.equals(columnType)) {
                BigDecimal sum = getSum(rowType, QUARTERS);
                BigDecimal divide = divide(sum, 4, 2);
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            } else if (MATCH.equals(columnType)) {
                BigDecimal decimal = (BigDecimal) dataMap.getOrDefault(getKey(rowType, YEAR_AVG), BigDecimal.ZERO);
                Boolean match = compareAmount(decimal, LEVEL_2);
                dataMap.put(getKey(rowType, columnType), match);
                return match;
            }
        } else if (ROW3.equals(rowType)) {
            if (YEAR_AVG.equals(columnType)) {
                // Row 3 takes its year value directly from another summary rather than from
                // quarters.
                BigDecimal ynssde = getYnssde(customParams);
                dataMap.put(getKey(rowType, columnType), ynssde);
                return ynssde;
            } else if (MATCH.equals(columnType)) {
                BigDecimal decimal = (BigDecimal) dataMap.getOrDefault(getKey(rowType, YEAR_AVG), BigDecimal.ZERO);
                Boolean match = compareAmount(decimal, LEVEL_3);
                dataMap.put(getKey(rowType, columnType), match);
                return match;
            }
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * Reads zzqcurrent from the itemtype 0 row of tccit_dg_a100000_7_sum for the org and period,
     * taking the first row ordered by id, or zero when none exists.
     */
    private BigDecimal getYnssde(Map<String, Object> customParams) {
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgid.toString()));
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter itemtypeFilter = new QFilter("itemtype", QCP.equals, "0");
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum", "zzqcurrent", new QFilter[]{orgFilter, dateFilter, itemtypeFilter}, "id");
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("zzqcurrent");
    }

    /**
     * True when decimal is less than or equal to amount, so a value exactly at the level still
     * matches.
     */
    private Boolean compareAmount(BigDecimal decimal, BigDecimal amount) {
        Function<BigDecimal, Boolean> compare = value -> value.compareTo(amount) <= 0 ? Boolean.TRUE : Boolean.FALSE;
        return compare.apply(decimal);
    }

    /**
     * Divides exactly, then rounds HALF_UP to newScale. Only the divisors 2 and 4 are passed, and
     * their quotients always terminate, so the exact divide does not throw.
     */
    private BigDecimal divide(BigDecimal sum, int divisor, int newScale) {
        return sum.divide(new BigDecimal(divisor)).setScale(newScale, RoundingMode.HALF_UP);
    }

    /**
     * Example key: 2&yearavg.
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Writes entrytype, itemnumber, display texts and the calculation note from
        // XwqyyhDgMsgEnum into the form's custom params map and hands that same map to the dialog.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        String itemtype = (String) this.getModel().getValue("itemtype", rowIndex);
        String entrytype = ITEMNUMBER_PREFIX + evt.getFieldName();
        String itemnumber = ITEMNUMBER_PREFIX + itemtype;
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", itemnumber);
        customParams.put("entryname", "");
        customParams.put("righttype", "2");
        customParams.put("qsy", ResManager.loadKDString("当前申报年份的最后一期预缴申报表", "SmallEnterprisesTZFormPlugin_0", "taxc-tccit", new Object[0]));
        customParams.put("sjlx", ResManager.loadKDString("四舍五入取整数", "SmallEnterprisesTZFormPlugin_1", "taxc-tccit", new Object[0]));
        customParams.put("jslj", XwqyyhDgMsgEnum.getMsg("jslj", itemtype, fieldName));
        DynamicObjectCollection results = getSDTZOriginalAmount(customParams, itemnumber, entrytype);
        BigDecimal originalamount;
        // With no stored adjustments, the original amount falls back to the grid cell itself.
        if (results.size() == 0) {
            Object value = getModel().getValue(fieldName, rowIndex);
            String s = value == null ? "0" : String.valueOf(value);
            // Grid cells hold formatted text such as 1,234.50, so commas are removed before
            // parsing; an empty cell reads as 0.
            originalamount = new BigDecimal(s.replace(",", ""));
        } else {
            originalamount = results.stream().map(
                    row -> row.getBigDecimal("amount")).collect(Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
        }
        // The original amount is rounded to two decimals whichever source supplied it.
        customParams.put("originalamount", originalamount.setScale(2, RoundingMode.HALF_UP));
        customParams.put("closecallback", "closecallback");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);

        // The action id lets closedCallBack tell this dialog's return from others.
        CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_SMALL_LIST);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After the dialog closes, recomputes with the new adjustments, rewrites the three
        // existing grid rows in place, and marks edited cells as adjustment records.
        if (TCCIT_SMALL_LIST.equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            this.calc(customParams);
            initData(false);
            markEditCells(getEntryName(), NssbDraftTypeEnum.ADJUST_RECORD.getNumber());
        }
    }

    /**
     * Returns the adjustment detail rows matching org, period, itemnumber and entrytype;
     * calcAmount sums their totalamount and hyperLinkClick sums their amount.
     */
    private DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = getTzQFilters(customParams, itemnumber, entrytype);
        return QueryServiceHelper.query(TCCIT_ADJUST_DETAIL, "id,amount,totalamount",
                qFilters.toArray(new QFilter[qFilters.size()]));
    }

    private List<QFilter> getTzQFilters(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = new ArrayList<>(8);
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        qFilters.add(new QFilter("org", QCP.equals, Long.parseLong((String) orgid)));
        qFilters.add(new QFilter("skssqq", QCP.equals, skssqq));
        qFilters.add(new QFilter("skssqz", QCP.equals, skssqz));
        // The itemnumber also matches with a trailing underscore, so rows saved under either form
        // of the key are found.
        qFilters.add(new QFilter("itemnumber", QCP.equals, itemnumber).or(new QFilter("itemnumber", QCP.equals, itemnumber + "_")));
        qFilters.add(new QFilter("entrytype", QCP.equals, entrytype));
        return qFilters;
    }

    /**
     * Looks up the return of type qysdsjb for the year of skssqq: either the December monthly
     * period or the fourth-quarter period, in editing or declared status. It takes the most
     * recently modified row. It returns an empty string when there is none.
     */
    private String getCurrentYearSbbId(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        int yearOfDate = DateUtils.getYearOfDate(skssqq);
        Date lastYearBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 1));
        Date lastYearEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        // lastYearEnd and lastQuarterEnd are the same date, so the month and quarter filters
        // differ only in their start date.
        Date lastQuarterBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 10, 1));
        Date lastQuarterEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter monthFilter = new QFilter("skssqq",QCP.equals,lastYearBegin).and(new QFilter("skssqz",QCP.equals,lastYearEnd));
        QFilter quarterFilter = new QFilter("skssqq",QCP.equals,lastQuarterBegin).and(new QFilter("skssqz",QCP.equals,lastQuarterEnd));
        QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
        QFilter declareStatusFilter = new QFilter("declarestatus", QCP.in, Lists.newArrayList("editing", "declared"));
        DynamicObjectCollection temp =  QueryServiceHelper.query("tcvat_nsrxx"," * ",
                new QFilter[] {orgFilter, monthFilter.or(quarterFilter), typeFilter, declareStatusFilter});
        if (CollectionUtils.isEmpty(temp)){
            return "";
        }
        return temp.stream().sorted(Comparator.comparing((DynamicObject o) -> o.getDate("modifytime")).reversed())
                .findFirst().get().getString("id");
    }

    private BigDecimal querySum(String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters);
        // Returns the named column of the first result row, or zero when the query returns
        // nothing.
        BigDecimal result = (query == null || query.size() == 0) ? BigDecimal.ZERO : query.get(0).getBigDecimal(alias);
        return result;
    }

    private BigDecimal getSum(String rowType, Set<String> columns) {
        // Adds the cached cells of one row over the given columns; every key must already be in
        // dataMap.
        return columns.stream().map(
                                   column -> (BigDecimal) dataMap.get(getKey(rowType, column))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 获取政策确认中的不合法
     */
    private Boolean getIllegal(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The confirmation must match the period exactly on startdate and enddate; with no record
        // the result is false, so smallType can still be true.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        DynamicObjectCollection policyConfirm = QueryServiceHelper.query("tccit_policy_confirm", "illegal", new QFilter[] {orgFilter, dateFilter});
        if (CollectionUtils.isEmpty(policyConfirm)) {
            return Boolean.FALSE;
        }
        return policyConfirm.get(0).getBoolean("illegal");
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine entry point: recomputes and saves the summary without touching the grid.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Deletes the stored summary for the engine model's org and period, using the same filter
        // as calc.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the four quarter columns count as linked amount cells; the entryName argument is
        // not used.
        return Sets.newHashSet("quarter1", "quarter2", "quarter3", "quarter4");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Adds entrytype, columnType and itemnumber for the given row and column to the map
        // returned by getCustomParams, then returns that map.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        String entrytype = ITEMNUMBER_PREFIX + column;
        String itemnumber = ITEMNUMBER_PREFIX + itemtype;
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemnumber);
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Declares this node as dependent on the DkynssdeTZFormPlugin node, keyed by simple class
        // names; each call builds a new anonymous HashMap.
        return new HashMap<String, List<String>>() {
            {
                put(SmallEnterprisesTZFormPlugin.class.getSimpleName(), Collections.singletonList(DkynssdeTZFormPlugin.class.getSimpleName()));
            }
        };
    }
}
