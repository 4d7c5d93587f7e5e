/*
 * Builds a salary adjustment table for one organisation and tax period. It has five row types
 * (zzje, sjje, sjjebeforetax, taxamount, nstzje) and six columns. When the form opens and
 * canReCalc allows it, calc pulls detail amounts per row and column through getCellAmount, derives
 * the tax, adjustment and total values, then replaces the stored tccit_salary_summary records for
 * that org and period. initData then reads those records back into the grid. Storage is
 * transposed: each saved record is one column, carrying the five row values as fields, and
 * hyperlinks on the first three rows open a modal detail dialog.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.taxc.tccit.common.utils.DataFormat;

public class SalaryTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Order matters: calcAmount derives taxamount from sjje and sjjebeforetax, and nstzje from
     * zzje and taxamount, reading values that earlier iterations put in dataMap, so derived types
     * must stay after their inputs. The list also fixes the grid's row order and row count.
     */
    public static final List<String> itemTypes = Lists.newArrayList("zzje", "sjje", "sjjebeforetax", "taxamount", "nstzje");
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String SALARY = "salary";
    public static final String STOCK = "stock";
    public static final String INSURANCE = "insurance";
    public static final String COMM_RESERVE = "commreserve";
    public static final String SUM_AMOUNT = "sumamount";
    public static final String SALARY_STOCK = "salarystock";
    /**
     * Scratch values for one calc run, keyed by getKey(row, column); calcAmount and sumAmount
     * write and read it, and calc clears it first so numbers from a previous run are not reused.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();
    /**
     * Maps the four detail columns to the item number passed to getCellAmount and to the detail
     * dialog; salarystock and sumamount have no entry, so lookups for them give null.
     */
    private static Map<String, String> projects = new HashMap<>();

    static {
        projects.put(SALARY, "3010101");
        projects.put(INSURANCE, "3010102");
        projects.put(COMM_RESERVE, "3010103");
        projects.put(STOCK, "3010110");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes hyperlink clicks from this grid to hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When recalculation is allowed, fresh summary records are saved before initData reads
        // them; otherwise the grid shows what was stored earlier.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Same item types and org/period filter as clearCurrentPeriod, so the records read are the
        // ones calc saved for this period.
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, Lists.newArrayList(SALARY_STOCK, SALARY, STOCK, INSURANCE, COMM_RESERVE, SUM_AMOUNT));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "itemtype,zzje,sjje,sjjebeforetax,taxamount,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_salary_summary",
                selectFields,
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter},
                "itemno");
        // With no stored records the grid is left as the form created it.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        // Transposes each column record back into row&column keys, e.g. the sjje field of the
        // salary record becomes key sjje&salary.
        Map<String, BigDecimal> toMap = new HashMap<>();
        for (DynamicObject object : query) {
            toMap.put(getKey("zzje", object.getString(ITEM_TYPE)), object.getBigDecimal("zzje"));
            toMap.put(getKey("sjje", object.getString(ITEM_TYPE)), object.getBigDecimal("sjje"));
            toMap.put(getKey("sjjebeforetax", object.getString(ITEM_TYPE)), object.getBigDecimal("sjjebeforetax"));
            toMap.put(getKey("taxamount", object.getString(ITEM_TYPE)), object.getBigDecimal("taxamount"));
            toMap.put(getKey("nstzje", object.getString(ITEM_TYPE)), object.getBigDecimal("nstzje"));
        }

        IDataModel model = this.getModel();
        // The entry is emptied and one row per item type is created inside beginInit/endInit, then
        // values are set by row index.
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", itemTypes.size());
        int rowIndex = 0;
        for (String itemType : itemTypes) {
            // Item numbers are 1-based while row indexes are 0-based.
            model.setValue(ITEM_NO, rowIndex + 1, rowIndex);
            model.setValue(ITEM_TYPE, itemType, rowIndex);
            model.setValue(SALARY_STOCK, formatData(toMap.get(getKey(itemType, SALARY_STOCK)), itemType, SALARY_STOCK), rowIndex);
            model.setValue(SALARY, formatData(toMap.get(getKey(itemType, SALARY)), itemType, SALARY), rowIndex);
            model.setValue(STOCK, formatData(toMap.get(getKey(itemType, STOCK)), itemType, STOCK), rowIndex);
            model.setValue(INSURANCE, formatData(toMap.get(getKey(itemType, INSURANCE)), itemType, INSURANCE), rowIndex);
            model.setValue(COMM_RESERVE, formatData(toMap.get(getKey(itemType, COMM_RESERVE)), itemType, COMM_RESERVE), rowIndex);
            // The total column gets the raw number, without the two-decimal text formatting the
            // other columns receive.
            model.setValue(SUM_AMOUNT, toMap.get(getKey(itemType, SUM_AMOUNT)), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Rounds to two decimals half-up (1234.565 becomes 1234.57) and passes the text through
     * DataFormat.formatMicrometer. For the taxamount and nstzje rows, in every column except
     * salarystock, the text is prefixed with <nolink>, in line with hyperLinkClick ignoring rows
     * past index 2.
     */
    private String formatData(BigDecimal data, String rowtype, String columnType) {
        StringBuilder link = new StringBuilder("<nolink>");
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if (!SALARY_STOCK.equals(columnType) && ("taxamount".equals(rowtype) || "nstzje".equals(rowtype)))
            return link.append(DataFormat.formatMicrometer(text)).toString();
        else
            return DataFormat.formatMicrometer(text);
    }

    /**
     * Fills result for every item type and column in itemTypes order, then deletes and re-saves
     * the period's summary. Because the delete comes first, each org and period keeps a single set
     * of six records. salarystock is salary plus stock, and sumamount comes from sumAmount.
     */
    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Map<String, BigDecimal> result = new HashMap<>(16);
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        for (String itemType : itemTypes) {
            BigDecimal salary = calcAmount(itemType, SALARY, customParams);
            BigDecimal stock = calcAmount(itemType, STOCK, customParams);
            result.put(getKey(itemType, SALARY_STOCK), salary.add(stock));
            result.put(getKey(itemType, SALARY), salary);
            result.put(getKey(itemType, STOCK), stock);
            result.put(getKey(itemType, INSURANCE), calcAmount(itemType, INSURANCE, customParams));
            result.put(getKey(itemType, COMM_RESERVE), calcAmount(itemType, COMM_RESERVE, customParams));
            result.put(getKey(itemType, SUM_AMOUNT), sumAmount(itemType));
        }
        clearCurrentPeriod(orgid, skssqq, skssqz);
        saveCurrentPeriod(result, orgid, skssqq, skssqz);
    }

    private void saveCurrentPeriod(Map<String, BigDecimal> result, Long orgid, Date skssqq, Date skssqz) {
        // One record per column, numbered 1 to 6 in this order; each carries that column's five
        // row values, which initData transposes back into grid rows.
        ArrayList<String> columns = Lists.newArrayList(SALARY_STOCK, SALARY, STOCK, INSURANCE, COMM_RESERVE, SUM_AMOUNT);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int itemNo = 0;
        for (String column : columns) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_salary_summary");
            itemNo++;
            dynamicObject.set(ITEM_NO, itemNo);
            dynamicObject.set(ITEM_TYPE, column);
            dynamicObject.set("zzje", result.get(getKey("zzje", column)));
            dynamicObject.set("sjje", result.get(getKey("sjje", column)));
            dynamicObject.set("sjjebeforetax", result.get(getKey("sjjebeforetax", column)));
            dynamicObject.set("taxamount", result.get(getKey("taxamount", column)));
            dynamicObject.set("nstzje", result.get(getKey("nstzje", column)));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[]{}));
    }

    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, Lists.newArrayList(SALARY_STOCK, SALARY, STOCK, INSURANCE, COMM_RESERVE, SUM_AMOUNT));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_salary_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * Adds the salary, stock, insurance and commreserve values of one row from dataMap, counting
     * missing ones as zero. salarystock is left out since it already equals salary plus stock. The
     * total is also stored under row&sumamount.
     */
    private BigDecimal sumAmount(String rowType) {
        BigDecimal salaryAmount = Arrays.asList(SALARY, STOCK, INSURANCE, COMM_RESERVE).stream()
                .map(s -> dataMap.getOrDefault(getKey(rowType, s), BigDecimal.ZERO)).reduce(BigDecimal.ZERO, BigDecimal::add);
        dataMap.put(getKey(rowType, SUM_AMOUNT), salaryAmount);
        return salaryAmount;
    }

    /**
     * The first three row types fetch detail amounts; sjjebeforetax reads entry type bksqlzje.
     * taxamount is sjje minus sjjebeforetax, and nstzje is zzje minus taxamount, both taken from
     * dataMap, so they rely on earlier rows of the same column. Example: zzje 120, sjje 100 and
     * sjjebeforetax 30 give taxamount 70 and nstzje 50. Any other row type stores and returns
     * zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        if ("zzje".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "zzje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("sjje".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "sjje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("sjjebeforetax".equals(rowType)) {
            BigDecimal amount = getAmount(customParams, columnType, "bksqlzje");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if ("taxamount".equals(rowType)) {
            BigDecimal sjjeAmount = dataMap.get(getKey("sjje", columnType));
            BigDecimal sjjeBeforeTaxAmount = dataMap.get(getKey("sjjebeforetax", columnType));
            BigDecimal taxIncome = sjjeAmount.subtract(sjjeBeforeTaxAmount);
            dataMap.put(getKey(rowType, columnType), taxIncome);
            return taxIncome;
        } else if ("nstzje".equals(rowType)) {
            BigDecimal zzjeAmount = dataMap.get(getKey("zzje", columnType));
            BigDecimal taxAmount = dataMap.get(getKey("taxamount", columnType));
            BigDecimal adjustAmount = zzjeAmount.subtract(taxAmount);
            dataMap.put(getKey(rowType, columnType), adjustAmount);
            return adjustAmount;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * Looks up the column's item number and asks getCellAmount for that entry type's amount in the
     * tccit_salary_tz_detail entity.
     */
    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype) {
        String itemnumber = projects.get(columnType);
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_salary_tz_detail");
    }

    /**
     * Joins row type and column with &, e.g. sjje&salary.
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // Only rows 0 to 2 (zzje, sjje, sjjebeforetax) open details; the derived taxamount and
        // nstzje rows are ignored, matching the <nolink> prefix from formatData.
        if (rowIndex > 2) return;
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        String itemtype = String.valueOf(itemsEntity.getModel().getValue(ITEM_TYPE));
        // The sjjebeforetax row is looked up as entry type bksqlzje, the same mapping calcAmount
        // uses.
        String entrytype = itemtype.equals("sjjebeforetax") ? "bksqlzje" : itemtype;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The clicked field name is the column; its item number comes from projects and is null
        // for columns outside that map.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", projects.get(evt.getFieldName()));
        customParams.put("entryname", "tccit_salary_tz_detail");
        showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the given form as a modal dialog in add-new status, carrying the prepared parameters.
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
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(SALARY, STOCK, INSURANCE, COMM_RESERVE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        customParams.put("entryname", "tccit_salary_tz_detail");
        customParams.put("entrytype", itemtype.equals("sjjebeforetax") ? "bksqlzje" : itemtype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", projects.get(column));
        return customParams;
    }
}
