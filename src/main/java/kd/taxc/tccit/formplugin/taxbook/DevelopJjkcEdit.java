/*
 * Runs the edit form of a yearly ledger of research and development expense additional deductions.
 * It builds three amount grids (wtyfxmmx, zzyfhz and the yffyjjkcjejs calculation grid) from the
 * items of each grid's item-type combo. It keeps every grid amount in step with a flat save field
 * and rebuilds the grids from those fields on load, after save, on tab switch and when the year
 * crosses into or out of 2023. Edits pass through propertyChanged, which copies and sums amounts
 * through the two enum lookups and fills the derived calculation rows. That work starts only after
 * initData has set the "initialed" page-cache flag to true. Deduction ratios are read by year from
 * an assist table, and saving is refused when another record with the same organisation, year and
 * declare type already exists.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.taxbook.DevelopJjkcService;
import kd.taxc.tccit.common.enums.DevJjkcAmountEnum;
import kd.taxc.tccit.common.enums.DevJjkcAmtMapEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 研发费用加计扣除台账明细_编辑插件
 */
public class DevelopJjkcEdit extends ExtendAbstractBillPlugin implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Key of the deduction-type base-data field. beforeF7Select limits its list to types valid in
     * the ledger year, and a change to it sets ismanufacturerate under declare type 1.
     */
    public static final String YJ_DEDUCTIONTYPE = "yjdeductiontype";
    private static Log logger = LogFactory.getLog(DevelopJjkcEdit.class);
    private static final String YEAR = "year";
    private static final String ITEMTYPE = "itemtype";
    private static final String AMOUNT = "amount";
    private static final String ENTITY_NAME = "tccit_develop_jjkc";
    /**
     * Page-cache key that holds "false" while initData rebuilds the grids and "true" afterwards.
     * propertyChanged reads it, so the many setValue calls made while rebuilding do not start
     * amount copying or the derived-row formulas.
     */
    private static final String isInitialKey = "initialed";

    /**
     * Grid prefixes whose last row stays editable. For these, setAmountDisable instead locks the
     * rows of items 14, 15 and 18 and any fixed rows listed in disableAmountRow. Every other grid
     * gets its last row locked.
     */
    private final Set<String> noNeedDisableLastRowSet = Sets.newHashSet("zzyfhz", "xetzhfy", "yffyjjkcjejs");

    /**
     * Fixed 0-based rows locked in the calculation grid; rows 0, 7 and 10 are written by the
     * formulas in propertyChanged. Hiding items 12, 13, 16 and 17 from 2023 leaves rows 0 to 10
     * where they are, so these indexes stay on the same items in either layout.
     */
    private final Map<String, Integer[]> disableAmountRow = new HashMap<String, Integer[]>() {{
        put("yffyjjkcjejs", new Integer[]{0, 5, 7, 10});
    }};

    /**
     * Guard for the expensed-plus-capitalised check. It is set to false just before an oversized
     * row is reset to 0, so the change caused by that reset does not show the same tip a second
     * time.
     */
    private Boolean dataChange = Boolean.TRUE;

    private static final String TABAP = "tabap";

    /**
     * Maps each tab key of the tabap control to a grid prefix. tabSelected appends "entity" to the
     * prefix to reach the entry entity it rebuilds.
     */
    private final Map<String, String> TAB_ENTITY = new HashMap<String, String>(){{
        put("sumtab","zzyfhz");
        put("rgrytab","rgryfy");
        put("zjtrtab","zjtrfy");
        put("zjtab","zjfy");
        put("wxzctxtab","wxzctxfy");
        put("xcpsjtab","xcpsjfy");
        put("qtxgtab","qtxgfy");
        put("xetzhtab","xetzhfy");
    }};

    /**
     * Deduction-type numbers that give an ismanufacturerate of "1". A number not listed here
     * returns null from get, and that null is what gets stored.
     */
    private final Map<String, String> YJ_JJKC_MAPPER = new HashMap<String, String>() {{
        put("JJKC011", "1");
        put("JJKC013", "1");
        put("JJKC021", "1");
        put("JJKC023", "1");
    }};

    // 申报类型
    private static final String DECLARETYPE = "declaretype";
    // 可扣除类型
    private static final String DEDUCTIONTYPE = "deductiontype";
    // 是否为制造企业
    private static final String IS_MANUFACTURE_RATE = "ismanufacturerate";

    //定义一个含有所有可扣除类型的数组
    private String[] DEDUCTIONTYPELIST = new String[]{"1", "2"};

    /**
     * Hooks tab selection and the F7 pre-selection of both base-data fields, so beforeF7Select can
     * narrow their lists to the ledger year before they open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        BasedataEdit control = this.getControl("jjkcbljjsff");
        BasedataEdit yjdeductiontype = this.getControl(YJ_DEDUCTIONTYPE);
        control.addBeforeF7SelectListener(this);
        yjdeductiontype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Builds the grids before the view binds, so bound rows already hold their item types and
        // amounts.
        initData();
    }

    /**
     * 数据绑定完成后事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // 按申报类型设置字段显示
        Object declareType = this.getModel().getValue(DECLARETYPE);
        // Field toggling runs only when a declare type is present. Clearing the dirty flag
        // afterwards stops those programmatic setValue calls from marking an unedited bill as
        // changed.
        if(Objects.nonNull(declareType)){
            isShowFieldAndSetValue(declareType);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the manufacture flag from the root industry code of the organisation's tax main
        // data. "C" gives 1, and anything else gives 0, including the empty string returned when
        // no main data exists. With no organisation the flag is left unset.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null){
            String industry = getIndustryByOrgId(org.getLong("id"));
            if ("C".equals(industry)){
                getModel().setValue(IS_MANUFACTURE_RATE, 1);
            } else {
                getModel().setValue(IS_MANUFACTURE_RATE, 0);
            }
        }
        // 新建时隐藏可扣除类型与研发费用加计扣除类型
        setFieldStatus(DEDUCTIONTYPE, false);
        setFieldStatus(YJ_DEDUCTIONTYPE, false);
        // Defaults the ledger year to 1 January of the current year, after both deduction-type
        // fields have been hidden and made optional.
        this.getModel().setValue(YEAR, DateUtils.getFirstDateOfYear(new Date()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is checked. Any problem cancels it through args and shows a
        // notification instead of throwing.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("税务组织为空无法修改、保存", "DevelopJjkcEdit_0", "taxc-tccit"));
                return;
            }
            //税务组织需已审核且可用
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                // The cancel here is not followed by a return, so the duplicate checks below still
                // run and may add a second notification.
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "DevelopJjkcEdit_1", "taxc-tccit"));
                args.setCancel(true);
            }
            Long orgid = org.getLong("id");
            Date year = (Date)getModel().getValue("year");
            String declareType = (String)getModel().getValue("declaretype");
            String deductionType = (String)getModel().getValue("deductiontype");
            Date first = DateUtils.getFirstDateOfYear(year);
            Date last = DateUtils.getLastDateOfYear(year);
            QFilter orgFilter = new QFilter("org", "=", orgid);
            QFilter yearFilter = new QFilter("year", ">=", first).and("year", "<=", last);
            QFilter declareFilter = new QFilter("declaretype", "=", declareType);
            // Types "1" and "2" form one group: a saved record of either type blocks a new record
            // of the other. For example, saving type "1" when a type "2" record exists for the
            // same organisation, year and declare type is cancelled.
            QFilter deductionTypesFilter = new QFilter("deductiontype", "in", Arrays.asList(DEDUCTIONTYPELIST));
            QFilter deductionTypeFilter = new QFilter("deductiontype", "=", deductionType);
            // The current record's key lets isExists ignore a match that is this very record, so
            // re-saving an existing bill is allowed.
            Object pkValue = ((BillModel)getModel()).getPKValue();
            //查询是否存在组织、所属年度、申报类型、可扣除类型均一致的其他数据
            if(!"1".equals(deductionType) && !"2".equals(deductionType)){
                // Any other type, including null, conflicts only with a record of exactly the same
                // type.
                boolean exists = isExists(pkValue, new QFilter[]{orgFilter, yearFilter, declareFilter, deductionTypeFilter});
                if (exists){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("已存在【企业为获得创新性、创意性、突破性的产品进行创意设计活动而发生的相关费用加计扣除】，当前研发费用加计扣除类型无法保存", "DevelopJjkcEdit_3", "taxc-tccit"));
                }
            }else{
                boolean exists = isExists(pkValue, new QFilter[]{orgFilter, yearFilter, declareFilter, deductionTypesFilter});
                if(exists){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("已存在【开发新技术、新产品、新工艺发生的研究开发费用加计扣除】或【科技型中小企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除】的数据，当前研发费用加计扣除类型无法保存。", "DevelopJjkcEdit_2", "taxc-tccit"));
                }
            }
        }
    }

    /**
     * queryOne returns at most one row matching all filters. The result is true only when such a
     * row exists and its id differs from pkValue. For a new bill no saved id can equal its key, so
     * any match counts.
     */
    private boolean isExists(Object pkValue, QFilter[] filters){
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, "id,deductiontype", filters);
        //查询到的数据存在且不是当前数据，代表已经存在了，无法保存
        return isNew(pkValue, dynamicObject);
    }

    private boolean isNew(Object pkValue, DynamicObject dynamicObject) {
        // Compares the found id with pkValue using equals on the stored objects, so both must be
        // of the same boxed type to count as equal.
        return Optional.ofNullable(dynamicObject).isPresent() && !dynamicObject.get("id").equals(pkValue);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The grids are rebuilt after save because loadSavedSubEntrys reads the flat save fields,
        // which now hold the stored values.
        String operateKey = args.getOperateKey();
        Date year = (Date)getModel().getValue("year");
        // An empty year counts as before 2023; from 2023 on, items 12, 13, 16 and 17 stay
        // hidden after a save.
        boolean isHide = year != null && year.compareTo(DateUtils.stringToDate("2023-01-01")) >= 0;
        if ("save".equals(operateKey)) {
            loadSavedSubEntrys("wtyfxmmx");
            loadSavedSubEntrys("zzyfhz");
            if(isHide){
                loadSavedSubEntrys("yffyjjkcjejs", Arrays.asList("12", "13","16","17"));
            } else {
                loadSavedSubEntrys("yffyjjkcjejs");
            }
        }
        this.getModel().setDataChanged(false);
    }


    /**
     * Starting value of zero for the item 15 row, written when the year changes so an amount
     * computed for the old year does not remain.
     */
    public BigDecimal initDevelopFee12() {
        return BigDecimal.ZERO;
    }

    /**
     * Computes item 11 amount times the item 14 ratio divided by 100, rounded to 2 places HALF_UP,
     * with a missing amount read as zero. Example: 12345.67 × 75 = 925925.25, and dividing by 100
     * gives 9259.2525, rounded to 9259.25.
     */
    public BigDecimal getDevelopFee12() {

        int index11 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "11");
        int index14 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "14");

        BigDecimal yhndkcze = (BigDecimal) getModel().getValue("yffyjjkcjejsamount", index11) == null ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("yffyjjkcjejsamount", index11);
        BigDecimal value14 = (BigDecimal) getModel().getValue("yffyjjkcjejsamount", index14) == null ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("yffyjjkcjejsamount", index14);
        return yhndkcze.multiply(value14).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }

    /**
     * 监听数据变更事件
     *
     * @param args PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read; its row index and new value drive all
        // the branches below.
        ChangeData changeData = args.getChangeSet()[0];
        // Row of item 14, the deduction ratio. It moves with the hidden rows, so it is looked up
        // by item type instead of a fixed index.
        int index14 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "14");
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String declaretype = (String)getModel().getValue("declaretype");
        Date year = (Date)getModel().getValue("year");
        // Every branch except the year-missing check further down needs a year.
        if(null != year) {
            int currentyear = DateUtils.getYearOfDate(year);
            // True for 2023 and later. From then on items 12, 13, 16 and 17 are hidden and item 15
            // is always computed.
            boolean isCal = year.compareTo(DateUtils.stringToDate("2023-01-01")) >= 0;
            if (YEAR.equals(name)) {
                Date oldValue = (Date) changeData.getOldValue();
                // oldData counts a null old year as 2023 or later. The grid is rebuilt only when
                // the year crosses 2023. For example, 2022 to 2024 rebuilds with the four items
                // hidden, 2024 to 2025 does nothing, and null to 2022 rebuilds with every item.
                boolean oldData = oldValue == null || DateUtils.stringToDate("2023-01-01").compareTo(oldValue) <= 0;
                if (isCal != oldData) {
                    if (isCal) {
                        loadSavedSubEntrys("yffyjjkcjejs", Arrays.asList("12", "13", "16", "17"));
                    } else {
                        loadSavedSubEntrys("yffyjjkcjejs");
                    }
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("税务组织为空无法修改、保存", "DevelopJjkcEdit_0", "taxc-tccit"));
                    return;
                }
                // Row 9 of the calculation grid receives the prior declared figure returned by
                // getYqndjzje.
                getModel().setValue("yffyjjkcjejsamount", getYqndjzje(year, org), 9);
                getModel().setValue("yffyjjkcjejsamount", initDevelopFee12(), getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "15"));

                //切换年度后重新设置加计扣除比例
                getModel().setValue("jjkcbljjsff", null);
                if ("1".equals(declaretype)) {
                    setDeductionRate(currentyear, IS_MANUFACTURE_RATE);
                }
                getModel().setValue("jjkcbljjsff", "");
                //已选择的研发费用加计扣除类型在切换后的年度无效时清空
                Boolean existsValidData = DevelopJjkcService.existsValidData(year, Optional.ofNullable((DynamicObject) getModel().getValue(YJ_DEDUCTIONTYPE)).map(s -> s.getString("number")).orElseGet(() -> ""));
                if (!existsValidData) {
                    getModel().setValue(YJ_DEDUCTIONTYPE, null);
                }
            } else if (DEDUCTIONTYPE.equals(name) && "1".equals(declaretype)) {
                // A deduction-type change matters only under declare type 1. setDeductionRate then
                // sets both the manufacture flag and the ratio row.
                setDeductionRate(currentyear, DEDUCTIONTYPE);
            } else if (YJ_DEDUCTIONTYPE.equals(name) && "1".equals(declaretype)) {
                //研发费用加计扣除类型变更后，更新是否为制造企业
                String nunber = Optional.ofNullable((DynamicObject) newValue).map(s -> s.getString("number")).orElseGet(() -> "");
                String nameDes = Optional.ofNullable((DynamicObject) newValue).map(s -> s.getString("name")).orElseGet(() -> "");
                //名称含75%的类型按非制造企业处理
                if (nameDes.contains("75%")) {
                    getModel().setValue(IS_MANUFACTURE_RATE, "0");
                } else {
                    getModel().setValue(IS_MANUFACTURE_RATE, YJ_JJKC_MAPPER.get(nunber));
                }
            } else if (Boolean.TRUE.toString().equals(getPageCache().get(isInitialKey))) {
                // byTrigger finds a rule by field name and row. A rule with one trigger row copies
                // the new value to its target. With several trigger rows it sums them, taking
                // newValue for the edited row and the model for the others and skipping nulls.
                // Example: trigger rows 1, 2 and 3, row 2 edited to 50, row 1 holding 100 and row
                // 3 null; the target gets 150.
                DevJjkcAmountEnum e = DevJjkcAmountEnum.byTrigger(name, rowIndex);
                if (e != null) {
                    List<Integer> triggerIndexes = e.getTriggerIndex();
                    String triggerKey = e.getTriggerKey();
                    String targetKey = e.getTargetKey();
                    int targetIndex = e.getTargetIndex();
                    if (triggerIndexes.size() > 1) {
                        //求和
                        BigDecimal sum = BigDecimal.ZERO;
                        for (Integer index : triggerIndexes) {
                            if (index == rowIndex) {
                                sum = sum.add((BigDecimal) newValue);
                            } else {
                                BigDecimal amt = (BigDecimal) getModel().getValue(triggerKey, index);
                                if (amt != null) {
                                    sum = sum.add(amt);
                                }
                            }
                        }
                        getModel().setValue(targetKey, sum, targetIndex);
                    } else {
                        getModel().setValue(targetKey, newValue, targetIndex);
                    }
                }
                // Finds the flat save field for the edited amount. The calculation grid is looked
                // up by item number minus one, not by row, because hidden items shift the rows.
                // With items 12 and 13 hidden, item 14 sits at row 11 but is looked up with 13.
                DevJjkcAmtMapEnum amtMapEnum;
                if ("yffyjjkcjejsamount".equals(name)) {
                    String yffyjjkcjejstype = changeData.getDataEntity().getString("yffyjjkcjejsitemtype");
                    int i = Integer.parseInt(yffyjjkcjejstype) - 1;
                    amtMapEnum = DevJjkcAmtMapEnum.byAmt(name, i);
                } else {
                    amtMapEnum = DevJjkcAmtMapEnum.byAmt(name, rowIndex);
                }
                //同步到对应的保存字段
                if (amtMapEnum != null) {
                    String saveKey = amtMapEnum.getSaveKey();
                    //加计扣除比例特殊判断
                    if (rowIndex == index14) {
                        if (!(new BigDecimal("0.00").compareTo((BigDecimal) newValue) == 0 ||
                                new BigDecimal("75.00").compareTo((BigDecimal) newValue) == 0 ||
                                new BigDecimal("100.00").compareTo((BigDecimal) newValue) == 0)) {
                            this.getView().showTipNotification(ResManager.loadKDString("加计扣除比例只能是75或100", "DevelopJjkcEdit_4", "taxc-tccit"));
                            return;
                        }
                    }
                    getModel().setValue(saveKey, newValue);
                }
                //第3行金额不能大于委托境外机构进行研发活动发生的费用
                if (rowIndex == 2 && "wtyfxmmxamount".equals(name)) {
                    BigDecimal wtjwfy = (BigDecimal) getModel().getValue("wtyfxmmxamount", 1);
                    BigDecimal qz = (BigDecimal) newValue;
                    if (qz.compareTo(wtjwfy) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("该金额应小于等于【委托境外机构进行研发活动发生的费用】", "DevelopJjkcEdit_5", "taxc-tccit"));
                        getModel().setValue("wtyfxmmxamount", 0, rowIndex);
                        return;
                    }
                }
                // Example: zzyfhz row 7 = 1000, wtyfxmmx row 0 = 500 and row 2 = 200 give 1000 +
                // 400 + 200 = 1600, which is written to row 0 of the calculation grid.
                if (("zzyfhzamount".equals(name) && rowIndex == 7) || ("wtyfxmmxamount".equals(name) && (rowIndex == 0 || rowIndex == 2))) {
                    //年度研发费用小计 = zzyfhz第8行 + wtyfxmmx第1行 * 0.8 + wtyfxmmx第3行
                    BigDecimal sum = BigDecimal.ZERO;
                    sum = sum.add((BigDecimal) getModel().getValue("zzyfhzamount", 7))
                            .add(((BigDecimal) getModel().getValue("wtyfxmmxamount", 0)).multiply(new BigDecimal("0.8")))
                            .add((BigDecimal) getModel().getValue("wtyfxmmxamount", 2));
                    getModel().setValue("yffyjjkcjejsamount", sum, 0);
                }
                //“其中：本年费用化金额”+“其中：本年资本化金额”应等于年度研发费用小计
                if ("yffyjjkcjejsamount".equals(name) && (rowIndex == 1 || rowIndex == 2)) {
                    BigDecimal fyxj = (BigDecimal) getModel().getValue("yffyjjkcjejsamount", 0);
                    BigDecimal fyhje = (BigDecimal) getModel().getValue("yffyjjkcjejsamount", 1);
                    BigDecimal zbhje = (BigDecimal) getModel().getValue("yffyjjkcjejsamount", 2);
                    BigDecimal add = fyhje.add(zbhje);
                    int compareTo = add.compareTo(fyxj);
                    if (compareTo != 0 && dataChange) {
                        this.getView().showTipNotification(ResManager.loadKDString("【其中：本年费用化金额】+【其中：本年资本化金额】应等于年度研发费用小计，请检查数据", "DevelopJjkcEdit_6", "taxc-tccit"));
                        if (compareTo > 0) {
                            dataChange = Boolean.FALSE;
                            getModel().setValue("yffyjjkcjejsamount", 0, rowIndex);
                        }
                        return;
                    }
                }
                // Example: row 5 = 900 and row 6 = 300 give row 7 = 600. That write can in turn
                // update row 10 through the next formula.
                if ("yffyjjkcjejsamount".equals(name) && (rowIndex == 5 || rowIndex == 6)) {
                    //第8行 = 第6行 - 第7行
                    BigDecimal sum = BigDecimal.ZERO;
                    sum = sum.add((BigDecimal) getModel().getValue("yffyjjkcjejsamount", 5))
                            .subtract((BigDecimal) (getModel().getValue("yffyjjkcjejsamount", 6)));
                    getModel().setValue("yffyjjkcjejsamount", sum, 7);
                }
                // Row 10 is row 7 minus row 8 minus row 9, where row 9 holds the prior declared
                // figure. Example: 600 − 100 − 50 = 450.
                if ("yffyjjkcjejsamount".equals(name) && (rowIndex == 7 || rowIndex == 8 || rowIndex == 9)) {
                    BigDecimal sum = BigDecimal.ZERO;
                    BigDecimal yhndkcze = sum.add((BigDecimal) getModel().getValue("yffyjjkcjejsamount", 7))
                            .subtract((BigDecimal) (getModel().getValue("yffyjjkcjejsamount", 8)))
                            .subtract((BigDecimal) (getModel().getValue("yffyjjkcjejsamount", 9)));
                    getModel().setValue("yffyjjkcjejsamount", yhndkcze, 10);

                }

                // Item 15 is recomputed only under declare type 1 or for 2023 and later. Item 18
                // takes the absolute value of row 10 when that value is negative and zero
                // otherwise. Example: row 10 = −120 gives item 18 = 120, and row 10 = 450 gives 0.
                if ("yffyjjkcjejsamount".equals(name) && (rowIndex == 10 || rowIndex == index14)) {
                    //第15项 = 第11项金额 * 加计扣除比例 / 100
                    if ("1".equals(declaretype) || isCal) {
                        int index15 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "15");
                        getModel().setValue("yffyjjkcjejsamount", getDevelopFee12(), index15);
                    }
                    //第11行为负数时，取其绝对值写入第18项
                    BigDecimal yhndkcze = (BigDecimal) getModel().getValue("yffyjjkcjejsamount", 10);
                    int index18 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "18");

                    getModel().setValue("yffyjjkcjejsamount", yhndkcze.compareTo(BigDecimal.ZERO) < 0 ? yhndkcze.abs() : BigDecimal.ZERO, index18);
                }

            }

            // Sits outside the initialised check, so the ratio is reloaded whenever the
            // manufacture flag changes and a year exists.
            if (IS_MANUFACTURE_RATE.equals(name)) {
                setDeductionRate(currentyear, IS_MANUFACTURE_RATE);
            }
            if (DECLARETYPE.equals(name)) {
                isShowFieldAndSetValue(newValue);
                if ("1".equals(newValue)) {
                    // Under declare type 1 the ratio comes from the deduction type when one is
                    // set, and from the manufacture flag otherwise.
                    setDeductionRate(currentyear, Objects.nonNull(getModel().getValue(DEDUCTIONTYPE)) ? DEDUCTIONTYPE : IS_MANUFACTURE_RATE);
                }
            }
        }

        // Without a year, a non-null declare type or business end date is refused and reset to "".
        // A null value is let through so clearing the field is not blocked.
        if(null == year && (DECLARETYPE.equals(name) || "busenddate".equals(name)) && Objects.nonNull(newValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写年度值", "DevelopJjkcEdit_7", "taxc-tccit"));
            this.getModel().setValue(name, "");
            return;
        }

        if("busenddate".equals(name)) {
            // Clearing the end date also clears the start date, which is always derived from it.
            if (Objects.isNull(newValue)) {
                this.getModel().setValue("busstartdate",null);
                return;
            }

            Date busenddate = (Date)newValue;
            Date enddate = DateUtils.getLastDateOfMonth1(busenddate);
            int yearOfDate = DateUtils.getYearOfDate(year);
            int busEndDateYear = DateUtils.getYearOfDate(busenddate);
            // The end date must fall in the ledger year and equal the last date of its month as
            // getLastDateOfMonth1 returns it. The start date then becomes 1 January of that year.
            // Example for 2024: 2024-06-30 is accepted with start 2024-01-01, while 2024-06-15 and
            // 2023-12-31 are refused and cleared.
            if (busEndDateYear == yearOfDate && enddate.compareTo(busenddate) == 0) {
                this.getModel().setValue("busstartdate", DateUtils.getFirstDateOfYear(busenddate));
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("业务期间止只能为%s年度内月末最后一天", "DevelopJjkcEdit_9", "taxc-tccit"), yearOfDate));
                this.getModel().setValue(name, "");
            }
        }
    }

    /**
     * Looks up a declared annual return with getLastYearSbbid, then reads yfhdfyje from that
     * return's detail row whose ewblxh is "52". The result is zero when no return is found or the
     * row does not exist.
     */
    private BigDecimal getYqndjzje(Date year, DynamicObject org1) {
        String lastYearSbbid = getLastYearSbbid(org1.getString("id"), year);
        if (StringUtils.isNotBlank(lastYearSbbid)) {
            QFilter ewblxhFilter = new QFilter("ewblxh", "=", "52");
            QFilter sbbidFilter = new QFilter("sbbid", "=", lastYearSbbid);
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle("tccit_qysds_a107012_mx", "yfhdfyje", new QFilter[]{ewblxhFilter, sbbidFilter});
            if (dyo != null) {
                return dyo.getBigDecimal("yfhdfyje");
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the first row whose item column equals itemValue, converted from 1-based seq to a
     * 0-based index. When no row matches, orElse(0) makes the result −1. Example: with items 12
     * and 13 hidden, item "14" has seq 12 and gives 11.
     */
    private int getIndex(String entity, String itemType, String itemValue) {
        DynamicObjectCollection entityList = this.getModel().getEntryEntity(entity);
        Optional<DynamicObject> entityObj = entityList.stream().filter(e -> e.getString(itemType).equals(itemValue)).findFirst();
        return (int) entityObj.map(dynamicObject -> dynamicObject.getInt("seq")).orElse(0) - 1;
    }

    /**
     * Declare type "1" shows the manufacture flag and the deduction-type base data and hides the
     * other pair. Type "2" does the reverse and sets the item 14 ratio to 100 from 2023, or 0
     * before. For 2023 and later, item 15 is then recomputed and locked under either type.
     */
    private void isShowFieldAndSetValue(Object newValue) {
        Date year = (Date)getModel().getValue("year");
        boolean isCal = year == null ? false : year.compareTo(DateUtils.stringToDate("2023-01-01")) >= 0;
        int index15 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "15");
        if ("1".equals(newValue)) {
            // 是否为制造企业、研发费用加计扣除类型显示，加计扣除比例、可扣除类型隐藏
            setFieldStatus(IS_MANUFACTURE_RATE, true);
            setFieldStatus("jjkcbljjsff", false);
            getModel().setValue("jjkcbljjsff", "");
            setFieldStatus(YJ_DEDUCTIONTYPE, true);
            setFieldStatus(DEDUCTIONTYPE, false);
            getModel().setValue(DEDUCTIONTYPE, null);

        }
        if ("2".equals(newValue)) {
            // 是否为制造企业、研发费用加计扣除类型隐藏，加计扣除比例、可扣除类型显示
            setFieldStatus(IS_MANUFACTURE_RATE, false);
            setFieldStatus("jjkcbljjsff", true);
            BigDecimal value14 = isCal == true ? BigDecimal.valueOf(100) : BigDecimal.ZERO;
            getModel().setValue("yffyjjkcjejsamount", value14, getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "14"));
            // Item 15 is unlocked here for type "2", but from 2023 the step below locks it again
            // right away.
            getView().setEnable(true, index15, "yffyjjkcjejsamount");
            setFieldStatus(DEDUCTIONTYPE, true);
            setFieldStatus(YJ_DEDUCTIONTYPE, false);
            getModel().setValue(YJ_DEDUCTIONTYPE, null);

            //设置业务开始结束日期为空
            getModel().setValue("busstartdate", "");
            getModel().setValue("busenddate", "");
        }
        if(isCal) {
            getModel().setValue("yffyjjkcjejsamount", getDevelopFee12(), index15);
            getView().setEnable(false, index15, "yffyjjkcjejsamount");
        }
    }

    /**
     * Visibility and mandatory input change together, so a hidden field is never required on save.
     */
    private void setFieldStatus(String field, boolean status) {
        this.getView().setVisible(status, field);
        FieldEdit control1 = this.getControl(field);
        control1.setMustInput(status);
    }

    private void initData() {
        // 初始化为false, 表示还未完成初始化
        this.getPageCache().put(isInitialKey,Boolean.FALSE.toString());
        BillModel model = (BillModel) this.getModel();
        Long pkValue = (Long) model.getPKValue();
        Date year = (Date)getModel().getValue("year");
        boolean isHide =year.compareTo(DateUtils.stringToDate("2023-01-01")) >= 0;
        // A new bill (key null or 0) gets zero-filled grids. A saved bill has its grids rebuilt
        // from the flat save fields, which are the stored copy of every grid amount.
        if (pkValue == null || pkValue == 0L) {
            initEmptySubEntrys("wtyfxmmx");
            initEmptySubEntrys("zzyfhz");
            iniYffyjjkcjejs(isHide, year);
        }else {
            loadSavedSubEntrys("wtyfxmmx");
            loadSavedSubEntrys("zzyfhz");
            if(isHide){
                loadSavedSubEntrys("yffyjjkcjejs", Arrays.asList("12", "13","16","17"));
            } else {
                loadSavedSubEntrys("yffyjjkcjejs");
            }
        }
        this.getModel().setDataChanged(false);
        getPageCache().put(isInitialKey,Boolean.TRUE.toString());
    }

    /**
     * Creates the calculation grid for a new bill, hiding the four items from 2023. Row 9 gets the
     * prior declared figure only when both organisation and year are known.
     */
    private void iniYffyjjkcjejs(boolean isHide, Date year){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(isHide){
            initEmptySubEntrys("yffyjjkcjejs", Arrays.asList("12", "13","16","17"));
        } else {
            initEmptySubEntrys("yffyjjkcjejs");
        }
        if(org != null && year != null) {
            getModel().setValue("yffyjjkcjejsamount", getYqndjzje(year,org), 9);
        }
    }

    /**
     * 加载已保存的子表数据,含选择框类型
     * @param entryType 子表前缀
     */
    private void loadSavedSubEntrys(String entryType, List<String> hideRow) {
        String itemtypeKey = formatKey(entryType, ITEMTYPE);
        String amountKey = formatKey(entryType, AMOUNT);
        ComboEdit comboEdit = this.getControl(itemtypeKey);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        List<ValueMapItem> needComboItems = comboItems.stream().filter(e -> !hideRow.contains(e.getValue()))
                .collect(Collectors.toList());
        int size = needComboItems.size();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryType + "entity");
        this.getModel().batchCreateNewEntryRow(entryType + "entity", size);
        //隐藏行的保存字段先置零
        hideRow.forEach(e -> {
            DevJjkcAmtMapEnum amtMapEnum = DevJjkcAmtMapEnum.byAmt(amountKey, Integer.parseInt(e) - 1);
            this.getModel().setValue(amtMapEnum.getSaveKey(), BigDecimal.ZERO);
        });
        for (int i = 0; i < size; i++) {
            ValueMapItem comboItem = needComboItems.get(i);
            this.getModel().setValue(itemtypeKey, comboItem.getValue(), i);
            DevJjkcAmtMapEnum amtMapEnum = DevJjkcAmtMapEnum.byAmt(amountKey, Integer.parseInt(comboItem.getValue()) - 1);
            if (amtMapEnum != null) {
                BigDecimal savedValue = (BigDecimal) this.getModel().getValue(amtMapEnum.getSaveKey());
                this.getModel().setValue(amountKey, savedValue, i);
            } else {
                this.getModel().setValue(amountKey, 0, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(entryType + "entity");
        setAmountDisable(entryType, size);
    }

    /**
     * 加载已保存的子表数据
     * @param entryType 子表前缀
     */
    private void loadSavedSubEntrys(String entryType) {
        String itemtypeKey = formatKey(entryType, ITEMTYPE);
        String amountKey = formatKey(entryType, AMOUNT);
        ComboEdit comboEdit = this.getControl(itemtypeKey);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        int size = comboItems.size();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryType + "entity");
        this.getModel().batchCreateNewEntryRow(entryType + "entity", size);
        for (int i = 0; i < size; i++) {
            ValueMapItem comboItem = comboItems.get(i);
            this.getModel().setValue(itemtypeKey, comboItem.getValue(), i);
            DevJjkcAmtMapEnum amtMapEnum = DevJjkcAmtMapEnum.byAmt(amountKey, Integer.parseInt(comboItem.getValue()) - 1);
            if (amtMapEnum != null) {
                BigDecimal savedValue = (BigDecimal) this.getModel().getValue(amtMapEnum.getSaveKey());
                this.getModel().setValue(amountKey, savedValue, i);
            } else {
                this.getModel().setValue(amountKey, 0, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(entryType + "entity");
        setAmountDisable(entryType, size);
    }

    /**
     * 初始化空的子表数据,含选择框
     * @param entryType 子表前缀
     */
    private void initEmptySubEntrys(String entryType, List<String> hideRow) {
        String itemtypeKey = formatKey(entryType, ITEMTYPE);
        String amountKey = formatKey(entryType, AMOUNT);
        ComboEdit comboEdit = this.getControl(itemtypeKey);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        List<ValueMapItem> needComboItems = comboItems.stream().filter(e -> !hideRow.contains(e.getValue()))
                .collect(Collectors.toList());
        int size = needComboItems.size();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryType + "entity");
        this.getModel().batchCreateNewEntryRow(entryType + "entity", size);
        int i = 0;
        for (ValueMapItem comboItem : needComboItems) {
            this.getModel().setValue(itemtypeKey, comboItem.getValue(), i);
            this.getModel().setValue(amountKey, 0, i++);
        }
        this.getModel().endInit();
        this.getView().updateView(entryType + "entity");
        setAmountDisable(entryType,size);
    }

    /**
     * 初始化空的子表数据
     * @param entryType 子表前缀
     */
    private void initEmptySubEntrys(String entryType) {
        String itemtypeKey = formatKey(entryType, ITEMTYPE);
        String amountKey = formatKey(entryType, AMOUNT);
        ComboEdit comboEdit = this.getControl(itemtypeKey);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        int size = comboItems.size();
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryType + "entity");
        this.getModel().batchCreateNewEntryRow(entryType + "entity", size);
        for (int i = 0; i < size; i++) {
            ValueMapItem comboItem = comboItems.get(i);
            this.getModel().setValue(itemtypeKey, comboItem.getValue(), i);
            this.getModel().setValue(amountKey, 0, i);
        }
        this.getModel().endInit();
        this.getView().updateView(entryType + "entity");
        setAmountDisable(entryType,size);
    }

    /**
     * 格式化字段key
     * @param entryType 子表前缀
     * @return 子表前缀与列名拼接的字段key
     */
    private String formatKey(String entryType, String columnType){
        // Example: "zzyfhz" and "amount" give "zzyfhzamount", the amount column key of that grid.
        return entryType + columnType;
    }

    /**
     * 金额字段设置不可为编辑属性
     * @param entryType 子表前缀
     * @param size 分录行数
     */
    private void setAmountDisable(String entryType, int size){
        String amountKey = formatKey(entryType, AMOUNT);
        if (! noNeedDisableLastRowSet.contains(entryType)) {
            this.getView().setEnable(false, size - 1, amountKey);
        } else {
            int index14 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "14");
            this.getView().setEnable(false, index14, amountKey);
            int index15 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "15");
            this.getView().setEnable(false, index15, amountKey);
            int index18 = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "18");
            this.getView().setEnable(false, index18, amountKey);
            Integer[] integers = disableAmountRow.get(entryType);
            if (integers != null) {
                for (Integer index : integers) {
                    this.getView().setEnable(false, index, amountKey);
                }
            }
        }
    }

    /**
     * 根据上一年度年度纳税申报主表得到申报表id
     * @param orgid 组织id
     * @param year 所属年度
     * @return 已申报的申报表id，不存在时为null
     */
    private String  getLastYearSbbid(String orgid, Date year){

        Date skssqq = DateUtils.getFirstDateOfYear(year);
        Date skssqz = DateUtils.getLastDateOfYear(year);
        DynamicObject sbb = YbnsrService.queryYbnsr(orgid, "qysdsnb", DateUtils.format(skssqq), DateUtils.format(skssqz),-12,null);
        if (sbb != null) {
            String declarestatus = sbb.getString("declarestatus");
            String billstatus = sbb.getString("billstatus");
            if (!"A".equals(billstatus) && "declared".equals(declarestatus)){
                return sbb.getString("id");
            }
        }
        return null;
    }


    /**
     * Reads the industry code id from the organisation's tax main data and resolves it to its root
     * code. When the query fails or returns no data, it logs an error and returns the empty
     * string.
     */
    private String getIndustryByOrgId(Long orgId) {
        String industry = "";
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Long codeandname = result.getData().getLong("codeandname.id");
            industry = getIndustry(codeandname);
        } else {
            logger.error("组织机构{}：没有配置所属行业！", orgId);
        }
        return industry;
    }

    /**
     * Climbs parent links recursively while parent is non-zero and returns the number of the top
     * ancestor. Example: a child under a parent under a root numbered "C" returns "C". A lower
     * number is used only if every level above it has an empty number.
     */
    private String getIndustry(Long fid) {
        DynamicObject industryChild = QueryServiceHelper.queryOne("tpo_tcvat_industrycode", "number,parent", new QFilter[]{new QFilter("id", "=", fid)});
        String number = "";
        if (industryChild.getLong("parent") != 0) {
            number = getIndustry(industryChild.getLong("parent"));
        }
        if (StringUtils.isEmpty(number)) {
            return industryChild.getString("number");
        }
        return number;
    }

    /**
     * On a new bill whose grid has no rows yet, the grid is zero-filled. Otherwise it is rebuilt
     * from the save fields with every item shown, then the dirty flag is cleared so a tab switch
     * does not count as an edit.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String key = this.TAB_ENTITY.get(tabKey);
        BillModel model = (BillModel) this.getModel();
        Long pkValue = (Long) model.getPKValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key+"entity");
        if ((pkValue == null || pkValue == 0L) && CollectionUtils.isEmpty(entryEntity)) {
            this.initEmptySubEntrys(key);
        } else {
            this.loadSavedSubEntrys(key);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Writes a ratio into the item 14 row. For the manufacture-flag property, "1" reads assist
     * number "YFJJ-KCBL(TS)" and any other non-null value reads "YFFY-JJKC". For the
     * deduction-type property, "2" also sets the flag to "1" and reads the first number, and any
     * other non-null value sets "0" and reads the second. A null source changes nothing.
     */
    private void setDeductionRate(int currentyear,String property){
        int index = getIndex("yffyjjkcjejsentity", "yffyjjkcjejsitemtype", "14");
        if(property.equals(IS_MANUFACTURE_RATE)){
            Object ismanufacturerate = this.getModel().getValue(IS_MANUFACTURE_RATE);
            if(null != ismanufacturerate) {
                if (ismanufacturerate.equals("1")) {
                    BigDecimal deductionRate = getDeductionRate(currentyear, "YFJJ-KCBL(TS)");
                    this.getModel().setValue("yffyjjkcjejsamount", deductionRate,index);
                } else {
                    BigDecimal deductionRate = getDeductionRate(currentyear, "YFFY-JJKC");
                    this.getModel().setValue("yffyjjkcjejsamount", deductionRate,index);
                }
            }
        }else{
            Object deductiontype = this.getModel().getValue(DEDUCTIONTYPE);
            if(null != deductiontype){
                if(deductiontype.equals("2")){
                    this.getModel().setValue(IS_MANUFACTURE_RATE, "1");
                    BigDecimal deductionRate = getDeductionRate(currentyear, "YFJJ-KCBL(TS)");
                    this.getModel().setValue("yffyjjkcjejsamount", deductionRate,index);
                }else{
                    this.getModel().setValue(IS_MANUFACTURE_RATE, "0");
                    BigDecimal deductionRate = getDeductionRate(currentyear, "YFFY-JJKC");
                    this.getModel().setValue("yffyjjkcjejsamount", deductionRate,index);
                }
            }
        }
    }

    /**
     * Returns the value of the first enabled assist entry, in query order, whose years cover the
     * given year; a missing start or end date leaves that side open. The result is zero when no
     * entry matches. Example: entries 2018–2022 at 75 and 2023 with no end at 100 give 75 for 2020
     * and 100 for 2024.
     */
    private BigDecimal getDeductionRate(int year,String number){
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter statusFilter = new QFilter("entryentity.fstatus1", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("tpo_tcvat_assist",
                "entryentity.fvalue1,entryentity.startdate,entryentity.enddate", new QFilter[]{numberFilter,statusFilter});
        for (DynamicObject dynamicObject : rows) {
            int startyear = 0;
            int endyear  = 0;
            Date startdate = dynamicObject.getDate("entryentity.startdate");
            Date enddate = dynamicObject.getDate("entryentity.enddate");
            if(null == startdate && null == enddate){
                return dynamicObject.getBigDecimal("entryentity.fvalue1");            }
            if(null != startdate && null == enddate){
                startyear = DateUtils.getYearOfDate(startdate);
                if(year >= startyear){
                    return dynamicObject.getBigDecimal("entryentity.fvalue1");
                }else {
                    continue;
                }
            }

            if(null == startdate && null != enddate){
                endyear = DateUtils.getYearOfDate(enddate);
                if(year <= endyear){
                    return dynamicObject.getBigDecimal("entryentity.fvalue1");
                }else {
                    continue;
                }
            }

            if(null != startdate && null != enddate){
                startyear = DateUtils.getYearOfDate(startdate);
                endyear = DateUtils.getYearOfDate(enddate);
                if(startyear <= year && year <= endyear){
                    return dynamicObject.getBigDecimal("entryentity.fvalue1");
                }else {
                    continue;
                }
            }

        }
        return new BigDecimal(0);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Without a year the method shows a tip and returns without setting any filter. With a
        // year it keeps numbers "110", "121" and "122" of business definition "CIT-YFJJKC" that
        // are valid from on or before the year and expire on or after it or never.
        if("jjkcbljjsff".equals(name)) {
            Object year = getModel().getValue("year");
            if(Objects.isNull(year)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择年度", "DevelopJjkcEdit_8", "taxc-tccit"));
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter listFilter = new QFilter("number", "in", new String[]{"110", "121", "122"});
            listFilter.and(new QFilter("bizdef.number", "=", "CIT-YFJJKC"));
            listFilter.and(new QFilter("validfrom", "<=", year).and(new QFilter("expired", ">=", year).or(new QFilter("expired", "is null", null))));
            listShowParameter.getListFilterParameter().setFilter(listFilter);
        }
        //研发费用加计扣除类型的获取
        if(YJ_DEDUCTIONTYPE.equals(name)){
            Date year = (Date)getModel().getValue("year");
            if(year == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择年度", "DevelopJjkcEdit_8", "taxc-tccit"));
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter typeFilter = DevelopJjkcService.createYjdeductionTypeFilter(year);
            TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
            treeFilterParameter.setQFilters(Lists.newArrayList(typeFilter));
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(typeFilter);
            listFilterParameter.getQFilters().add(new QFilter("isleaf", "=","1"));
        }
    }

    /**
     * During import, the candidates for jjkcbljjsff are cut to the first one that belongs to
     * business definition "CIT-YFJJKC". When none belongs, the candidate list is left unchanged.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            BasedataItem key = entry.getKey();
            List<Object> value = entry.getValue();
            if (key.getFieldKey().equals("jjkcbljjsff")) {
                for (Object o : value) {
                    boolean exists = QueryServiceHelper.exists("tpo_tccit_bizdef_entry", new QFilter[]{(new QFilter("bizdef.number", "=", "CIT-YFJJKC")).and(new QFilter("id", "=", o))});
                    if (exists) {
                        entry.setValue(Collections.singletonList(o));
                        break;
                    }
                }
            }
        }
    }
}
