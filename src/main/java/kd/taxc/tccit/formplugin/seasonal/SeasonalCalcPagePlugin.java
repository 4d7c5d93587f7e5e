/*
 * Builds, stores and shows the seasonal prepayment calculation table of a head or branch
 * organisation for one tax period, as a tree entry grid. Page creation, an edit of an open amount,
 * and calcSummery all read the custom parameters (orgid, skssqq, skssqz, draftpurpose, levytype
 * and others) to pick a path. Levytype czzs with business type 1 or 2 builds head rows, czzs with
 * type 3 builds branch rows, and any other levytype builds the hdzs rows. A head or hdzs build
 * loads dynamicData, records the concrete dynamic item numbers in the summary service, and then
 * has rebuildHeadItemType and refreshHeadLevel read them before buildTree assigns tree ids through
 * keyIds; that order is required. Each build replaces the period's stored rows of its type, and
 * the czzs path may then rewrite the branch tax split rows.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.SeasonCalcObserver;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.utils.SeasonalNameTypeUtils;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * @Description 分支机构/总机构推算表
 */
public class SeasonalCalcPagePlugin extends AbstractEngine implements SeasonCalcObserver, IDraftTypeObserver {
    /**
     * Property names used both on the form model and on the stored calculation detail records.
     */
    private static final String PEOPLE_AVG = "peopleavg";
    private static final String ASSETS_AVG = "assetsavg";
    private static final String BUSINESS_TYPE = "businesstype";
    private static final String IS_SMALL_TYPE = "matchsmall";
    private static final String MYPARENTID = "myparentid";
    private static final String MYPKID = "mypkid";
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String NAME = "name";
    private static final String SUM_AMOUNT = "sumamount";
    private static final String ORGID = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TYPE = "type";
    private static final String IS_SMALL = "issmall";
    private static final String ENTITY_NAME = "treeentryentity";
    /**
     * 需要特殊处理的行
     */
    private static final ArrayList<String> SPECIAL_EXTENDS = Lists.newArrayList("12(1)", "12(2)", "12(3)", "12(4)", "12(5)");

    /**
     * Maps an item number to its tree primary key. getPkId fills it as buildTree walks the shown
     * list, and getParentId reads it, so a parent must come before its children in that list, e.g.
     * "6" before "6a". Entries are overwritten between builds, never cleared.
     */
    private Map<String, Long> keyIds = new HashMap<>();


    /**
     * 总机构审核页面需要显示的栏次
     */
    private static final List<String> headItemTypes = Lists.newArrayList("1", "2", "3", "4", "5", "6", "6a", "6a(X)", "6b", "6b(X)", "6c", "6c(X)", "6d", "6d(X)", "6e", "6e(X)", "7", "7(X)", "8", "9", "10", "11", "12", "12(X)", "13", "14", "15", "16", "17", "17(1)", "18", "18(1)", "19", "19(1)", "19(2)", "20", "21", "22");

    /**
     * 参与计算
     */
    private static List<String> calcList = Lists.newArrayList("6a(X)", "6b(X)", "6c(X)", "6d(X)", "6e(X)", "6a", "6b", "6c", "6d", "6e", "7(X)", "17(1)", "18(1)", "19(1)", "19(2)", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12(X)", "12(1)", "12(2)", "12(3)", "12(4)", "12(5)", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22");

    /**
     * 总机构审核页面实际上显示的栏次
     */
    private List<String> showHeadItemTypes = new ArrayList<>();

    /**
     * 可能具有动态行的栏次
     */
    private final Set<String> dynamicRows = Sets.newHashSet("6a(X)", "6b(X)", "6c(X)", "6d(X)", "6e(X)", "7(X)", "3.X");


    /**
     * 一级栏次
     */
    private static Set<String> HEAD_LEVEL1 = Sets.newHashSet("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22");

    /**
     * 二级栏次
     */
    private static Set<String> HEAD_LEVEL2 = Sets.newHashSet("6a", "6b", "6c", "6d", "6e", "7(X)", "12(1)", "12(X)", "17(1)", "18(1)", "19(1)", "19(2)", "12(2)", "12(3)", "12(4)", "12(5)", "3.X");

    /**
     * These static level sets are templates; refreshHeadLevel builds per-instance copies from them.
     */
    private static Set<String> HEAD_LEVEL3 = Sets.newHashSet("6a(X)", "6b(X)", "6c(X)", "6d(X)", "6e(1)", "6e(2)", "6e(3)");

    /**
     * Per-instance level-2 set in which refreshHeadLevel swaps placeholders such as "7(X)" for the
     * recorded item numbers; getParentId reads it.
     */
    private Set<String> headLevel2 = Sets.newHashSet(HEAD_LEVEL2);

    /**
     * Level-3 counterpart of headLevel2; its members take their parent key from the first two
     * characters of the item number.
     */
    private Set<String> headLevel3 = Sets.newHashSet(HEAD_LEVEL3);
    /**
     * 分支机构核定分成页面需要显示的栏次
     */
    public final List<String> branchItemTypes = Lists.newArrayList("1", "2", "3", "4", "5");

