/*
 * Computes a yearly tax summary of numbered items, stores it per organisation and tax period, and
 * shows it as a collapsible tree grid. afterCreateNewData may run calc, which works out
 * current-year and prior-year amounts and a change ratio for each visible item, links rows through
 * parent and child ids in buildTree, and saves them in one transaction. initData then reads the
 * saved rows back into the tree entry. needHide and hideList choose the visible items by editing
 * the fields needHides and itemTypes in place, so positions in itemTypes become row ids and grid
 * row indexes. calcSummery and deleteData let the calculation engine recompute or clear a period
 * without the form.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.YearCalcSummaryPageService;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

public class CalcSummaryPagePlugin extends AbstractEngine implements Observer {
    private static Log logger = LogFactory.getLog(CalcSummaryPagePlugin.class);

    /**
     * Ordered list of row codes in which every parent code comes before its children, which
     * buildTree relies on. hideList removes codes from this same list, so after it runs the list
     * holds only visible codes and indexOf gives a row's position.
     */
    public final List<String> itemTypes = Lists.newArrayList(
            "1", "2", "3", "3a", "3b", "3c", "3d", "3e", "3f", "3g", "3h", "3i", "3j", "3k",
            "4", "4a", "4a(1)", "4a(2)", "4a(3)", "4a(4)", "4a(5)", "4a(6)", "4a(7)", "4a(8)", "4b", "4b(1)", "4b(2)",
            "4b(3)", "4b(4)", "4b(5)", "4b(6)", "4b(7)", "4b(8)", "4b(9)", "4b(10)", "4c", "4c(1)", "4c(2)", "4c(3)",
            "4c(4)", "4c(5)", "4c(6)", "4c(7)", "4c(8)", "5", "5a", "5a(1)", "5a(2)", "5a(3)", "5a(4)", "5b", "5b(1)",
            "5c", "5c(1)", "5d", "5d(1)",
            "6", "6a", "6b", "6c", "6d", "6e", "6f", "7", "7a", "7b", "7c", "7d", "7e", "7f", "8", "9",
            "10", "11", "12", "13", "14", "15", "16", "16a", "16b", "17", "18",
            "19", "20", "21", "22", "23", "24"
    );
    /**
     * Top-level codes, used by getParentId to return parent 0; a code in none of the three sets,
     * such as "24", also gets 0.
     */
    public final Set<String> level1 = Sets.newHashSet("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
            "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "other");
    public final Set<String> level2 = Sets.newHashSet("3a", "3b", "3c", "3d", "3e", "3f", "3g", "3h", "3i", "3j", "3k",
            "4a", "4b", "4c", "5a", "5b", "5c", "5d", "6a", "6b", "6c", "6d", "6e", "6f", "7a", "7b", "7c", "7d", "7e", "7f",
            "16a", "16b");
    public final Set<String> level3 = Sets.newHashSet("4a(1)", "4a(2)", "4a(3)", "4a(4)", "4a(5)", "4a(6)", "4a(7)", "4a(8)",
            "4b(1)", "4b(2)", "4b(3)", "4b(4)", "4b(5)", "4b(6)", "4b(7)", "4b(8)", "4b(9)", "4b(10)",
            "4c(1)", "4c(2)", "4c(3)", "4c(4)", "4c(5)", "4c(6)", "4c(7)", "4c(8)",
            "5a(1)", "5a(2)", "5a(3)", "5a(4)", "5b(1)", "5c(1)", "5d(1)");
    /**
     * Codes hidden by default. needHide removes entries from this list in place, so later calls on
     * the same instance see the reduced list.
     */
    private List<String> needHides = Lists.newArrayList("3a", "4a(1)", "4a(5)", "4a(6)", "4a(7)", "4a(8)", "4c(1)",
            "4b(5)", "4b(6)");
    private static final String ENTITY_NAME = "treeentryentity";
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String CUR_YEAR_AMOUNT = "curyearamount";
    private static final String PRE_YEAR_AMOUNT = "preyearamount";
    private static final String INCREASE = "increase";
    private static final String MYPARENTID = "myparentid";
    private static final String MYPKID = "mypkid";
    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    /**
     * Matches any non-digit, so stripping its matches turns a second-level code into its parent,
     * for example "16a" into "16".
     */
    private static Pattern pattern = Pattern.compile("[^0-9]");

    /**
     * Filled by getPkId while buildTree walks the rows, and read by getParentId; a parent's entry
     * must be stored before its children look it up.
     */
    private Map<String, Long> keyIds = new HashMap<>();
    private YearCalcSummaryPageService yearCalcSummaryPageService = new YearCalcSummaryPageService();

    @Override
    public void initialize() {
    }

    /**
     * Rebuilds and saves the summary rows for the organisation and period named in customParams;
     * the stored rows are what initData later displays.
     */
    private void calc(Map<String, Object> customParams) {
        // Values are read as strings; a missing or non-numeric orgid makes Long.parseLong throw
        // before anything is computed.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        List<String> showItems = hideList(needHide(needHides, customParams));
        CopyOnWriteArrayList<String> copyOnWriteArrayList = new
                CopyOnWriteArrayList<>(showItems);
        // Longest codes first, so "4a(1)" (five characters) is computed before "4a" and "16a"
        // before "16"; each child code is longer than its parent.
        copyOnWriteArrayList.sort(Comparator.comparing(String::length).reversed());
        DynamicObjectCollection sum = new DynamicObjectCollection();
        for (String itemType : copyOnWriteArrayList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_calc_summary_detail");
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            // 编辑计算本期金额列
            BigDecimal currentYear = yearCalcSummaryPageService.calcCell(itemType, CUR_YEAR_AMOUNT, customParams);
            dynamicObject.set(CUR_YEAR_AMOUNT, currentYear);
            // 编辑计算上期金额列
            BigDecimal preYear = yearCalcSummaryPageService.calcCell(itemType, PRE_YEAR_AMOUNT, customParams);
            dynamicObject.set(PRE_YEAR_AMOUNT, preYear);
            dynamicObject.set(INCREASE, getIncrease(itemType, currentYear, preYear));
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        // Ids are assigned afterwards in showItems order, where parents come first, not in the
        // computation order above.
        buildTree(showItems, sum);
        // Clearing, saving and the draft update share one transaction; on an exception it is
        // marked for rollback so the period's earlier rows remain, and the exception is logged,
        // not rethrown.
        try (TXHandle h = TX.required()) {
            try {
                yearCalcSummaryPageService.clearCurrentPeriod(orgid, skssqq, skssqz);
                DynamicObject[] save = SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
                yearCalcSummaryPageService.updateYearDraftData(save, orgid, skssqq, skssqz);
            } catch (Exception e) {
                h.markRollback();
                logger.error("calc summary error:", e.getMessage());
            }
        }
    }

    private void buildTree(List<String> showItems, DynamicObjectCollection sum) {
        for (String itemType : showItems) {
            // sum was built from a copy of the same list, so every code finds its row here.
            DynamicObject dynamicObject1 = sum.stream().filter(s -> s.getString(ITEM_NO).equals(itemType)).findFirst().get();
            dynamicObject1.set(MYPARENTID, getParentId(itemType));
            dynamicObject1.set(MYPKID, getPkId(itemType));
        }
    }

    /**
     * Returns current / prior - 1 as a four-decimal string, for example 150 and 100 give 1.5000 -
     * 1 = "0.5000"; a null or zero prior amount gives "0".
     */
    private String getIncrease(String itemType, BigDecimal currentYear, BigDecimal preYear) {
        if (preYear == null || preYear.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        BigDecimal decimal = currentYear.divide(preYear, 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal("1"));
        return decimal.setScale(4, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * Loads the saved rows for the period into the tree entry and collapses the group rows.
     */
    private void initData() {
        // Existing rows are removed first so a repeated load does not add rows twice.
        getModel().deleteEntryData(ENTITY_NAME);
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTITY_NAME);
        DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        String selectFields = "itemno,itemtype,curyearamount,preyearamount,increase,mypkid,myparentid,orgid,skssqq,skssqz";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_calc_summary_detail",
                selectFields, new QFilter[]{orgFilter, dateFilter}, "itemno");
        List<String> showItems = hideList(needHide(needHides, customParams));
        // Rows and values are set between beginInit and endInit, and updateView then redraws the
        // entry.
        model.beginInit();
        for (String itemType : showItems) {
            // findFirst().get() throws if a visible code has no saved row for this period, so the
            // rows must already be stored, by calc or an earlier run.
            DynamicObject object = query.stream().filter(s -> s.getString("itemType").equals(itemType)).findFirst().get();
            DynamicObject keyObject = new DynamicObject(dynamicObjectType);
            // id and pid come from the saved mypkid and myparentid and define the tree structure;
            // pid 0 marks a top-level row.
            keyObject.set("id", object.getLong(MYPKID));
            keyObject.set("pid", object.getLong(MYPARENTID));
            int index = this.getModel().createNewEntryRow(ENTITY_NAME, keyObject);
            model.setValue(ITEM_NO, object.getString(ITEM_NO), index);
            model.setValue(ITEM_TYPE, object.getString(ITEM_NO), index);
            model.setValue(CUR_YEAR_AMOUNT, formatData(object, itemType, CUR_YEAR_AMOUNT), index);
            model.setValue(PRE_YEAR_AMOUNT, formatData(object, itemType, PRE_YEAR_AMOUNT), index);
            model.setValue(INCREASE, formatIncrease(object, itemType, INCREASE), index);
        }
        model.endInit();
        this.getView().updateView(ENTITY_NAME);
        TreeEntryGrid treeEntryGrid = this.getControl(ENTITY_NAME);
        treeEntryGrid.setCollapse(false);
        // Indexes come from itemTypes, which is the same list that showItems rows were created
        // from, so each index is the grid row of that code.
        List<Integer> rows1 = Lists.newArrayList("3", "6", "7", "16").stream().map(s -> itemTypes.indexOf(s)).collect(Collectors.toList());
        List<Integer> rows2 = Lists.newArrayList("4a", "4b", "4c", "5a", "5b", "5c", "5d").stream().map(s -> itemTypes.indexOf(s)).collect(Collectors.toList());
        rows2.addAll(rows1);
        treeEntryGrid.collapse(rows2.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Renders the stored ratio as a percentage with two decimals, for example 0.5000 becomes
     * "50.00%"; row "14" shows no change value.
     */
    private String formatIncrease(DynamicObject object, String rowType, String columnType) {
        if ("14".equals(rowType)) {
            return "";
        }
        BigDecimal rate = object.getBigDecimal(columnType);
        return String.format("%s%%", rate.multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * Row "14" holds ratios and is shown as a whole percentage, for example 0.25 becomes "25%";
     * other rows pass the string value to DataFormat.formatMicrometer.
     */
    private String formatData(DynamicObject object, String rowType, String columnType) {
        if ("14".equals(rowType)) {
            BigDecimal rate = object.getBigDecimal(columnType);
            return String.format("%s%%", rate.multiply(new BigDecimal("100")).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
        } else {
            return DataFormat.formatMicrometer(object.getString(columnType));
        }
    }

    /**
     * Recalculation is conditional on canReCalc, but the grid is always loaded from the stored
     * rows afterwards.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * Decides which default-hidden codes stay hidden, using the policy confirmation record for the
     * organisation and period, matched on startdate and enddate.
     */
    private List<String> needHide(List<String> needHides, Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
        String selectFields = "income1,deduct1,deduct2,deduct6,deduct9,deduct10,income9,deduct11";
        DynamicObjectCollection policyConfirm = QueryServiceHelper.query("tccit_policy_confirm",
                selectFields, new QFilter[]{orgFilter, dateFilter});
        // Without a record, every code in the default list stays hidden.
        if (CollectionUtils.isEmpty(policyConfirm)) {
            return needHides;
        }
        // Only the first record is read; a code becomes visible when its mapped flag is true.
        needHides.removeIf(needHide -> policyConfirm.get(0).getBoolean(mappingRelation().get(needHide)));
        if (needHides.contains("4a(5)") && policyConfirm.get(0).getBoolean("deduct11")) {
            needHides.remove("4a(5)");
        }
        return needHides;
    }

    /**
     * Maps each default-hidden code to the flag that reveals it; "3a" and "4c(1)" share income1.
     */
    private Map<String, String> mappingRelation() {
        Map<String, String> map = new HashMap<>();
        map.put("3a", "income1");
        map.put("4c(1)", "income1");
        map.put("4a(1)", "deduct1");
        map.put("4a(6)", "deduct2");
        map.put("4a(5)", "deduct11");
        map.put("4a(7)", "deduct6");
        map.put("4a(8)", "deduct10");
        map.put("4b(5)", "income9");
        map.put("4b(6)", "deduct9");
        return map;
    }

    /**
     * Removes the hidden codes and always "5c(1)", "5d(1)" and "7f" from the itemTypes field
     * itself and returns that same list, so callers hold the shared, mutated list.
     */
    private List<String> hideList(List<String> rows) {
        for (String row : rows) {
            itemTypes.removeIf(s -> s.equals(row));
        }
        itemTypes.remove("5c(1)");
        itemTypes.remove("5d(1)");
        itemTypes.remove("7f");
        return itemTypes;
    }

    /**
     * The id is the code's position in the current itemTypes plus one, for example "3" at index 2
     * gives 3, and with "3a" hidden "3b" moves to index 3 and gets 4; it is also stored in keyIds
     * for child lookups.
     */
    private Long getPkId(String itemType) {
        Long pkId = itemTypes.indexOf(itemType) + 1L;
        keyIds.put(itemType, pkId);
        return pkId;
    }

    /**
     * Second-level codes keep only their digits ("16b" to "16") and third-level codes keep their
     * first two characters ("4a(1)" to "4a"), then look up that parent's id in keyIds.
     */
    private Long getParentId(String id) {
        if (level1.contains(id)) {
            return 0L;
        }
        if (level2.contains(id)) {
            return keyIds.get(pattern.matcher(id).replaceAll(""));
        }
        if (level3.contains(id)) {
            return keyIds.get(id.substring(0, 2));
        }
        return 0L;
    }

    /**
     * Engine entry point that recomputes and saves the period without loading the grid.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);

    }

    /**
     * Clears the stored summary rows for the engine model's organisation and date range, parsing
     * its string values the same way calc does.
     */
    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        yearCalcSummaryPageService.clearCurrentPeriod(Long.parseLong(orgId), DateUtils.stringToDate(startDate),
                DateUtils.stringToDate(endDate));
    }

    /**
     * Returns this plugin's simple name mapped to the simple names of the plugins it depends on,
     * using an anonymous HashMap subclass filled in its initializer.
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>(16) {
            {
                this.put(CalcSummaryPagePlugin.class.getSimpleName(), Lists.newArrayList(
                        A100000_1_DGFormPlugin.class.getSimpleName(),
                        ThinkOfSellFormPlugin.class.getSimpleName(),
                        RightsIncomeTZFormPlugin.class.getSimpleName(),
                        TzzccscbtzTZFormPlugin.class.getSimpleName(),
                        GyjzbdsyTZFormPlugin.class.getSimpleName(),
                        InvestProfitTZFormPlugin.class.getSimpleName(),
                        ZeroRatingFormPlugin.class.getSimpleName(),
                        SaleZkzrthTZFormPlugin.class.getSimpleName(),
                        IncomeAdjustFormPlugin.class.getSimpleName(),
                        AssetDisposeTZFormPlugin.class.getSimpleName(),
                        BusinessEntertainmentCostTZFormPlugin.class.getSimpleName(),
                        DeductTZFormPlugin.class.getSimpleName(),
                        EduLimitTZFormPlugin.class.getSimpleName(),
                        EduFullTZFormPlugin.class.getSimpleName(),
                        XekcgyxFormPlugin.class.getSimpleName(),
                        AdvertScriptTZFormPlugin.class.getSimpleName(),
                        InsuranceTZFormPlugin.class.getSimpleName(),
                        NonInsuranceTZFormPlugin.class.getSimpleName(),
                        QtSalaryTZFormPlugin.class.getSimpleName(),
                        FgyxjzzcFormPlugin.class.getSimpleName(),
                        BeforeTaxDeductTZFormPlugin.class.getSimpleName(),
                        SalaryTZFormPlugin.class.getSimpleName(),
                        PeriodTZFormPlugin.class.getSimpleName(),
                        AssetExpenseFormPlugin.class.getSimpleName(),
                        DeductOtherTZFormPlugin.class.getSimpleName(),
                        DeductAdjustFormPlugin.class.getSimpleName(),
                        ZczjtxFormPlugin.class.getSimpleName(),
                        AssetsReserveFormPlugin.class.getSimpleName(),
                        AssetsLossTZFormPlugin.class.getSimpleName(),
                        AssetAdjustFormPlugin.class.getSimpleName(),
                        ZcOtherTZFormPlugin.class.getSimpleName(),
                        QyczjdynsTZFormPlugin.class.getSimpleName(),
                        DksszbjTZFormPlugin.class.getSimpleName(),
                        B105093_DGFormPlugin.class.getSimpleName(),
                        HhqyhhrTZFormPlugin.class.getSimpleName(),
                        OtherSpecTZFormPlugin.class.getSimpleName(),
                        TssxHzdgSummaryPlugin.class.getSimpleName(),
                        QttzHzdgSummaryPlugin.class.getSimpleName(),
                        FhmstjdtzsyFormPlugin.class.getSimpleName(),
                        DevJjkcTZFormPlugin.class.getSimpleName(),
                        OtherFreeTaxFormPlugin.class.getSimpleName(),
                        DomesticAdjustFormPlugin.class.getSimpleName(),
                        GetReduceFormPlugin.class.getSimpleName(),
                        MbyqndksjsdgFormPlugin.class.getSimpleName(),
                        DkynssdeTZFormPlugin.class.getSimpleName(),
                        SejsSetzSummaryPlugin.class.getSimpleName(),
                        DeductPreferentialSummaryPlugin.class.getSimpleName()));
            }
        };
    }

}
