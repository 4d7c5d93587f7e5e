/*
 * Drives a yearly ledger form for one organization with a 7-row income entry and a 16-row
 * development-cost entry, recomputing derived rows and three header ratios as the user edits. New
 * data, and each accepted change of year, rebuild both entries through initData. initData seeds
 * last year's figures from a prior-year declaration form, or from last year's ledger when that
 * gives zero. propertyChanged is the hub: edits to people counts, income rates or any year column
 * write derived cells back through the model. Those writes feed keyrate1 to keyrate3, whose
 * comparison with per-organization thresholds toggles paired match and warn images. lockRow keeps
 * derived rows read-only and is reapplied after binding and after each handled change.
 */
package kd.taxc.tccit.formplugin.taxbook;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Registered as its own F7 listener in initialize, so beforeF7Select runs for the hightechscope
 * field.
 */
public class HighTechAccountPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    private final static String YEAR = "year";
    private final static String HIGH_TECH_SCOPE = "hightechscope";
    private final static String INCOME_ENTRYENTITY = "incomeentryentity";
    private final static String DEVELOP_ENTRYENTITY = "developentryentity";
    private final static String KEY_RATE_1 = "keyrate1";
    private final static String KEY_RATE_2 = "keyrate2";
    private final static String KEY_RATE_3 = "keyrate3";
    private final static String PEOPLES = "peoples";
    private final static String TOTAL_PEOPLES = "totalpeoples";
    private final static String PEOPLE_RATE = "peoplerate";
    private final static String INCOME_TYPE = "incometype";
    private final static String INCOME_RATE = "incomerate";
    private final static String DEVELOP_TYPE = "developtype";
    private final static String CURR_YEAR = "curryear";
    private final static String PRE_TWO_YEAR = "pretwoyear";
    private final static String PRE_THREE_YEAR = "prethreeyear";
    private final static String DEVELOP_RATE = "developrate";
    /**
     * Income row types in row order; initData creates exactly this many rows, so index i holds
     * type i+1, which the fixed indexes in propertyChanged and lockRow rely on.
     */
    private final static List<String> INCOME_TYPES = Lists.newArrayList("1", "2", "3", "4", "5", "6", "7");
    /**
     * Development row types 1 to 16 in row order, fixing which zero-based index each derived row
     * uses, e.g. type "8" sits at index 7.
     */
    private final static List<String> DEVELOP_TYPES = Lists.newArrayList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16");
    /**
     * Column keys that trigger the development recalculation in propertyChanged and that
     * packageData blanks on the last row.
     */
    private final static Set<String> DEVELOP_YEARS = Sets.newHashSet(CURR_YEAR, PRE_TWO_YEAR, PRE_THREE_YEAR);

    @Override
    public void initialize() {
        BasedataEdit item = this.getControl("hightechscope");
        item.addBeforeF7SelectListener(this);
        // Both grids route to the same packageData, which tells them apart by entry key.
        EntryGrid entryGrid = this.getControl(INCOME_ENTRYENTITY);
        entryGrid.addPackageDataListener(event -> packageData(event));
        EntryGrid entryGrid2 = this.getControl(DEVELOP_ENTRYENTITY);
        entryGrid2.addPackageDataListener(event -> packageData(event));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        Map<String, Object> customParams = evt.getFormShowParameter().getCustomParams();
        // The caption and the comma-separated parentNum value reach the opened selection form as
        // custom parameters.
        customParams.put("caption", ResManager.loadKDString("高新技术所属范围", "HighTechAccountPlugin_0", "taxc-tccit", new Object[0]));
        customParams.put("parentNum", "4,5,6,7,8,9,10,11");
    }

    public void packageData(PackageDataEvent e) {
        // Runs per cell while rows are packaged for display; the source field gives entry and
        // column, and only the display text is changed.
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject d = e.getRowData();
        if (columnDesc.getEntryKey().equals(DEVELOP_ENTRYENTITY)) {
            // Row 16 of the development entry holds a ratio, so its three year cells show a dash
            // instead of amounts while its developrate cell is shown as a percent.
            if (d.getInt("seq") == 16 && DEVELOP_YEARS.contains(columnDesc.getKey())) {
                e.setFormatValue("——");
            } else if (d.getInt("seq") == 16 && DEVELOP_RATE.equals(columnDesc.getKey())) {
                // The stored ratio is shown as a percent rounded half up, e.g.
                // 0.12345 becomes "12.35%". Only the display text changes, the stored value stays
                // a fraction.
                BigDecimal multiply = d.getBigDecimal(DEVELOP_RATE).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(multiply.toString() + "%");
            }
        } else if (columnDesc.getEntryKey().equals(INCOME_ENTRYENTITY) && d.getInt("seq") == 7) {
            if (INCOME_RATE.equals(columnDesc.getKey())) {
                BigDecimal multiply = d.getBigDecimal(INCOME_RATE).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(multiply.toString() + "%");
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    private void initData() {
        // The match images stay hidden on a new ledger until setVisibleByKey evaluates a key rate.
        this.getView().setVisible(Boolean.FALSE, new String[]{"match1", "match2", "match3"});
        lockRow();
        IDataModel model = this.getModel();
        Date year = (Date) model.getValue(YEAR);
        model.beginInit();
        // Rows are created in list order, so row index i receives INCOME_TYPES.get(i).
        model.batchCreateNewEntryRow(INCOME_ENTRYENTITY, INCOME_TYPES.size());
        int income_row_Index = 0;
        for (String incomeType : INCOME_TYPES) {
            model.setValue(INCOME_TYPE, incomeType, income_row_Index);
            // Every income rate starts at zero, so getDivide yields zero for row 7 until row 6 is
            // filled.
            model.setValue(INCOME_RATE, BigDecimal.ZERO, income_row_Index);
            income_row_Index++;
        }
        //研发费用分录
        model.batchCreateNewEntryRow(DEVELOP_ENTRYENTITY, DEVELOP_TYPES.size());
        int develop_row_Index = 0;
        for (String developType : DEVELOP_TYPES) {
            model.setValue(DEVELOP_TYPE, developType, develop_row_Index);
            // Only the current-year column is zeroed here; the two prior-year columns get their
            // values from getDefault after endInit.
            model.setValue(CURR_YEAR, BigDecimal.ZERO, develop_row_Index);
            develop_row_Index++;
        }
        model.endInit();
        // Last year's defaults are set once all rows exist, so propertyChanged carries them into
        // each row's total and the derived rows.
        for (int i = 0; i < DEVELOP_TYPES.size(); i++) {
            model.setValue(PRE_TWO_YEAR, getDefault(DEVELOP_TYPES.get(i), PRE_TWO_YEAR, year), i);
            model.setValue(PRE_THREE_YEAR, getDefault(DEVELOP_TYPES.get(i), PRE_THREE_YEAR, year), i);
        }
        // Refreshes both grids so the rebuilt rows are shown.
        this.getView().updateView(INCOME_ENTRYENTITY);
        this.getView().updateView(DEVELOP_ENTRYENTITY);
    }


    /**
     * 锁定行
     */
    private void lockRow() {

        //锁收入
        Lists.newArrayList(2, 5, 6).stream().forEach(s -> {
            // Income indexes 2, 5 and 6 (rows 3, 6 and 7) are computed in propertyChanged, so
            // their rate cell is read-only.
            this.getView().setEnable(Boolean.FALSE, s, new String[]{INCOME_RATE});
        });
        //锁研发费用
        Lists.newArrayList(7, 8, 11, 12, 13, 15).stream().forEach(s -> {
            // Development indexes 7, 8, 11, 12, 13 and 15 are the rows that propertyChanged and
            // refreshCountColumn overwrite; all four numeric columns are disabled on them.
            this.getView().setEnable(Boolean.FALSE, s, new String[]{CURR_YEAR, PRE_TWO_YEAR, PRE_THREE_YEAR, DEVELOP_RATE});
        });
    }

    /**
     * Supplies the initial value of one prior-year column for one development type. Types missing
     * from getSbbDataMappering, including the computed rows 8, 9, 12, 13, 14 and 16, give zero, as
     * does a null year. Otherwise the previous year's declaration form is read first, and only a
     * zero there falls back to the previous year's ledger. For example, type "1" in pretwoyear
     * reads declaration row "17" column bnd, then last year's curryear.
     */
    private BigDecimal getDefault(String row, String column, Date year) {
        //默认值取上年申报表数据，为零时取上年台账数据
        BigDecimal result = BigDecimal.ZERO;
        if (!getSbbDataMappering().containsKey(row) || year == null) {
            return result;
        }
        Date preDate = DateUtils.addYear(year, -1);
        // The mapping value holds the ledger column before the ampersand and the declaration
        // column after it.
        String sbbColumn = getAccountDataMappering().get(column).split("&")[1];
        result = getLastYearBySbb(preDate, sbbColumn, getSbbDataMappering().get(row), sbbColumn);
        // A real zero on the declaration form also triggers the ledger fallback, since the two
        // cases are not told apart.
        if (result.compareTo(BigDecimal.ZERO) == 0) {
            String accountColumn = getAccountDataMappering().get(column).split("&")[0];
            result = getLastYearByAccount(preDate, accountColumn, row, accountColumn);
        }
        return result;
    }

    /**
     * Shifts columns by one year: this year's pretwoyear comes from last year's curryear or
     * declaration bnd, and prethreeyear from last year's pretwoyear or declaration qynd.
     */
    private Map<String, String> getAccountDataMappering() {
        Map<String, String> map = new HashMap<>();
        map.put(PRE_TWO_YEAR, "curryear&bnd");
        map.put(PRE_THREE_YEAR, "pretwoyear&qynd");
        return map;
    }

    /**
     * Maps development types to declaration row numbers; ten types are mapped, and getDefault
     * returns zero for all others.
     */
    private Map<String, String> getSbbDataMappering() {
        //台账行次与申报表行次的对应关系
        Map<String, String> map = new HashMap<>();
        map.put("1", "17");
        map.put("2", "18");
        map.put("3", "19");
        map.put("4", "20");
        map.put("5", "21");
        map.put("6", "22");
        map.put("7", "23");
        map.put("10", "26");
        map.put("11", "27");
        map.put("15", "29");
        return map;
    }

    /**
     * Reads one value from the previous year's declaration rows, matching the row number in ewblxh
     * and the header id from getPreYearSbbid; no row gives zero through getOne.
     */
    private BigDecimal getLastYearBySbb(Date preDate, String selectFields, String item, String alias) {
        //申报表
        QFilter filter = new QFilter("ewblxh", "=", item);
        QFilter sbbidFilter = new QFilter("sbbid", "=", getPreYearSbbid(preDate));
        BigDecimal result = getOne("tccit_qysds_a107041", selectFields, new QFilter[]{sbbidFilter,filter}, alias);
        return result;
    }

    /**
     * Reads one development-entry value from this organization's ledger dated the first day of the
     * previous year, chosen by development type and aliased to the column name so getOne can read
     * it back. Needs the org field to be set.
     */
    private BigDecimal getLastYearByAccount(Date preDate, String column, String item, String alias) {
        //上一年台账中对应行的数值
        QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) this.getModel().getValue("org")).getLong("id"));
        QFilter dateFilter = new QFilter(YEAR, "=", DateUtils.getFirstDateOfYear(preDate));
        QFilter seqFilter = new QFilter("developentryentity.developtype", "=", item);
        String selectFields = "developentryentity." + column + " as " + column;
        return getOne("tccit_high_tech_account", selectFields, new QFilter[]{orgFilter,dateFilter, seqFilter}, alias);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // With an organization chosen, the match and warn images are recomputed from the stored
        // key rates so a reopened ledger shows its state; lockRow runs whether or not an
        // organization is set.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            String orgId = org.getString("id");
            Date year = (Date) this.getModel().getValue(YEAR);
            setVisibleByKey(KEY_RATE_1, refreshKeyMatch(orgId, KEY_RATE_1, year));
            setVisibleByKey(KEY_RATE_2, refreshKeyMatch(orgId, KEY_RATE_2, year));
            setVisibleByKey(KEY_RATE_3, refreshKeyMatch(orgId, KEY_RATE_3, year));
        }
        lockRow();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
    }

    /**
     * 字段值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Every branch below needs an organization; without one nothing is recalculated and the
        // view is not refreshed.
        if (org == null) {
            return;
        }
        String orgId = org.getString("id");
        Date year = (Date) this.getModel().getValue(YEAR);
        // A new year is checked for a duplicate ledger of the same organization. A duplicate
        // clears the year and stops. Otherwise the year is moved to its first day and both entries
        // are rebuilt, which discards all entered rows.
        if (year != null && YEAR.equals(name)) {
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
            if (vaildYear(org.getLong("id"), firstDateOfYear)) {
                this.getModel().setValue(YEAR, null);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前组织%s年已经存在高新技术企业优惠情况台账，请勿重复新建台账。", "HighTechAccountPlugin_1", "taxc-tccit", new Object[0]), DateUtils.getYearOfDate(year)));
                return;
            } else {
                this.getModel().setValue(YEAR, firstDateOfYear);
                // initData writes its defaults by index from zero, so the old rows must be deleted
                // first.
                clearData();
                initData();
            }
        }
        //人数变动自动计算人数占比
        if (PEOPLES.equals(name)) {
            // For peoples the new count comes from the change set and the total from the model;
            // the totalpeoples branch below does the reverse.
            ChangeData[] changeSet = args.getChangeSet();
            Integer peoples = (Integer) changeSet[0].getNewValue();
            Integer totalPeoples = (Integer) this.getModel().getValue(TOTAL_PEOPLES);
            setPeoPleRate(peoples, totalPeoples);
        }
        if (TOTAL_PEOPLES.equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            Integer totalPeoples = (Integer) changeSet[0].getNewValue();
            Integer peoples = (Integer) this.getModel().getValue(PEOPLES);
            setPeoPleRate(peoples, totalPeoples);
        }
        // Key rates are also written by setPeoPleRate, the income branch and refreshCountColumn,
        // which is how their images follow the data.
        if (KEY_RATE_1.equals(name)) {
            setVisibleByKey(KEY_RATE_1, refreshKeyMatch(orgId, KEY_RATE_1, year));
        }
        if (KEY_RATE_2.equals(name)) {
            setVisibleByKey(KEY_RATE_2, refreshKeyMatch(orgId, KEY_RATE_2, year));
        }
        if (KEY_RATE_3.equals(name)) {
            setVisibleByKey(KEY_RATE_3, refreshKeyMatch(orgId, KEY_RATE_3, year));
        }
        // Income rates: rows 1 and 2 sum into row 3, row 6 is row 4 minus row 5, and row 7 is row
        // 3 over row 6, copied to keyrate2. Example: 600 and 200 give 800; 1000 minus 100 gives
        // 900; 800/900 gives 0.8889.
        if (INCOME_RATE.equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            // Indexes are zero-based, so lists 0,1 and 3,4 are rows 1-2 and 4-5, and targets 2, 5
            // and 6 are rows 3, 6 and 7.
            int rowIndex = changeSet[0].getRowIndex();
            ArrayList<Integer> rows = Lists.newArrayList(0, 1);
            ArrayList<Integer> rows2 = Lists.newArrayList(3, 4);
            if (rows.contains(rowIndex)) {
                this.getModel().setValue(INCOME_RATE, getSum(INCOME_ENTRYENTITY, rows, INCOME_RATE), 2);
            }
            if (rows2.contains(rowIndex)) {
                BigDecimal subtract = getSubtract(INCOME_ENTRYENTITY, rows2, INCOME_RATE);
                // A negative row 6 restores the edited cell's old value and returns before row 7
                // and keyrate2 are recalculated.
                if (subtract.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("本年不征税收入不能大于本年收入总额，请修改。", "HighTechAccountPlugin_2", "taxc-tccit", new Object[0]));
                    rollbackPropertyChange(args);
                    return;
                }
                this.getModel().setValue(INCOME_RATE, subtract, 5);
            }
            BigDecimal divide = getDivide(INCOME_ENTRYENTITY, INCOME_RATE);
            this.getModel().setValue(INCOME_RATE, divide, 6);
            this.getModel().setValue(KEY_RATE_2, divide);
        }
        // A year-column edit first sets the edited row's developrate to the sum of its three
        // years. It then recomputes the derived rows of that same column in dependency order: row
        // 8 before row 9, which reads it, and row 12 before rows 13 and 14.
        if (DEVELOP_YEARS.contains(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            this.getModel().setValue(DEVELOP_RATE, getAdd(rowIndex), rowIndex);
            String developType = (String) this.getModel().getValue(DEVELOP_TYPE, rowIndex);
            // Row 8 is 0.2/0.8 of rows 1-6 at two decimals, capped by row 7; rows 1-6 totalling
            // 800 give 200.00, and a row 7 of 150 lowers it to 150.
            this.getModel().setValue(name, get8Row(Lists.newArrayList("1", "2", "3", "4", "5", "6"), name), 7);
            // Row 9 is rows 1-6 plus the row 8 just written.
            this.getModel().setValue(name, get9Row(Lists.newArrayList("1", "2", "3", "4", "5", "6"), name), 8);
            // Row 12 is rows 1-7 plus row 10, times 0.4/0.6 at two decimals, capped by row 11; 900
            // and 300 give 800.00, and a row 11 of 500 gives 500.
            this.getModel().setValue(name, get12Row(Lists.newArrayList("1", "2", "3", "4", "5", "6", "7"), name), 11);
            // Row 13 is 0.8 times rows 10 and 12; row 14 adds rows 9 and 13, so it must come after
            // both.
            this.getModel().setValue(name, get13Row(name), 12);
            this.getModel().setValue(name, get14Row(name), 13);
            // Totals and the final ratio are refreshed only after all derived cells of the column
            // are in place.
            refreshCountColumn();
        }
        // Runs after every handled change, refreshing the whole view and then reapplying the row
        // locks.
        this.getView().updateView();
        this.getView().sendFormAction(this.getView());
        lockRow();
    }

    /**
     * True when another saved ledger, not this one, exists for the organization with the given
     * first-of-year date; excluding the current id lets a saved ledger keep its own year.
     */
    private Boolean vaildYear(Long orgId, Date firstDateOfYear) {
        Long id = (Long) this.getModel().getValue("id");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter yearFilter = new QFilter(YEAR, "=", firstDateOfYear);
        QFilter idFilter = new QFilter("id", "!=", id);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("tccit_high_tech_account",
                "id,billno", new QFilter[]{idFilter, orgFilter, yearFilter});
        return accounts != null && accounts.length > 0;
    }

    /**
     * Row total of the three year columns at a zero-based index, stored in developrate for
     * ordinary rows.
     */
    private BigDecimal getAdd(int rowIndex) {
        BigDecimal curryear = (BigDecimal) this.getModel().getValue(CURR_YEAR, rowIndex);
        BigDecimal pretwo = (BigDecimal) this.getModel().getValue(PRE_TWO_YEAR, rowIndex);
        BigDecimal prethree = (BigDecimal) this.getModel().getValue(PRE_THREE_YEAR, rowIndex);
        return curryear.add(pretwo).add(prethree);
    }

    /**
     * Refreshes row 13's total, then sets row 14's total to the totals of rows 9 and 13. Row 16 is
     * then row 14 over row 15 at four decimals; 450 over 6000 gives 0.0750, shown as 7.50% and
     * copied to keyrate3. A zero row 15 sets row 16 to zero but leaves keyrate3 unchanged.
     */
    private void refreshCountColumn() {
        this.getModel().setValue(DEVELOP_RATE, getAdd(12), 12);
        // This getSum overload matches by development type, so "9" and "13" are indexes 8 and 12.
        this.getModel().setValue(DEVELOP_RATE, getSum(Lists.newArrayList("9", "13"), DEVELOP_RATE), 13);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        DynamicObject row14 = entryEntity.get(13);
        DynamicObject row15 = entryEntity.get(14);
        if (row15.getBigDecimal(DEVELOP_RATE).compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue(DEVELOP_RATE, BigDecimal.ZERO, 15);
        } else {
            BigDecimal divide = row14.getBigDecimal(DEVELOP_RATE).divide(row15.getBigDecimal(DEVELOP_RATE), 4, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue(KEY_RATE_3, divide);
            this.getModel().setValue(DEVELOP_RATE, divide, 15);
        }
    }

    /**
     * Rows 10 and 12 added and scaled by 0.8 with no rounding, e.g. 300 and 500 give 640.0.
     */
    private Object get13Row(String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        BigDecimal row10 = entryEntity.get(9).getBigDecimal(column);
        BigDecimal row12 = entryEntity.get(11).getBigDecimal(column);
        return row10.add(row12).multiply(new BigDecimal("0.8"));
    }

    /**
     * Row 9 plus row 13, read by zero-based index.
     */
    private Object get14Row(String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        BigDecimal row9 = entryEntity.get(8).getBigDecimal(column);
        BigDecimal row13 = entryEntity.get(12).getBigDecimal(column);
        return row9.add(row13);
    }

    /**
     * Rounds to two decimals half up before comparing with row 11, so the cap compares rounded
     * values; on a tie the computed value is returned, which equals row 11.
     */
    private Object get12Row(ArrayList<String> rows, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        BigDecimal sum = getSum(rows, column);
        BigDecimal row10 = entryEntity.get(9).getBigDecimal(column);
        BigDecimal divide = sum.add(row10).multiply(new BigDecimal("0.4")).divide(new BigDecimal("0.6"), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal row11 = entryEntity.get(10).getBigDecimal(column);
        return divide.compareTo(row11) <= 0 ? divide : row11;
    }

    /**
     * Sums one column over the development rows whose type is in the list; types absent from the
     * entry add nothing, and an empty list gives zero.
     */
    private BigDecimal getSum(List<String> rows, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        BigDecimal sum = entryEntity.stream().filter(s -> rows.contains(s.getString("developtype"))).map(s -> s.getBigDecimal(column)).reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        return sum;
    }

    /**
     * Sum of the listed types plus row 8 at index 7; called right after row 8 is rewritten.
     */
    private BigDecimal get9Row(List<String> rows, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        BigDecimal sum = getSum(rows, column);
        BigDecimal row8 = entryEntity.get(7).getBigDecimal(column);
        return sum.add(row8);
    }

    /**
     * Returns the smaller of a quarter of the listed types' sum, rounded to two places, and row 7
     * at index 6.
     */
    private BigDecimal get8Row(List<String> rows, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEVELOP_ENTRYENTITY);
        BigDecimal sum = getSum(rows, column);
        BigDecimal divide = sum.multiply(new BigDecimal("0.2")).divide(new BigDecimal("0.8"), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal bigDecimal = entryEntity.get(6).getBigDecimal(column);
        return divide.compareTo(bigDecimal) <= 0 ? divide : bigDecimal;
    }

    /**
     * Row 3 over row 6 of the given entry at four decimals half up; a zero row 6 returns zero
     * instead of dividing. Used for the income entry.
     */
    private BigDecimal getDivide(String entryEntityName, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityName);
        DynamicObject row3 = entryEntity.get(2);
        DynamicObject row6 = entryEntity.get(5);
        if (row6.getBigDecimal(column).compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return row3.getBigDecimal(column).divide(row6.getBigDecimal(column), 4, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Index-based overload: sums one column over the given zero-based rows of the named entry; an
     * empty list gives zero.
     */
    private BigDecimal getSum(String entryEntityName, List<Integer> rows, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityName);
        return rows.stream().map(s -> entryEntity.get(s).getBigDecimal(column)).reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
    }

    /**
     * First listed row minus second, e.g. 100 minus 300 gives -200, which the caller rejects as
     * negative.
     */
    private BigDecimal getSubtract(String entryEntityName, List<Integer> rows, String column) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryEntityName);
        DynamicObject row4 = entryEntity.get(rows.get(0));
        DynamicObject row5 = entryEntity.get(rows.get(1));
        return row4.getBigDecimal(column).subtract(row5.getBigDecimal(column));
    }

    /**
     * Derives image keys from the key's last character, so keyrate2 controls match2 and warn2;
     * afterwards exactly one image of the pair is visible.
     */
    private void setVisibleByKey(String key, Boolean aBoolean) {
        String matchImg = "match" + key.substring(key.length() - 1);
        String warnImg = "warn" + key.substring(key.length() - 1);
        if (aBoolean) {
            this.getView().setVisible(Boolean.TRUE, new String[]{matchImg});
            this.getView().setVisible(Boolean.FALSE, new String[]{warnImg});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{matchImg});
            this.getView().setVisible(Boolean.TRUE, new String[]{warnImg});
        }
    }

    /**
     * Resets header figures and empties both entries before initData rebuilds them for a new year.
     */
    private void clearData() {
        this.getModel().setValue(KEY_RATE_1, BigDecimal.ZERO);
        this.getModel().setValue(KEY_RATE_2, BigDecimal.ZERO);
        this.getModel().setValue(KEY_RATE_3, BigDecimal.ZERO);
        this.getModel().setValue(PEOPLES, 0);
        this.getModel().setValue(TOTAL_PEOPLES, 0);
        this.getModel().setValue(PEOPLE_RATE, BigDecimal.ZERO);
        this.getModel().deleteEntryData(INCOME_ENTRYENTITY);
        this.getModel().deleteEntryData(DEVELOP_ENTRYENTITY);
    }

    /**
     * A zero total writes zero to both rate fields instead of dividing; otherwise 37 of 120 gives
     * 0.3083 at four decimals half up, written to peoplerate and copied to keyrate1.
     */
    void setPeoPleRate(Integer peoples, Integer totalPeoples) {
        if (totalPeoples == 0) {
            this.getModel().setValue(PEOPLE_RATE, 0);
            this.getModel().setValue(KEY_RATE_1, 0);
            return;
        }
        BigDecimal num = new BigDecimal(peoples);
        BigDecimal totalNum = new BigDecimal(totalPeoples);
        BigDecimal rate = num.divide(totalNum, 4, BigDecimal.ROUND_HALF_UP);
        this.getModel().setValue(PEOPLE_RATE, rate);
        this.getModel().setValue(KEY_RATE_1, rate);
    }

    /**
     * 特征数据匹配
     */
    Boolean refreshKeyMatch(String orgId, String key, Date year) {
        // Returns whether a key rate reaches its threshold from getRate for the organization and
        // year; a blank org id or null year gives false, and a missing threshold parameter makes
        // the threshold zero.
        if (StringUtil.isBlank(orgId) || year == null) {
            return Boolean.FALSE;
        }
        Boolean match = Boolean.FALSE;
        BigDecimal value = (BigDecimal) this.getModel().getValue(key);
        if (key.equals(KEY_RATE_1)) {
            BigDecimal rate = getRate(orgId, "kjryzb", year);
            match = value.compareTo(rate) >= 0;
        } else if (key.equals(KEY_RATE_2)) {
            BigDecimal rate = getRate(orgId, "gxsrzb", year);
            match = value.compareTo(rate) >= 0;
        } else if (key.equals(KEY_RATE_3)) {
            //取第15行本年数据
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DEVELOP_ENTRYENTITY, 14);
            // The keyrate3 threshold code depends on row 15's current-year amount: up to
            // 50,000,000, up to 200,000,000, or above, via getTenthousand; with no row 15 the
            // result stays false.
            if (entryRowEntity != null) {
                BigDecimal income = entryRowEntity.getBigDecimal(CURR_YEAR);
                if (income.compareTo(getTenthousand(5000)) <= 0) {
                    BigDecimal rate = getRate(orgId, "yffyzb-sr≤5000", year);
                    match = value.compareTo(rate) >= 0;
                } else if (income.compareTo(getTenthousand(20000)) <= 0) {
                    BigDecimal rate = getRate(orgId, "yffyzb-5000＜sr≤20000", year);
                    match = value.compareTo(rate) >= 0;
                } else {
                    BigDecimal rate = getRate(orgId, "yffyzb-sr＞20000", year);
                    match = value.compareTo(rate) >= 0;
                }
            }
        }
        return match;
    }

    /**
     * Scales an amount given in ten-thousands: 5000 becomes 50,000,000.
     */
    static BigDecimal getTenthousand(Integer amount) {
        return new BigDecimal(amount).multiply(new BigDecimal("10000"));
    }

    /**
     * 字段值还原
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        // Writes the change set's old value back to the same field and row, undoing the edit that
        // failed validation.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * Reads the first assist parameter for the code and organization within the year's first and
     * last day, read as a percent: "60" becomes 0.6. No parameter gives zero, so any non-negative
     * value then matches.
     */
    private BigDecimal getRate(String orgId, String code, Date year) {
        String firstDateOfYear = DateUtils.format(DateUtils.getFirstDateOfYear(year));
        String lastDateOfYear = DateUtils.format(DateUtils.getLastDateOfYear(year));
        List<String> deductionRateList = AssistService.queryAssistParams(code, orgId, firstDateOfYear, lastDateOfYear);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0)).divide(new BigDecimal("100"));
    }

    /**
     * Single-row query helper; the alias names the result column, and no matching row gives zero.
     */
    private BigDecimal getOne(String entityName, String selectFields, QFilter[] filters,String alias) {
        DynamicObject object = QueryServiceHelper.queryOne(entityName, selectFields, filters);
        return object!=null?object.getBigDecimal(alias):BigDecimal.ZERO;
    }

    /**
     * Looks up the organization's annual declaration header whose period starts and ends exactly
     * on the year's bounds, returning the first id found or an empty string.
     */
    private String getPreYearSbbid(Date year) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgid = org.getLong("id");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(year);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", firstDateOfYear).and(new QFilter("skssqz", "=", lastDateOfYear));
        QFilter typeFilter = new QFilter("type", "=", "qysdsnb");
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", " * ", new QFilter[]{orgFilter, dateFilter, typeFilter});
        if (CollectionUtils.isEmpty(temp)) {
            return "";
        } else {
            return temp.get(0).getString("id");
        }
    }
}
