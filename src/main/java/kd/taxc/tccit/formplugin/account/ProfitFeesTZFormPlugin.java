/*
 * Computes and saves the 26 period-expense rows of an org and period, and shows them in a grid
 * whose amount cells open the detail adjustment dialog. beforeBindData recomputes through calcFees
 * when canReCalc allows it, and then shows what is saved through initFees. calcSummery and
 * deleteData do the same recompute and clear when called. COLUMNS and COLUMN_ROWS drive it all:
 * calcFees fills and sums only the rows a column takes, initFees unlinks the rest, and
 * getItemNumber maps a clicked cell back to the item number calcFees read.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgWithFinanceService;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * @Description 利润表-期间费用部分插件
 *
 * Rows 1 to 25 are the fee items of the period expenses table, row 26 their total. Each of the
 * six columns (selling, administrative and financial expenses, each with the part paid abroad)
 * takes only some rows; the item numbers of a column are "2010" + column number + the position of
 * the row among that column's rows (the part paid abroad of research expenses, row 19, was added
 * last). A cell is the column's detail amount of its item plus its adjustments.
 */
public class ProfitFeesTZFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {

    /**
     * This entity holds the saved rows. RULE_DETAIL_ENTRY_NAME is passed to getCellAmount and to
     * the dialog as entryname.
     */
    public static final String SUMMARY_ENTRY_NAME = "tccit_profit_fees_summary";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profit_fees_detail";

    /**
     * Order matters: a column's index here is also its index in COLUMN_ROWS, and that index plus
     * one is the digit after "2010" in its item numbers.
     */
    private static final String[] COLUMNS = {"sellcost", "sellcostjw", "managecost", "managecostjw", "financecost", "financecostjw"};