    /**
     * 分支机构审核页面需要显示的栏次
     */
    public final List<String> hdzsItemTypes = Lists.newArrayList("1", "2", "3", "3.X", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14");


    /**
     * 参与计算
     */
    private static List<String> hdzsCalcList = Lists.newArrayList("1", "2", "3.X", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14");

    /**
     * Matches every non-digit character; getParentId strips these so that a level-2 item such as
     * "6a" finds its parent "6".
     */
    private static Pattern pattern = Pattern.compile("[^0-9]");

    /**
     * 总机构动态查询数据
     */
    private Map<String, DynamicObjectCollection> dynamicData;

    /**
     * 实体服务
     */
    private SeasonalCalcSummaryPageService seasonalCalcSummaryPageService = new SeasonalCalcSummaryPageService();

    /**
     * 计算分摊服务类
     */
    private ApportionService apportionService = new ApportionService();

    /**
     * Checks whether a tax split may be calculated and reads the split rows already stored for the
     * period.
     */
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    /**
     * No setup is done here; the services are created as field initialisers.
     */
    @Override
    public void initialize() {
    }

    /**
     * 初始化草稿数据
     *
     * @param e the object containing the event data specific to the
     *          event and the event source.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityId = this.getView().getEntityId();
        // Plugin class name derived from the entity id; it goes into the grandparent page cache
        // under draftDataDtoPluginName.
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        //获取父页面
        if (this.getView().getParentView() != null) {
            // When a parent view exists, the cache used belongs to the parent's parent view; the
            // three keys below tell that page which draft page, entry entity and plugin to use.
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        if (parentPageCache != null) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", ENTITY_NAME);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams1.get("orgid");
        String skssqq = (String) customParams1.get(SKSSQQ);
        String skssqz = (String) customParams1.get(SKSSQZ);
        // draftpurpose defaults to nssb and billstatus to A. Only status A triggers a fresh
        // calculation below; any other status reloads the stored rows.
        String draftpurpose = (String) customParams1.getOrDefault("draftpurpose", "nssb");
        String billstatus = (String)customParams1.getOrDefault("billstatus", "A");
        // 获取企业所有应税收入、从业人数、资产总金额分支机构类型
        String businesstype = seasonalCalcSummaryPageService.getBusinesstype(orgid, skssqq, skssqz,draftpurpose);
        //获取平均从业人数(目标人数*占比)
        BigDecimal peopleavg = seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "people",customParams1).setScale(0, RoundingMode.HALF_UP);
        getModel().setValue(PEOPLE_AVG, peopleavg);
        //获取平均资产总额(目标资产*占比)
        BigDecimal zcze = seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "assets",customParams1);
        getModel().setValue(ASSETS_AVG, zcze);
        getModel().setValue(BUSINESS_TYPE, businesstype);

        // The averages and the business type are also written back into the custom parameters as
        // strings, so the calculation and the draft update below receive them through the same
        // map.
        customParams1.put(PEOPLE_AVG, String.valueOf(peopleavg));
        customParams1.put(ASSETS_AVG, String.valueOf(zcze));
        customParams1.put(BUSINESS_TYPE, businesstype);
        //按分支机构类型计算
        this.calc(businesstype, customParams1,billstatus.equals("A"));
        //更新季度预缴草稿数据
        seasonalCalcSummaryPageService.updateSeasonalDraftData(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), customParams1);
    }

    /**
     * @param e the source of the event.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a change that spans several rows is
        // handled as an edit of its first row.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        Map<String, Object> customParams1 = this.getView().getFormShowParameter().getCustomParams();
        // orgid and the period bounds come from string parameters; a missing or non-numeric orgid
        // makes parseLong throw.
        Long orgid = Long.parseLong((String) customParams1.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams1.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams1.get(SKSSQZ));
        String levytype = (String)customParams1.getOrDefault("levytype","czzs");
        String businesstype = (String) getModel().getValue(BUSINESS_TYPE);
        if (SUM_AMOUNT.equals(name)) {
            String itemNo = dataEntity.getString(ITEM_NO);
            // Only sumamount edits on these item numbers lead to a recalculation; edits to any
            // other row or column do nothing here.
            if (Lists.newArrayList("4", "5", "8", "13", "14", "20", "3", "10", "12").contains(itemNo)) {
                // Items 3, 12 and 20 must lie between 0 and 1 inclusive. For example, 1.2 is
                // rolled back to the old value and an error is shown, with nothing saved or
                // recalculated.
                if (Lists.newArrayList("3", "12", "20").contains(itemNo)
                        && (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) < 0 || ((BigDecimal) newValue).compareTo(BigDecimal.ONE) > 0)) {
                    rollbackPropertyChange(e);
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入0~1以内的数值", "SeasonalCalcPagePlugin_0", "taxc-tccit", new Object[0]));
                    return;
                }
                QFilter orgFilter = new QFilter(ORGID, "=", orgid);
                QFilter skssqqFilter = new QFilter(SKSSQQ, "=", skssqq);
                QFilter skssqzFilter = new QFilter(SKSSQZ, "=", skssqz);
                DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams1);
                // 修改数据map
                seasonalCalcSummaryPageService.putDataMap(itemNo, "sumamount", ((BigDecimal)newValue));
                // Item 3 is stored under type 2, the record type buildBranchOfficeSummary writes;
                // all other items use head type 1.
                String type = itemNo.equals("3")?"2":"1";
                seasonalCalcSummaryPageService.updateData(orgFilter, skssqqFilter, skssqzFilter, itemNo, (BigDecimal)newValue,type,draftTypeObjectVo);
                this.calc(businesstype, customParams1, true);
                seasonalCalcSummaryPageService.updateSeasonalDraftData(orgid, skssqq, skssqz, customParams1);
                getView().updateView(ENTITY_NAME);
                getView().sendFormAction(this.getView());
                // The czzs path locks rows by business type. Other levy types use the hdzs lock
                // set, where only items 10 and 12 stay editable.
                if ("czzs".equals(levytype))
                    setLockRows(businesstype);
                else
                    setLockRows();
                LocaleString msg = new LocaleString(ResManager.loadKDString("请稍等", "SeasonalCalcPagePlugin_1", "taxc-tccit", new Object[0]));
                // Shows a loading mask for 2000 ms after the refresh.
                this.getView().showLoading(msg, 2000);
            }

        }
    }

    /**
     * Builds or reloads the table rows and fills the grid. With calc true, rows are rebuilt from
     * source data and saved. With calc false, the rows already stored for the period are read back
     * through queryCurrentPeriod (type 1 for head, 2 for branch). Under czzs, a business type
     * other than 1, 2 or 3 leaves the grid unchanged and only runs locking and the split step.
     */
    private void calc(String businesstype, Map<String, Object> customParams1, boolean calc) {
        String levytype = (String) customParams1.getOrDefault("levytype","czzs");
        if ("czzs".equals(levytype))
        {
            if ("1".equals(businesstype) || "2".equals(businesstype)) {
                //执行总机构汇总方法
                dynamicData = initDynamicRows(dynamicRows, customParams1);
                // With calc false, the stored records decide which items appear and in what order,
                // because showHeadItemTypes is rebuilt only during a fresh head build.
                DynamicObject[] dynamicObjects = calc?buildHeadOfficeSummary(dynamicData, businesstype, customParams1):seasonalCalcSummaryPageService.queryCurrentPeriod(customParams1,"1");
                List<String> showItemTypes = calc ? showHeadItemTypes : Arrays.stream(dynamicObjects).map(s -> s.getString(ITEM_TYPE)).collect(Collectors.toList());
                queryHeadData(dynamicObjects, showItemTypes);
                TreeEntryGrid control = this.getControl(ENTITY_NAME);
                control.setCollapse(false);
                // In the workflowview scene the tree is shown collapsed; otherwise it is expanded.
                if(("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene")))){
                    control.setCollapse(true);
                }
            } else if ("3".equals(businesstype)) {
                //执行分支机构汇总方法
                DynamicObject[] dynamicObjects = calc ? buildBranchOfficeSummary(customParams1) : seasonalCalcSummaryPageService.queryCurrentPeriod(customParams1,"2");
                List<String> showItemTypes = calc ? branchItemTypes : Arrays.stream(dynamicObjects).map(s -> s.getString(ITEM_TYPE)).collect(Collectors.toList());
                queryBranchData(dynamicObjects, showItemTypes);
            }
            setLockRows(businesstype);
            // A successful split recalculation flags the parent page cache when a parent view
            // exists.
            boolean calcResult = calcTaxAmountSplitPage(customParams1,calc);
            if(calcResult && this.getView().getParentView() != null){
                this.getView().getParentView().getPageCache().put("zlbChanged",Boolean.TRUE.toString());
            }
        }else{
            //执行总机构汇总方法
            dynamicData = initDynamicRows(dynamicRows, customParams1);
            DynamicObject[] dynamicObjects = buildHdzsOfficeSummary(dynamicData, businesstype, customParams1);
            queryHdzsData(dynamicObjects);
            TreeEntryGrid control = this.getControl(ENTITY_NAME);
            control.setCollapse(false);
            if(("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene")))){
                control.setCollapse(true);
            }
            setLockRows();
        }
    }

    /**
     * Rewrites the period's per-branch tax split rows from head item 15 and the policy ratio
     * qbfzjgftbl. Returns false without writing when calc is false, when checkBeforeCalcSplit
     * rejects the parameters, or when the stored split was made from the same item 15 total and
     * ratio. Otherwise it replaces the period's type-1 split rows and returns true, which calc
     * turns into the zlbChanged flag on the parent page.
     */
    public boolean calcTaxAmountSplitPage(Map<String, Object> customParams1, boolean calc) {
        if (calc && branchCalcPageService.checkBeforeCalcSplit(customParams1)) {
            DynamicObjectCollection taxAmountCalcObj = seasonalCalcSummaryPageService.queryCurrentPeriodByItemNo(customParams1, "1", "15");
            // The item 15 total stays zero when no head row 15 is stored for the period.
            BigDecimal itemNo_15_Sum = BigDecimal.ZERO;
            if(!CollectionUtils.isEmpty(taxAmountCalcObj)){
                  itemNo_15_Sum = taxAmountCalcObj.get(0).getBigDecimal(SUM_AMOUNT);
            }
            Long orgid = Long.parseLong((String) customParams1.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String) customParams1.get(SKSSQQ));
            Date skssqz = DateUtils.stringToDate((String) customParams1.get(SKSSQZ));
            String draftpurpose = (String) customParams1.getOrDefault("draftpurpose", "nssb");
            // The policy's qbfzjgftbl is copied onto each split row, so the next run can compare
            // against it.
            DynamicObject policy = SeasonalPolicyService.getPolicy(orgid, skssqq, skssqz, draftpurpose);
            BigDecimal qbfzjgftbl = policy.getBigDecimal("qbfzjgftbl");
            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams1);
            DynamicObjectCollection seasonalSplitSjjtCollection = branchCalcPageService.querySeasonalSplitSjjtCollection(customParams1);
            // Skips the rewrite when the first stored split row still carries the current item 15
            // total and ratio, e.g. 10000 and 0.5. compareTo is used, so 0.50 and 0.5 count as
            // equal.
            if (seasonalSplitSjjtCollection.size()> 0 && seasonalSplitSjjtCollection.get(0).getBigDecimal("itemno15sum").compareTo(itemNo_15_Sum)==0 && seasonalSplitSjjtCollection.get(0).getBigDecimal("qbfzjgftbl").compareTo(qbfzjgftbl)==0){
                return false;
            }
            DynamicObject[] taxAmountSpiltDraftArray = apportionService.querySecondStepTaxSplitDraft(customParams1,draftTypeObjectVo);
            DynamicObjectCollection sum = new DynamicObjectCollection();
            for (DynamicObject taxAmountSpiltDraft : taxAmountSpiltDraftArray) {
                // A draft row without a tax organisation produces no split row.
                if (null == taxAmountSpiltDraft.getDynamicObject("taxorg")) {
                    continue;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcSplit().getNumber());
                dynamicObject.set("org", orgid);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
                dynamicObject.set("unifiedsocialcode", taxAmountSpiltDraft.getString("unifiedsocialcode"));
                dynamicObject.set("branchorgid", taxAmountSpiltDraft.getDynamicObject("taxorg").getLong("id"));
                dynamicObject.set("branchspiltratio", taxAmountSpiltDraft.getBigDecimal("rate"));
                // Branch share = rate × item 15 total × qbfzjgftbl, rounded to two places; e.g.
                // 0.25 × 10000 × 0.5 gives 1250.00.
                dynamicObject.set("branchybtse", taxAmountSpiltDraft.getBigDecimal("rate").multiply(itemNo_15_Sum).multiply(qbfzjgftbl).setScale(2, RoundingMode.HALF_UP));
                // The reduction ratio is zero, so branchreductiontax below works out to 0.00 and
                // sjybtsdse equals branchybtse, e.g. 1250.00.
                dynamicObject.set("branchreductionratio", BigDecimal.ZERO);
                dynamicObject.set("branchreductiontax", dynamicObject.getBigDecimal("branchybtse").multiply(new BigDecimal("0.4")).multiply(dynamicObject.getBigDecimal("branchreductionratio")).setScale(2, RoundingMode.HALF_UP));
                dynamicObject.set("sjybtsdse", dynamicObject.getBigDecimal("branchybtse").subtract(dynamicObject.getBigDecimal("branchreductiontax")));
                dynamicObject.set("draftnumber", customParams1.get("draftnumber"));
                dynamicObject.set("type", "1");
                dynamicObject.set("itemno15sum", itemNo_15_Sum);
                dynamicObject.set("qbfzjgftbl", qbfzjgftbl);
                sum.add(dynamicObject);
            }
            // The period's old type-1 split rows are cleared before the new set is saved. When no
            // draft row qualifies, the period is left with no split rows.
            seasonalCalcSummaryPageService.clearCurrentPeriod(orgid, skssqq, skssqz,draftTypeObjectVo.getSeasonalCalcSplit().getNumber(),"1");
            SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
            return true;
        }
        return false;
    }

    /**
     * Lock set for the non-czzs table, where only items 10 and 12 keep sumamount editable. The
     * index counts entry rows in order and serves as the row index passed to setEnable.
     */
    private void setLockRows() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_NAME);
        int index = 0;
        Set<String> headUnLockRows = Sets.newHashSet("10", "12");
        for (DynamicObject dynamicObject : entryEntity) {
            this.getView().setEnable(headUnLockRows.contains(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            index++;
        }
    }

    /**
     * Lock set for the czzs table. A branch (type 3) leaves only item 3 editable; any other type
     * leaves items 8, 13, 14 and 20 editable. The sumamount of every other row is disabled.
     */
    private void setLockRows(String businesstype) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_NAME);
        int index = 0;
        Set<String> headUnLockRows = Sets.newHashSet("8", "13", "14", "20");
        String branchUnlockRow = "3";
        for (DynamicObject dynamicObject : entryEntity) {
            if ("3".equals(businesstype)) {
                this.getView().setEnable(branchUnlockRow.equals(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            } else {
                this.getView().setEnable(headUnLockRows.contains(dynamicObject.getString(ITEM_NO)), index, SUM_AMOUNT);
            }
            index++;
        }
    }

    /**
     * 重构一下栏次的显示
     */
    private List<String> rebuildHeadItemType(List<String> headItemTypes) {
        // Rebuilds the shared showHeadItemTypes list from the given template, in order. A dynamic
        // placeholder with recorded numbers is replaced by them, e.g. "7(X)" recorded as "7(1)"
        // and "7(2)" yields both. A placeholder with nothing recorded stays as itself. "12(X)" is
        // replaced by the five items 12(1) to 12(5). getPkId and queryHdzsData read the result.
        showHeadItemTypes.clear();
        for (String headItemType : headItemTypes) {
            List<String> list = null;
            if (dynamicRows.contains(headItemType) && !CollectionUtils.isEmpty(list = seasonalCalcSummaryPageService.getDynamicItemTypeMap().get(headItemType))) {
                for (String s : list) {
                    showHeadItemTypes.add(s);
                }
            } else {
                if ("12(X)".equals(headItemType)) {
                    this.showHeadItemTypes.removeIf(s -> s.equals(headItemType));
                    showHeadItemTypes.addAll(SPECIAL_EXTENDS);
                    continue;
                }
                showHeadItemTypes.add(headItemType);
            }
        }
        return this.showHeadItemTypes;
    }


    /**
     * Loads the source records of each dynamic placeholder into a map keyed by that placeholder.
     * The build methods walk each collection to number rows 1, 2 and onward.
     */
    private Map<String, DynamicObjectCollection> initDynamicRows(Set<String> dynamicRows, Map<String, Object> customParams1) {
        Map<String, DynamicObjectCollection> map = Maps.newHashMapWithExpectedSize(dynamicRows.size());
        for (String dynamicRow : dynamicRows) {
            DynamicObjectCollection rows = seasonalCalcSummaryPageService.getDynamicRows(dynamicRow, customParams1);
            map.put(dynamicRow, rows);
        }
        return map;
    }

    /**
     * Builds the hdzs rows of type 1 in hdzsCalcList order. A dynamic placeholder yields one row
     * per source record, named from the record's rule, with its amount taken from nontaxtotal.
     * Each fixed item takes its amount from hdzsCalc. Tree ids are then assigned, the period's
     * stored type-1 rows are deleted, and the new rows are saved. If an amount has more than 13
     * integer digits, an error naming the item is shown instead and the unsaved rows are returned.
     */
    private DynamicObject[] buildHdzsOfficeSummary(Map<String, DynamicObjectCollection> dynamicData, String businesstype, Map<String, Object> customParams1) {
        //组织id
        Long orgid = Long.parseLong((String) customParams1.get("orgid"));
        //所属期起
        Date skssqq = DateUtils.stringToDate((String) customParams1.get(SKSSQQ));
        //所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams1.get(SKSSQZ));
        String draftpurpose = (String) customParams1.getOrDefault("draftpurpose", "nssb");
        // 获取动态元素获取动态的元素
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams1);
        //存储返回的集合
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> headNameMap =
                SeasonalNameTypeUtils.getInstance().getHdzsNameMap();
        for (String itemType : hdzsCalcList) {
            //获取所有动态的方法
            //需要找到对应的区间
            if (dynamicRows.contains(itemType)) {
                DynamicObjectCollection dynamicObjects = dynamicData.get(itemType);
                int index = 1;
                for (DynamicObject object : dynamicObjects) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                    //计算出本次栏次编号
                    String dynamicitemtype = itemType.replace("X", String.valueOf(index++));
                    dynamicObject.set(ITEM_NO, dynamicitemtype);
                    dynamicObject.set(ITEM_TYPE, dynamicitemtype);
                    //缓存起来key
                    seasonalCalcSummaryPageService.recordDynamicRows(itemType, dynamicitemtype);
                    dynamicObject.set(NAME, object.getDynamicObject("rule").getString("name"));
                    // putDataMap stores the amount under this item number, and the value it
                    // returns becomes the row amount.
                    dynamicObject.set(SUM_AMOUNT, seasonalCalcSummaryPageService.putDataMap(dynamicitemtype, SUM_AMOUNT, object.getBigDecimal("nontaxtotal")));
                    dynamicObject.set(TYPE, "1");
                    dynamicObject.set(ORGID, orgid);
                    dynamicObject.set(SKSSQQ, skssqq);
                    dynamicObject.set(SKSSQZ, skssqz);
                    // Provisional flag taken from the form's matchsmall value; it is overwritten
                    // on every row after the loop.
                    dynamicObject.set(IS_SMALL, getModel() == null ? Boolean.FALSE : getModel().getValue(IS_SMALL_TYPE));

                    sum.add(dynamicObject);
                }
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                dynamicObject.set(ITEM_NO, itemType);
                dynamicObject.set(ITEM_TYPE, itemType);
                //需要特殊对待的数据
                String name = getName(headNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo);
                dynamicObject.set(NAME, name);
                dynamicObject.set(SUM_AMOUNT,
                        seasonalCalcSummaryPageService.hdzsCalc(itemType,orgid,skssqq,skssqz,draftTypeObjectVo,businesstype,customParams1));
                dynamicObject.set(TYPE, "1");
                dynamicObject.set(ORGID, orgid);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set(IS_SMALL, getModel() == null ? Boolean.FALSE : getModel().getValue(IS_SMALL_TYPE));
                sum.add(dynamicObject);
            }
        }

        // matchsmall in the custom parameters is parsed from a string, e.g. "true" gives true;
        // when it is absent, every row gets false.
        Boolean smallMatch = Objects.nonNull(customParams1.get(IS_SMALL_TYPE)) ? Boolean.valueOf((String) customParams1.get(IS_SMALL_TYPE)) : Boolean.FALSE;
        sum.forEach(s -> s.set(IS_SMALL, smallMatch));
        // These three steps must run in this order: the shown list and level sets depend on the
        // numbers recorded in the loop, and buildTree depends on both.
        rebuildHeadItemType(hdzsItemTypes);
        refreshHeadLevel();
        buildTree("1", showHeadItemTypes, sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "1");
        // Delete-then-save replaces only the period's head rows; branch rows of type 2 are left
        // alone.
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        // 整数位超过13位时不保存，提示出错的栏次
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败，%s行 整数位长度不能超过13位！", "SeasonalCalcPagePlugin_2", "taxc-tccit", new Object[0]), itemno));
            return sum.toArray(new DynamicObject[0]);
        }
        return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the head-office rows of type 1 in calcList order, so the dynamic and sub items are
     * computed and put into the data map before the level-one items that follow them. Dynamic rows
     * take their name and total from the loaded records; fixed rows take their amount from
     * getSumAmount. With nssb the name map is the head map; any other purpose uses the Jt variant.
     */
    private DynamicObject[] buildHeadOfficeSummary(Map<String, DynamicObjectCollection> dynamicData, String businesstype, Map<String, Object> customParams1) {
        //组织id
        Long orgid = Long.parseLong((String) customParams1.get("orgid"));
        //所属期起
        Date skssqq = DateUtils.stringToDate((String) customParams1.get(SKSSQQ));
        //所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams1.get(SKSSQZ));
        String draftpurpose = (String) customParams1.getOrDefault("draftpurpose", "nssb");
        // 获取动态元素获取动态的元素
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams1);
        //存储返回的集合
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> headNameMap = "nssb".equals(draftpurpose) ? SeasonalNameTypeUtils.getInstance().getHeadNameMap()
                : SeasonalNameTypeUtils.getInstance().getJtHeadNameMap();
        for (String itemType : calcList) {
            //获取所有动态的方法
            //需要找到对应的区间
            if (dynamicRows.contains(itemType)) {
                DynamicObjectCollection dynamicObjects = dynamicData.get(itemType);
                int index = 1;
                for (DynamicObject object : dynamicObjects) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                    dynamicObject.set(TYPE, "1");
                    dynamicObject.set(ORGID, orgid);
                    dynamicObject.set(SKSSQQ, skssqq);
                    dynamicObject.set(SKSSQZ, skssqz);
                    //计算出本次栏次编号
                    String dynamicitemtype = itemType.replace("X", String.valueOf(index++));
                    dynamicObject.set(ITEM_NO, dynamicitemtype);
                    dynamicObject.set(ITEM_TYPE, dynamicitemtype);
                    //缓存起来key
                    seasonalCalcSummaryPageService.recordDynamicRows(itemType, dynamicitemtype);
                    dynamicObject.set(NAME, object.getString("name"));
                    // The amount is the record's total, passed through putDataMap under this item
                    // number.
                    dynamicObject.set(SUM_AMOUNT, getDynamicSumAmount(dynamicitemtype, SUM_AMOUNT, object));
                    sum.add(dynamicObject);
                }
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
                dynamicObject.set(TYPE, "1");
                dynamicObject.set(ORGID, orgid);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set(ITEM_NO, itemType);
                dynamicObject.set(ITEM_TYPE, itemType);
                //需要特殊对待的数据
                String name = getName(headNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo);
                dynamicObject.set(NAME, name);
                dynamicObject.set(SUM_AMOUNT,
                        // 本轮计算
                        seasonalCalcSummaryPageService.getSumAmount(itemType, SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams1));
                // The "12(X)" placeholder itself, and any item whose name comes back blank (such
                // as a 12(n) item with no stored record), are computed but not kept or saved.
                if (!"12(X)".equals(itemType) && !StringUtil.isBlank(name)) {
                    sum.add(dynamicObject);
                }
            }
        }

        Boolean smallMatch = Objects.nonNull(customParams1.get(IS_SMALL_TYPE)) ? Boolean.valueOf((String) customParams1.get(IS_SMALL_TYPE)) : Boolean.FALSE;
        sum.stream().forEach(s -> s.set(IS_SMALL, smallMatch));
        // The head template is headItemTypes, in which 12(X) expands to 12(1) to 12(5).
        rebuildHeadItemType(headItemTypes);
        refreshHeadLevel();
        buildTree("1", showHeadItemTypes, sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "1");
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        // 整数位超过13位时不保存，提示出错的栏次
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败，%s行 整数位长度不能超过13位！", "SeasonalCalcPagePlugin_2", "taxc-tccit", new Object[0]), itemno));
            return sum.toArray(new DynamicObject[0]);
        }
        return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the item number of the first row whose amount has more than 13 digits before the
     * decimal point, or an empty string when every row fits. The sign is stripped first:
     * -12345678901234.50 has 14 integer digits and fails, while 1234567890123.99 passes. A null
     * amount reads as the text null and passes.
     */
    private String checkAmountValue(DynamicObjectCollection sum) {
        for (DynamicObject object : sum) {
            BigDecimal bigDecimal = object.getBigDecimal(SUM_AMOUNT);
            String amountStr = String.valueOf(bigDecimal);
            amountStr = amountStr.replace("-", "");
            String[] split = amountStr.split("\\.");
            if (split[0].length() > 13) {
                return object.getString(ITEM_NO);
            }
        }
        return "";
    }

    /**
     * Swaps each dynamic placeholder in the level sets for the concrete item numbers recorded for
     * it, e.g. "7(X)" is replaced by "7(1)", "7(2)". The copies are rebuilt from the static sets
     * on each call; a placeholder is removed from both copies even when it was in neither.
     */
    private void refreshHeadLevel() {
        headLevel2 = Sets.newHashSet(HEAD_LEVEL2);
        headLevel3 = Sets.newHashSet(HEAD_LEVEL3);
        // For example, with "6a(X)" recorded as "6a(1)", headLevel3 gains "6a(1)" and loses
        // "6a(X)".
        seasonalCalcSummaryPageService.getDynamicItemTypeMap().forEach((k, v) -> {
            if (HEAD_LEVEL2.contains(k)) {
                headLevel2.addAll(v);
            }
            headLevel2.remove(k);
            if (HEAD_LEVEL3.contains(k)) {
                headLevel3.addAll(v);
            }
            headLevel3.remove(k);
        });
    }

    /**
     * Reads the record's total and passes it through putDataMap under the given row and column
     * key, returning what putDataMap returns.
     */
    private BigDecimal getDynamicSumAmount(String rowType, String columnType, DynamicObject object) {
        BigDecimal total = object.getBigDecimal("total");
        return seasonalCalcSummaryPageService.putDataMap(rowType, columnType, total);
    }

    /**
     * Builds the five branch rows 1 to 5 of type 2, each with its amount from branchCalc and
     * marked not small. Tree ids come from positions in branchItemTypes and every parent is 0, so
     * the branch grid is flat. The period's type-2 rows are replaced with the same 13-digit check
     * as the head build.
     */
    private DynamicObject[] buildBranchOfficeSummary(Map<String, Object> customParams1) {
        //组织id
        Long orgid = Long.parseLong((String) customParams1.get("orgid"));
        //所属期起
        Date skssqq = DateUtils.stringToDate((String) customParams1.get(SKSSQQ));
        //所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams1.get(SKSSQZ));
        String draftpurpose = (String) customParams1.getOrDefault("draftpurpose", "nssb");
        // 获取动态元素获取动态的元素
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams1);
        //可视化的栏次
        List<String> showItems = Lists.newArrayList("1", "2", "3", "4", "5");
        //存储返回的集合
        DynamicObjectCollection sum = new DynamicObjectCollection();
        Map<String, String> branchNameMap = "nssb".equals(draftpurpose) ? SeasonalNameTypeUtils.getInstance().getBranchNameMap()
                : SeasonalNameTypeUtils.getInstance().getJtBranchNameMap();
        for (String itemType : showItems) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(draftTypeObjectVo.getSeasonalCalcDet().getNumber());
            dynamicObject.set(ITEM_NO, itemType);
            dynamicObject.set(ITEM_TYPE, itemType);
            dynamicObject.set(NAME, getName(branchNameMap, itemType, orgid, skssqq, skssqz, draftTypeObjectVo));
            dynamicObject.set(SUM_AMOUNT, seasonalCalcSummaryPageService.branchCalc(itemType, SUM_AMOUNT, orgid, skssqq, skssqz, draftTypeObjectVo));
            dynamicObject.set(TYPE, "2");
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            dynamicObject.set(IS_SMALL, false);
            sum.add(dynamicObject);
        }
        buildTree("2", showItems, sum);
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter typeFilter = new QFilter(TYPE, "=", "2");
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), new QFilter[]{orgFilter, dateFilter, typeFilter});
        // 整数位超过13位时不保存，提示出错的栏次
        String itemno = checkAmountValue(sum);
        if (StringUtil.isNotBlank(itemno)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据保存失败，%s行 整数位长度不能超过13位！", "SeasonalCalcPagePlugin_2", "taxc-tccit", new Object[0]), itemno));
            return sum.toArray(new DynamicObject[0]);
        }
        return SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    /**
     * Items 12(1) to 12(5) take their name from the record findMiddApitude returns, or an empty
     * string when there is none. All other items are looked up in the given map and come back null
     * when absent.
     */
    private String getName(Map<String, String> map, String itemType, Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
        if (SPECIAL_EXTENDS.contains(itemType)) {
            DynamicObject middApitude = seasonalCalcSummaryPageService.findMiddApitude(itemType, orgid, skssqq, skssqz, draftTypeObjectVo.getJmsdMiddApitude().getNumber());
            if (middApitude != null) {
                return middApitude.getString("itemname");
            }
            return "";
        }
        return map.get(itemType);
    }

    /**
     * Clears the grid and adds one row per shown item, in list order, from the first record with
     * that item type. Items with no record are skipped, and 12(1) to 12(5) are skipped when their
     * amount is zero or below. Each row is created with its tree id and parent id before its
     * number, name and amount are set. matchsmall is then set from the last matched record, or
     * false when none matched.
     */
    private void queryHeadData(DynamicObject[] query, List<String> showItemTypes) {
        getModel().deleteEntryData(ENTITY_NAME);
        DynamicObjectCollection treeEntryEntity = getModel().getEntryEntity(ENTITY_NAME);
        DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
        DynamicObject firstObj = null;

        for (String itemType : showItemTypes) {
            Optional<DynamicObject> optional = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                firstObj = object;
                // 特殊行金额不大于0时不显示
                if (SPECIAL_EXTENDS.contains(object.getString(ITEM_NO))
                        && object.getBigDecimal(SUM_AMOUNT).compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                keyObject.set("id", object.getLong(MYPKID));
                keyObject.set("pid", object.getLong(MYPARENTID));
                getModel().createNewEntryRow(ENTITY_NAME, keyObject);

                keyObject.set(ITEM_NO, object.getString(ITEM_NO));
                keyObject.set(NAME, object.getString(NAME));
                keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
            }
        }
        getModel().setValue(IS_SMALL_TYPE, firstObj == null ? false : firstObj.getBoolean(IS_SMALL));
    }

    /**
     * Fills the grid like queryHeadData but skips nothing. Every item in the list must have a
     * matching record, because Optional.get throws NoSuchElementException otherwise. matchsmall is
     * left untouched.
     */
    private void queryBranchData(DynamicObject[] query, List<String> showItemTypes) {
        getModel().deleteEntryData(ENTITY_NAME);

        for (String itemType : showItemTypes) {
            DynamicObjectCollection treeEntryEntity = getModel().getEntryEntity(ENTITY_NAME);
            DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
            DynamicObject object = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst().get();
            DynamicObject keyObject = new DynamicObject(dynamicObjectType);
            keyObject.set("id", object.getLong(MYPKID));
            keyObject.set("pid", object.getLong(MYPARENTID));
            getModel().createNewEntryRow(ENTITY_NAME, keyObject);

            keyObject.set(ITEM_NO, object.getString(ITEM_NO));
            keyObject.set(NAME, object.getString(NAME));
            keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
        }
    }

    /**
     * 分支机构前端数据赋值
     *
     * @param query
     */
    private void queryHdzsData(DynamicObject[] query) {
        // Walks showHeadItemTypes, so it must run after buildHdzsOfficeSummary has rebuilt that
        // list. Unmatched items are skipped, and no amount filter applies.
        getModel().deleteEntryData(ENTITY_NAME);

        DynamicObject firstObj = null;

        for (String itemType : showHeadItemTypes) {
            DynamicObjectCollection treeEntryEntity = getModel().getEntryEntity(ENTITY_NAME);
            DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();
            Optional<DynamicObject> optional = Arrays.stream(query).filter(s -> s.getString("itemType").equals(itemType)).findFirst();
            if (optional.isPresent()) {
                DynamicObject object = optional.get();
                firstObj = object;
                DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                keyObject.set("id", object.getLong(MYPKID));
                keyObject.set("pid", object.getLong(MYPARENTID));
                getModel().createNewEntryRow(ENTITY_NAME, keyObject);

                keyObject.set(ITEM_NO, object.getString(ITEM_NO));
                keyObject.set(NAME, object.getString(NAME));
                keyObject.set(SUM_AMOUNT, object.getBigDecimal(SUM_AMOUNT));
            }
        }
        getModel().setValue(IS_SMALL_TYPE, firstObj == null ? false : firstObj.getBoolean(IS_SMALL));
    }

    /**
     * Gives the first row of each shown item its tree id and parent id; rows whose number is not
     * in the list get neither. getParentId reads keyIds, so parents must be visited before their
     * children, and the list order provides that.
     */
    private void buildTree(String type, List<String> showItems, DynamicObjectCollection sum) {
        for (String itemType : showItems) {
            Optional<DynamicObject> first = sum.stream().filter(s -> s.getString(ITEM_NO).equals(itemType)).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                dynamicObject.set(MYPKID, getPkId(type, itemType));
                dynamicObject.set(MYPARENTID, getParentId(type, itemType));
            }
        }
    }

    /**
     * The tree id is the item's 1-based position in the shown list for type 1, or in
     * branchItemTypes for type 2; e.g. "6" at index 5 gets 6. An item absent from the list gets 0.
     * Each call also records the id in keyIds.
     */
    private Long getPkId(String type, String itemType) {
        Long pkId = 0L;
        if (type.equals("1")) {
            pkId = Long.valueOf(showHeadItemTypes.indexOf(itemType) + 1);
            keyIds.put(itemType, pkId);
        } else if (type.equals("2")) {
            pkId = Long.valueOf(branchItemTypes.indexOf(itemType) + 1);
            keyIds.put(itemType, pkId);
        }
        return pkId;
    }

    /**
     * Level-1 items are roots with parent 0. A level-2 item takes the key of the part before "("
     * or ".", e.g. "12(3)" gives "12" and "3.2" gives "3"; otherwise it takes the key of its
     * digits, e.g. "6a" gives "6". A level-3 item takes the key of its first two characters, e.g.
     * "6a(1)" gives "6a". Items in no set, and all branch items, get 0; a parent missing from
     * keyIds yields null.
     */
    private Long getParentId(String type, String id) {
        if (type.equals("1")) {
            if (HEAD_LEVEL1.contains(id)) {
                return 0L;
            }
            if (headLevel2.contains(id)) {
                if (id.indexOf('(') > 0) {
                    String[] split = id.split("\\(");
                    return keyIds.get(split[0]);
                }
                if (id.indexOf('.') > 0) {
                    String[] split = id.split("\\.");
                    return keyIds.get(split[0]);
                }
                return keyIds.get(pattern.matcher(id).replaceAll(""));
            }
            if (headLevel3.contains(id)) {
                return keyIds.get(id.substring(0, 2));
            }
        } else if (type.equals("2")) {
            return 0L;
        }
        return 0L;
    }

    /**
     * Recalculates and stores the table without filling the grid. It derives the business type and
     * averages as afterCreateNewData does, writes them into the passed map, rebuilds head rows for
     * types 1 and 2 or branch rows for type 3, and updates the seasonal draft. Unlike calc, it
     * does not read levytype or run the split step.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams1) {
        String orgid = (String) customParams1.get("orgid");
        String skssqq = (String) customParams1.get(SKSSQQ);
        String skssqz = (String) customParams1.get(SKSSQZ);
        String draftpurpose = (String) customParams1.getOrDefault("draftpurpose", "nssb");
        //获取企业所有应税收入、从业人数、资产总金额分支机构类型
        String businesstype = seasonalCalcSummaryPageService.getBusinesstype(orgid, skssqq, skssqz, draftpurpose);
        //(目标人数*占比)
        BigDecimal peopleavg = seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "people",customParams1).setScale(0, RoundingMode.HALF_UP);
        //(目标资产*占比)
        BigDecimal zcze = seasonalCalcSummaryPageService.initAvg(orgid, skssqq, skssqz, "assets",customParams1);

        customParams1.put(PEOPLE_AVG, String.valueOf(peopleavg));
        customParams1.put(ASSETS_AVG, String.valueOf(zcze));
        customParams1.put(BUSINESS_TYPE, businesstype);
        //组装数据分支机构
        if ("1".equals(businesstype) || "2".equals(businesstype)) {
            dynamicData = initDynamicRows(dynamicRows, customParams1);
            //执行总机构汇总方法
            buildHeadOfficeSummary(dynamicData, businesstype, customParams1);
        } else if ("3".equals(businesstype)) {
            buildBranchOfficeSummary(customParams1);
        }
        //更新季度预缴草稿数据
        seasonalCalcSummaryPageService.updateSeasonalDraftData(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), customParams1);
    }

    /**
     * Writes the first change's old value back to the same property and row, undoing an edit that
     * failed the range check.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * Clears the stored calculation rows for the engine model's organisation and period.
     * declaretype 311 clears branch rows of type 2; any other value clears head rows of type 1.
     * For draftpurpose sjjt, the split rows of type 1 are cleared as well.
     */
    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(draftpurpose);
        String entityName = draftTypeObjectVo.getSeasonalCalcDet().getNumber();
        String declaretype = (String) model.getCustom().get("declaretype");
        String type = "311".equals(declaretype) ? "2" : "1";
        seasonalCalcSummaryPageService.clearCurrentPeriod(Long.parseLong(orgId),
                DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate),entityName,type);
        if ("sjjt".equals(draftpurpose)) {
            entityName = draftTypeObjectVo.getSeasonalCalcSplit().getNumber();
            seasonalCalcSummaryPageService.clearCurrentPeriod(Long.parseLong(orgId),
                    DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate),entityName,"1");
        }
    }
}