    /**
     * There is one array per column, listing the row numbers it takes. A row's position in its
     * array, plus one, gives the last two digits of its item number, so reordering an array
     * changes item numbers. Row 19 stands last in both abroad columns.
     */
    private static final int[][] COLUMN_ROWS = {
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 25},
            {2, 3, 6, 11, 15, 16, 18, 25, 19},
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 25},
            {2, 3, 6, 11, 15, 16, 18, 25, 19},
            {6, 21, 22, 23, 25},
            {6, 21, 22, 25}};

    /**
     * calcFees fills the total row with each column's sum, and initFees shows it without a link.
     */
    private static final int TOTAL_ROW = 26;

    public static final List<String> itemTypes = new ArrayList<>(TOTAL_ROW);

    static {
        // Builds "1" to "26", which serve as item types and, parsed back, as row numbers; list
        // position i holds row i + 1.
        for (int row = 1; row <= TOTAL_ROW; row++) {
            itemTypes.add(String.valueOf(row));
        }
    }

    /**
     * Left empty because the rows are computed and loaded in beforeBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // canReCalc decides only whether to recompute; the saved rows are shown either way.
        if (canReCalc(customParams)) {
            calcFees(customParams);
        }
        initFees();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object itemno = getModel().getValue(ITEM_NO, evt.getRowIndex());
        // The row number and the clicked field give the item number. A field outside COLUMNS, or a
        // cell its column does not take, gives null and opens nothing.
        String itemnumber = getItemNumber(evt.getFieldName(), Integer.parseInt(String.valueOf(itemno)));
        if (itemnumber == null) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        putDetailParams(customParams, evt.getFieldName(), itemnumber);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        // There is no expression, because calcFees computes the rows directly.
        return null;
    }

    @Override
    public Set<String> getTitles() {
        // Marks row 26, the total row.
        return Sets.newHashSet(String.valueOf(TOTAL_ROW));
    }

    /**
     * Public institutions do not fill the period expenses table.
     */
    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // With no policy in the params, the org counts as not a public institution and is
        // computed.
        return policy == null || !OrgWithFinanceService.isSydw(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        return "general-fees";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calcFees(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the same 26 item types of the period that calcFees saves.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, itemTypes, SUMMARY_ENTRY_NAME);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(COLUMNS);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Returns null for a cell its column does not take. Otherwise the detail keys are put into
        // the form's custom params, and that map is returned.
        String itemnumber = getItemNumber(column, row.getInt(ITEM_NO));
        if (itemnumber == null) {
            return null;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        putDetailParams(customParams, column, itemnumber);
        return customParams;
    }

    /**
     * Recomputes and saves the 26 rows of the period; the old rows are deleted first.
     */
    private void calcFees(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Clearing comes before checkCalData, so a public institution's period is left with no
        // rows and initFees shows nothing.
        clearCurrentPeriod(orgid, skssqq, skssqz, itemTypes, SUMMARY_ENTRY_NAME);
        if (!checkCalData(customParams)) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(TOTAL_ROW);
        for (String itemType : itemTypes) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SUMMARY_ENTRY_NAME);
            row.set(ITEM_NO, Integer.parseInt(itemType));
            row.set(ITEM_TYPE, itemType);
            row.set("orgid", orgid);
            row.set("skssqq", skssqq);
            row.set("skssqz", skssqz);
            rows.add(row);
        }
        // Each column reads one detail amount per row it takes and adds it to its total. Rows the
        // column does not take are given no value by it.
        String entrytype = getEntrytype(customParams);
        for (int column = 0; column < COLUMNS.length; column++) {
            BigDecimal total = BigDecimal.ZERO;
            for (int index = 0; index < COLUMN_ROWS[column].length; index++) {
                int rowNo = COLUMN_ROWS[column][index];
                // Example: financecost is column index 4 and row 23 is its fourth entry, so the
                // item number read is "2010504".
                BigDecimal amount = getCellAmount(customParams, COLUMNS[column], entrytype, String.valueOf(rowNo),
                        itemNumber(column, index), null, RULE_DETAIL_ENTRY_NAME);
                // rows is ordered by row number, so row n is at index n - 1.
                rows.get(rowNo - 1).set(COLUMNS[column], amount);
                total = total.add(amount);
            }
            // Example: the financecost total is the sum of its rows 6, 21, 22, 23 and 25 only.
            rows.get(TOTAL_ROW - 1).set(COLUMNS[column], total);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Shows the saved rows of the period: a cell of an item links to its detail, the total row and
     * the cells a column does not take do not.
     */
    private void initFees() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong((String) customParams.get("orgid")));
        QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate((String) customParams.get("skssqq")))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate((String) customParams.get("skssqz"))));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        // Results are sorted by itemno so the grid rows follow row number.
        DynamicObjectCollection saved = QueryServiceHelper.query(SUMMARY_ENTRY_NAME, "itemno,itemtype," + String.join(",", COLUMNS),
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // When nothing is saved, the grid is left as it is.
        if (saved.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", saved.size());
        for (int i = 0; i < saved.size(); i++) {
            DynamicObject row = saved.get(i);
            int rowNo = row.getInt(ITEM_NO);
            model.setValue(ITEM_NO, rowNo, i);
            model.setValue(ITEM_TYPE, row.getString(ITEM_TYPE), i);
            for (String column : COLUMNS) {
                // Amounts are rounded half up to two places before formatting, so 1234.5 is
                // formatted from "1234.50".
                String text = DataFormat.formatMicrometer(row.getBigDecimal(column).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                // The total row keeps its value but gets no link. A cell its column does not take
                // shows only "*".
                if (rowNo == TOTAL_ROW) {
                    text = "<nolink>" + text;
                } else if (getItemNumber(column, rowNo) == null) {
                    text = "<nolink>*";
                }
                model.setValue(column, text, i);
            }
        }
        model.endInit();
        getView().updateView("entryentity");
    }

    private void putDetailParams(Map<String, Object> customParams, String column, String itemnumber) {
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemnumber);
    }

    /**
     * The item number of the cell, or null when the column does not take the row.
     */
    private static String getItemNumber(String column, int rowNo) {
        // An unknown column gives index -1 and so null.
        int columnIndex = Arrays.asList(COLUMNS).indexOf(column);
        if (columnIndex < 0) {
            return null;
        }
        for (int index = 0; index < COLUMN_ROWS[columnIndex].length; index++) {
            if (COLUMN_ROWS[columnIndex][index] == rowNo) {
                return itemNumber(columnIndex, index);
            }
        }
        return null;
    }

    private static String itemNumber(int columnIndex, int index) {
        // The number is "2010", then the column number 1 to 6, then the position padded to two
        // digits; the longest column has 22 rows, so two digits suffice. Example: row 19 is ninth
        // in managecostjw, column 4, giving "2010409".
        return String.format("2010%d%02d", columnIndex + 1, index + 1);
    }
}
