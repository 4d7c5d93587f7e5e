/*
 * Runs a seasonal policy form that sits inside a parent declaration view. It fills the form from
 * the org, period and purpose in the form's custom parameters: group tree rows, levy fields from
 * the tax card, income items, rule rows, head counts, apportionment ratios and branch
 * qualification rows. After binding, it sets visibility and required fields and publishes flags to
 * the parent's page cache. Edits to watched fields or to the two ratio fields save the whole
 * record straight away, then update the draft status and the parent's step bar. The isInit flag
 * stops values set during binding from starting a save.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.formplugin.policy.AbstractPolicyPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin built on the base policy plugin. Most methods read orgid, skssqq, skssqz and
 * draftpurpose from the form's custom parameters, so whoever opens the form must supply them.
 */
public class SeasonalPolicyEdit extends AbstractPolicyPlugin {

    /**
     * Form key of the rule configuration page. It is also the action id that closedCallBack
     * checks, so the form can tell when that page returns.
     */
    private static final String RULE_CONFIG = "tccit_rule_config";
    /**
     * Entity shown inside the discountflex container by refreshRuleFlex.
     */
    private static final String DISCOUNT_ENTITY = "tccit_conf_tax_reduction";
    /**
     * Entity that savePolicy saves to and that initfpbl queries for earlier ratios.
     */
    private static final String POLICY_ENTITY = "tccit_seasonal_policy";
    private static final String BRANCH_SHARE_NAME = "tccit_branch_share_bill";
    private static final String DISCOUNT_FLEX_KEY = "discountflex";

    /**
     * Branch qualification entry. Its field names are the source qualification field names with a
     * "branch" prefix, and initBranchAptitude relies on that when it copies values.
     */
    protected final static String BRANCH_ENTRY = "branchapitudeentryentity";

    /**
     * Fields whose edits trigger an immediate savePolicy in propertyChanged. The ratio fields are
     * not listed here because they save through their own validated branch.
     */
    private Set<String> changeFields = new LinkedHashSet<>(Arrays.asList("prepaytype", "illegal", "sospersonnum", "eospersonnum", "suittype"));

    /**
     * True only while afterBindData runs, so values set during binding do not trigger an
     * auto-save.
     */
    private boolean isInit = false;
    private ApportionService apportionService = new ApportionService();
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the advcontoolbarap toolbar so that itemClick receives its
        // button clicks, including fastsetting.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // fastsetting opens the rule configuration in a new tab. orgid and ruletype are passed
        // only when an org is selected; otherwise the page opens with an empty parameter map.
        if (evt.getItemKey().equals("fastsetting")) {

            Map<String, Object> customParams = new HashMap();
            Object org = this.getModel().getValue("orgid");
            if(org!=null){
                customParams.put("orgid", ((DynamicObject)org).getString("id"));
                customParams.put("ruletype", "private");
            }

            PageShowCommon.showForm(ShowType.MainNewTabPage, RULE_CONFIG, getView(), customParams, this);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Rules may have changed on the configuration page, so the cached discount flags and the
        // embedded rule page are both rebuilt.
        if (closedCallBackEvent.getActionId().equals(RULE_CONFIG)) {
            //刷新优惠事项明细
            refreshDiscountFlex();
            //重新加载抽取数据
            refreshRuleFlex();
        }
    }

    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing orgid falls back to the string "0" rather than null.
        String orgid = customParams.get("orgid")!= null ? (String)customParams.get("orgid") : "0";

        String startDate = (String)customParams.get("skssqq");
        String endDate = (String)customParams.get("skssqz");
        initCommonData(POLICY_ENTITY, orgid, startDate, endDate, Boolean.FALSE);
        //设置申报目的
        this.getModel().setValue("draftpurpose", customParams.getOrDefault("draftpurpose", "nssb"));

    }

    @Override
    public void afterBindData(EventObject e) {
        // Set before super.afterBindData so that any propertyChanged raised while binding skips
        // savePolicy. It is cleared as the last step of this method.
        isInit = true;
        super.afterBindData(e);
        // 设置分支机构图标
        setBranchApitudeIcon();

        // Order here: publish discount flags to the parent cache, reload the embedded rule page,
        // then apply the required-field rules for the declare type.
        this.refreshDiscountFlex();
        this.refreshRuleFlex();
        this.refreshMustInput();
        //默认分摊本期企业所得税分摊明细是展开的
        TreeEntryGrid treeEntry = this.getView().getControl("treeentryentity");
        treeEntry.setCollapse(false);

        // 开始日期与结束日期的月份相同时，所属期默认取开始日期
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        String orgid = customParams.get("orgid")!= null ? (String)customParams.get("orgid") : "0";
        // Only the months are compared. For example, a period whose start and end both fall in
        // month 3 sets taxperiod to the start date, while a period running from month 1 to month 3
        // leaves taxperiod as bound.
        if(skssqq != null && skssqz != null
                && DateUtils.getMonthOfDate(skssqq) == DateUtils.getMonthOfDate(skssqz)){

            this.getModel().setValue("taxperiod",
                    DateUtils.stringToDate((String)customParams.get("skssqq")));
        }

        // initSuitType may set suittype, a watched field, but isInit is still true here, so no
        // save follows.
        initSuitType();

        setChildVisible();


        // 按居民企业类型与征收方式设置面板显隐
        setVisiable();

        // Shares the levy type with the parent through its page cache. String.valueOf turns a null
        // value into the text "null".
        IFormView parentView = this.getView().getParentView();
        if(null != parentView) {
            IPageCache parentCache = parentView.getService(IPageCache.class);
            parentCache.put("levytype", String.valueOf(this.getModel().getValue("levytype")));
        }

        isInit = false;
    }

    private void setBranchApitudeIcon() {

        // Nothing is drawn when setBranchApitudeVisible returns true.
        if(setBranchApitudeVisible()){
            return;
        }
        ClientViewProxy client=(ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        DynamicObject dynamicObject=this.getModel().getDataEntity(true);
        int index=0;
        // Each branch row gets an icon looked up in ICONS by its branchapitudetype. The icon is
        // pushed into that row's imageap11 control through a client method call.
        for (DynamicObject object : dynamicObject.getDynamicObjectCollection(BRANCH_ENTRY)) {

            Map<String, Object> propertiesMap = new HashMap(8);
            Map<String, Object> pmap = new HashMap(8);
            propertiesMap.put("src", ICONS.get(object.getString("branchapitudetype")));
            pmap.put("imageap11", propertiesMap);
            // The row index advances in collection order, so it must match the grid's row order
            // for the icons to land on the right rows.
            client.invokeControlMethod(BRANCH_ENTRY,"setCustomProperties",new Object[] {index++,pmap});
        }



    }

    /**
     * Returns true when branch handling should be skipped: the split pre-check fails, no share
     * bill exists, or the first bill's participation flag is true. It shows branchmsgflex only
     * when that flag is false.
     */
    private boolean setBranchApitudeVisible() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Adds the model's declaretype to the parameters that checkBeforeCalcSplit inspects.
        customParams.put("declaretype",getModel().getValue("declaretype"));

        if(!branchCalcPageService.checkBeforeCalcSplit(customParams)){
            return true;
        }

        // 设置分支机构名称、计算分支机构分摊显隐藏
        String orgid = customParams.get("orgid")!= null ? (String)customParams.get("orgid") : "0";

        String startDate = (String)customParams.get("skssqq");
        String endDate = (String)customParams.get("skssqz");
        EngineModel model = new EngineModel(String.valueOf(orgid), startDate, endDate);
        // Share bills are looked up for the same org and period. Only the first bill returned is
        // consulted below.
        List<DynamicObject> branchShareBills = apportionService.getBranchShareBills(model);
        if(CollectionUtils.isEmpty(branchShareBills)){
            return true;
        }
        //控制页面提示显示隐藏
        this.getView().setVisible(!branchShareBills.get(0).
                getBoolean("participation"),new String[]{"branchmsgflex"});
        //控制分支机构信息显示隐藏

        return branchShareBills.get(0).getBoolean("participation");
    }

    /**
     * Only residenttype "jmqy" combined with levytype "hdzs" shows the collection-method and
     * taxable-rate panels and hides flexpanelap14. Every other combination, including null values,
     * does the reverse. fastsetting is hidden in all cases.
     */
    private void setVisiable() {
        String levytype = (String)this.getModel().getValue("levytype");
        String residenttype = (String)this.getModel().getValue("residenttype");


        if("jmqy".equals(residenttype) && "hdzs".equals(levytype)){
            this.getView().setVisible(true,"flexcheckcollectway","flextaxableincomerate");
            this.getView().setVisible(false,"flexpanelap14");

        } else {
            this.getView().setVisible(false,"flexcheckcollectway","flextaxableincomerate");
            this.getView().setVisible(true,"flexpanelap14");
        }

        this.getView().setVisible(Boolean.FALSE, "fastsetting");
    }

    /**
     * 设置表单字段信息
     * @param orgid
     */
    private void setFiledValue(String orgid) {


        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String startDate = (String)customParams.get("skssqq");
        String endDate = (String)customParams.get("skssqz");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        // Finds the draft for the same org, period and purpose. If the draft exists, its type can
        // override the levy type taken from the tax card.
        DynamicObject draftBill = StatusUtils.queryOne("draft_qysdsjb",orgid,
                startDate,endDate,draftpurpose);


        // Long.parseLong throws on a non-numeric orgid. Only the first card returned is used, and
        // within it only the first category row whose taxtype is "qysds".
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgid)));
        if(listTaxResult.isSuccess() && CollectionUtils.isNotEmpty(listTaxResult.getData())){

            DynamicObject cardObject = listTaxResult.getData().get(0);

            Optional<DynamicObject> qysdsCard = cardObject.getDynamicObjectCollection("categoryentryentity").stream()
                    .filter(e -> "qysds".equals(e.getString("taxtype"))).findFirst();

            if(qysdsCard.isPresent()){

                DynamicObject object = qysdsCard.get();
                // For example, draft type "WP11" gives "czzs", "WP13" gives "hdzs", and any other
                // type, or no draft at all, keeps the card's levytype.
                String levytype = draftBill!=null ?
                        getLevyTypeMapper(draftBill.getString("type"),
                                object.getString("levytype"))
                        :object.getString("levytype");

                String residenttype = object.getString("residenttype");
                String approvedcollectionmethod = object.getString("approvedcollectionmethod");
                BigDecimal taxableincometaxrate = object.getBigDecimal("taxableincometaxrate");
                // The rule loaders called later in initCustom read levytype back from the model,
                // so it must be set here first.
                this.getModel().setValue("levytype",levytype);
                this.getModel().setValue("residenttype",residenttype);

                // These two fields are filled only for the combination that setVisiable displays.
                // Otherwise they keep whatever value they had.
                if("jmqy".equals(residenttype) && "hdzs".equals(levytype)){
                    this.getModel().setValue("checkcollectway",approvedcollectionmethod);
                    this.getModel().setValue("taxableincomerate",taxableincometaxrate);

                }
            }

        }

    }

    /**
     * 征收方式转换
     * @param type
     * @param defaultType 总机构卡片征收方式
     * @return
     */
    private String getLevyTypeMapper(String type,String defaultType) {
        // A null or unrecognised type matches neither code and falls through to defaultType.
        if("WP11".equals(type)){
            return "czzs";
        } else if("WP13".equals(type)){
            return "hdzs";
        }
        return defaultType;
    }

    private void initSuitType() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apitudeentryentity");
        // suittype is shown and required only when some apitudeentryentity row has apitudetype
        // "1". An empty or null entry hides it.
        boolean exists = !CollectionUtils.isEmpty(entryEntity) && entryEntity.stream().anyMatch(s -> "1".equals(s.getString("apitudetype")));

        this.getView().setVisible(exists,"suittype");

        // Both the edit control and the model property are marked, so the client display and the
        // model requirement change together.
        FieldEdit control = this.getControl("suittype");
        control.setMustInput(exists);
        FieldProp property = (FieldProp) this.getModel().getProperty("suittype");
        property.setMustInput(exists);

        Object value = this.getModel().getValue("suittype");
        // Only an empty value is defaulted: to "1" when required, otherwise to null. A saved
        // choice therefore survives rebinding.
        if(value == null) {
            this.getModel().setValue("suittype",exists? "1":null);
        }
    }

    private void refreshMustInput() {

        String declaretype = (String)this.getModel().getValue("declaretype");

        //将申报类型保存到缓存，后续可能回用到
        IFormView parentView = this.getView().getParentView();
        // Reads the parent view's page cache, so this step needs a parent view to be present.
        IPageCache pageCache = parentView.getService(IPageCache.class);
        pageCache.put("declaretype", declaretype);
        // 清算申报和注销申报
        if("311".equals(declaretype) || "312".equals(declaretype)){
            // 从业人数清算注销期不填写
            setMustInput(Boolean.FALSE,"sospersonnum", "eospersonnum");
        } else {
            // 从业人数，不为清算期的从业人数必填
            setMustInput(Boolean.TRUE,"sospersonnum", "eospersonnum");
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        // Auto-save fires for watched fields only outside binding.
        if(!isInit && changeFields.contains(name)) {
            savePolicy();
        }
        // The two ratio fields are checked one by one, then together, and only a valid pair
        // recomputes the remainder and saves.
        if(Sets.newHashSet("zjgftbl", "czjzfpbl").contains(name)) {
            // Null ratios count as zero in the sum.
            BigDecimal zjgftbl = Optional.ofNullable((BigDecimal) this.getModel().getValue("zjgftbl")).orElseGet(() -> BigDecimal.ZERO);
            BigDecimal czjzfpbl = Optional.ofNullable((BigDecimal) this.getModel().getValue("czjzfpbl")).orElseGet(() -> BigDecimal.ZERO);
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first entry in the change set is inspected.
            ChangeData changeData = changeSet[0];
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // Each ratio must lie from 0 inclusive to 1 exclusive. For example, 0.3 passes, while
            // 1 or -0.1 is rejected and rolled back.
            if(newValue != null && (newValue.compareTo(BigDecimal.ZERO)<0||newValue.compareTo(new BigDecimal("1"))>=0)) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请输入0~1以内的数值", "SeasonalPolicyEdit_0", "taxc-tccit", new Object[0]));
                rollbackPropertyChange(e);
                return;
            }
            // For example, zjgftbl 0.6 with czjzfpbl 0.5 sums to 1.1 and is rolled back. A pair of
            // 0.25 and 0.25 passes and sets qbfzjgftbl to 0.50.
            BigDecimal sum = zjgftbl.add(czjzfpbl);
            //判断获取的出输入框的值进行相加，判断不超过1（100%）
            if(sum.compareTo(new BigDecimal("1")) > 0) {
                this.getView().getParentView().showErrorNotification(String.format(ResManager.loadKDString("【总机构分摊比例、财政集中分配比例合计值为%s超过1，请修改】", "SeasonalPolicyEdit_1", "taxc-tccit", new Object[0]), sum.toString()));
                //有异常走回滚逻辑
                rollbackPropertyChange(e);
                return;
            }
            //剩余比例=1-总机构分摊比例-财政集中分配比例
            this.getModel().setValue("qbfzjgftbl", new BigDecimal("1").subtract(zjgftbl).subtract(czjzfpbl));
            savePolicy();
        }
        // The parent view is refreshed after every property change, whether or not anything was
        // saved.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private void savePolicy() {

        // Saves the whole data entity through the platform save operation, not just the field that
        // changed.
        OperationResult result = OperationServiceHelper.executeOperate("save",POLICY_ENTITY,
                new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());

        // On success, the draft status for this org, period and purpose is set to "1", a notice
        // appears on the parent, and the parent's steps are reset using the seasonal step count.
        if(result.isSuccess()) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = customParams.get("orgid")!= null ? (String)customParams.get("orgid") : "0";

            String startDate = (String)customParams.get("skssqq");
            String endDate = (String)customParams.get("skssqz");
            String draftpurpose = (String)customParams.get("draftpurpose");
            StatusUtils.updateStatus("draft_qysdsjb",orgid,startDate,endDate,"1",draftpurpose);

            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "SeasonalPolicyEdit_2","taxc-tccit",new Object[]{}));

            DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTccitSeasonal().size(),"1","1",this.getView());

        } else {
            // On failure, only the first message of the first validation error is shown.
            this.getView().getParentView().showErrorNotification(result.
                    getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());

        }
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Renders the discount entity inside the discountflex container, passing the current rule
     * rows. orgid and declaretype come from the show parameters, not from the model. Nothing is
     * shown when no org is selected.
     */
    private void refreshRuleFlex() {


        Object org = this.getModel().getValue("orgid");
        if (org == null) {
            return;
        }

        Map<String, Object> customParams = new HashMap();

        customParams.put("items",this.getModel().getEntryEntity("ruleentryentity"));
        customParams.put("declaretype", getView().getFormShowParameter().getCustomParam("declaretype"));
        customParams.put("orgid", getView().getFormShowParameter().getCustomParam("orgid"));
        PageShowCommon.showForm(DISCOUNT_FLEX_KEY,
                DISCOUNT_ENTITY, this.getView(), customParams);
    }

    /**
     * Each flag becomes the text "true" when at least one itemchoiceentity row matches it. The
     * first three match on type "1", "2" and "3"; the tech flag matches when itemchoiceid is in
     * techIds, regardless of type.
     */
    private void refreshDiscountFlex() {

        Object org = this.getModel().getValue("orgid");
        if (org == null) {
            return;
        }
        DynamicObjectCollection ruleentryentity = this.getModel().getEntryEntity("itemchoiceentity");
        Optional<DynamicObject> type1 = ruleentryentity.stream().filter(e -> "1".equals(e.getString("type"))).findFirst();
        Optional<DynamicObject> type2 = ruleentryentity.stream().filter(e -> "2".equals(e.getString("type"))).findFirst();
        Optional<DynamicObject> type3 = ruleentryentity.stream().filter(e -> "3".equals(e.getString("type"))).findFirst();
        Optional<DynamicObject> type4 = ruleentryentity.stream().filter(e -> DiscountTypeConstant.techIds.contains(e.getLong("itemchoiceid"))).findFirst();
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        parentPageCache.put("shownontax", String.valueOf(type1.isPresent()));
        parentPageCache.put("showtreduced", String.valueOf(type2.isPresent()));
        parentPageCache.put("showincred", String.valueOf(type3.isPresent()));
        parentPageCache.put("showtechincred", String.valueOf(type4.isPresent()));

    }

    /**
     * 初始化本表单的自定义数据
     */
    @Override
    public void initCustom(String orgid, String startDate, String endDate) {

        DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(endDate));

        // 结束日期
        Date date2 = DateUtils.stringToDate(endDate);

        // declaretype is read from the model, so it must already be set when this hook runs.
        String declaretype= (String)this.getModel().getValue("declaretype");

        /**  *****************************  抽取优惠事项信息start*****************************  */
        List<Long> orgidList = Lists.newArrayList(Long.parseLong(orgid));
        // 特定申报类型下按组织分组加载总分机构明细
        orgidList = initTreeentryentity(orgid, endDate, date2, declaretype, orgidList);

        // Must run before the income-item and rule loaders, because they read the levytype that
        // this call writes into the model.
        setFiledValue(orgid);
        initItemchoiceentity(orgidList);
        //优惠事项明细
        initRuleEntity(orgidList);
        //从业人数
        initPersonNum(orgid, startDate, endDate, orgidList);
        // 分摊比例明细
        initfpbl(orgid, startDate, endDate, declaretype);
        //分支机构信息
        initBranchAptitude(POLICY_ENTITY, Long.parseLong(orgid), startDate, endDate);
    }

    private  void initBranchAptitude(String entity,Long orgid,String startDate,String endDate){

        // 设置分支机构名称、计算分支机构分摊显隐藏
        if(setBranchApitudeVisible()){
            return;
        }

        // Branch orgs are loaded for the period. An empty result leaves the existing branch rows
        // untouched.
        List<DynamicObject> branchOrgObjList = apportionService.getBranchOrgList(orgid, startDate, endDate);

        if(CollectionUtils.isEmpty(branchOrgObjList)){
            return;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();

        EntityType entityType = mainEntityType.getAllEntities().get(BRANCH_ENTRY);

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();

        // Proceeds only when the policy entity declares the branch entry. Existing branch rows are
        // cleared before refilling, so repeated calls do not add duplicates.
        for(IDataEntityProperty property:mainPros){
            if(BRANCH_ENTRY.equals(property.getName())){
                this.getModel().deleteEntryData(BRANCH_ENTRY);
                for (DynamicObject branchOrgObj: branchOrgObjList) {

                    for (DynamicObject aptitude : branchOrgObj.getDynamicObjectCollection("apitudeentryentity")) {
                        Date apitudestartdate = aptitude.getDate("apitudestartdate");
                        Date apitudeenddate = aptitude.getDate("apitudeenddate");

                        // A qualification is kept when it overlaps the period: it starts on or
                        // before endDate, and it either has no end or ends on or after startDate.
                        // For example, with a period from month 4 to month 6, one starting in
                        // month 5 with no end is kept, and one ending in month 3 is skipped.
                        if(!(apitudestartdate.compareTo(DateUtils.stringToDate(endDate)) <= 0 &&
                                (apitudeenddate == null ||
                                        apitudeenddate.compareTo(DateUtils.stringToDate(startDate)) >= 0))){

                            continue;
                        }

                        int index = this.getModel().createNewEntryRow(BRANCH_ENTRY);

                        // Each branch field is filled from the source field with the same name
                        // minus "branch". id, exporttype and creditrating are never copied, and
                        // fields with no source counterpart stay empty.
                        for (IDataEntityProperty entityProperty : propertyCollection) {
                            if(entityProperty.getName().equals("id")
                                    || entityProperty.getName().equals("exporttype")
                                    || entityProperty.getName().equals("creditrating") ){
                                continue;
                            }

                            if(!aptitude.getDynamicObjectType().getProperties().containsKey(
                                    entityProperty.getName().replace("branch",""))){
                                continue;
                            }


                            this.getModel().getEntryRowEntity(BRANCH_ENTRY, index).set(entityProperty.getName(),
                                    aptitude.get(entityProperty.getName().replace("branch","")));
                        }

                        // The org reference is a new bos_org object that carries only the id taken
                        // from taxorg.org.id.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_org");
                        dynamicObject.set("id",branchOrgObj.getLong("taxorg.org.id"));

                        this.getModel().getEntryRowEntity(BRANCH_ENTRY, index).set("branchorgid", dynamicObject);
                    }
                }
            }
        }



        // Refreshes the whole view and sends the pending actions, so the newly built rows reach
        // the client.
        this.getView().updateView();
        this.getView().sendFormAction(this.getView());
    }


    /**
     * 查询划分情况,查询上次历史已经划分，如果存在默认选中，划分比例默认0.25  0.25 0.50
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @param declareType
     */
    private void initfpbl(String orgid, String startDate, String endDate, String declareType) {

        // For any declare type other than "210", all three ratios are set to zero and no history
        // is queried.
        if (!"210".equals(declareType)) {
            this.getModel().setValue("zjgftbl", BigDecimal.ZERO);
            this.getModel().setValue("czjzfpbl", BigDecimal.ZERO);
            this.getModel().setValue("qbfzjgftbl", BigDecimal.ZERO);
            return;
        }

        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        // s1 and s2 are the period's start and end moved back by monthDiff months, with s2 set to
        // the last day of its month. They select the earlier period's record.
        int monthDiff = DateUtils.getMonthDiff(start, end);

        Date s1 = DateUtils.addMonth(start, -monthDiff);
        Date s2 = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(end, -monthDiff));

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //申报目的，用于和草稿箱联动
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        // Matches on the same org and purpose and on declare type "210" only.
        QFilter filter = QFilter.of("orgid.id=? and startdate=? and enddate=? and draftpurpose=? and declaretype = ?",
                Long.parseLong(orgid),s1,s2,draftpurpose,"210");

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(POLICY_ENTITY, "zjgftbl,czjzfpbl,qbfzjgftbl",
                new QFilter[]{filter});
        // Without an earlier record the defaults are 0.25, 0.25 and 0.50, which sum to 1 and so
        // pass the checks in propertyChanged.
        this.getModel().setValue("zjgftbl", dynamicObject == null ? new BigDecimal("0.25") : dynamicObject.getBigDecimal("zjgftbl"));
        this.getModel().setValue("czjzfpbl", dynamicObject == null ? new BigDecimal("0.25") : dynamicObject.getBigDecimal("czjzfpbl"));
        this.getModel().setValue("qbfzjgftbl", dynamicObject == null ? new BigDecimal("0.50") : dynamicObject.getBigDecimal("qbfzjgftbl"));
    }

    private void initPersonNum(String orgid, String startDate, String endDate, List<Long> orgidList) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //申报目的，用于和草稿箱联动
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // Start and end head counts come from the service for this org, period and purpose.
        InitSeasonalPolicyVo initSeasonalPolicyVo = SeasonalPolicyService.
                initSeasonalPolicy(Long.parseLong(orgid), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), draftpurpose);

        // 非分支机构且季初季末人数相同时，提示更新从业人数
        boolean fzjg = OrgGroupService.isFzjg(Long.parseLong(orgid), DateUtils.stringToDate(endDate));

        if (!fzjg && initSeasonalPolicyVo.getSospersonnum().equals(initSeasonalPolicyVo.getEospersonnum())) {
            this.getView().showTipNotification(ResManager.loadKDString("请更新从业人数", "SeasonalPolicyEdit_3", "taxc-tccit", new Object[]{}));
        }

        // sospersonnum and eospersonnum are watched fields, so an edit to either one triggers a
        // save once binding has finished.
        this.getModel().setValue("sospersonnum", initSeasonalPolicyVo.getSospersonnum());
        this.getModel().setValue("eospersonnum", initSeasonalPolicyVo.getEospersonnum());
    }

    private void initRuleEntity(List<Long> orgidList) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 按规则类型汇总各组织的规则
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = new HashMap<>();
        // Rules from every org are merged by rule type. The first non-empty list for a type is
        // stored as is, and later lists are appended to it. draftpurpose must be present, because
        // toString on a missing value throws.
        orgidList.forEach(orgId -> {
            Map<RuleTypeEnum, List<DynamicObject>> typeEnumListMap = RuleService.getAllSharingAndOrgRuleList(
                    orgId, customParams.get("draftpurpose").toString(), (String) this.getModel().getValue("levytype"));
            for (Map.Entry<RuleTypeEnum, List<DynamicObject>> entry : typeEnumListMap.entrySet()) {
                RuleTypeEnum key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                List<DynamicObject> ruleList1 = ruleMap.get(key);
                if (CollectionUtils.isEmpty(ruleList1)) {
                    ruleMap.put(key, value);
                } else {
                    ruleList1.addAll(value);
                }
            }
        });

        // No rows are added when no org returned any rule.
        if (ruleMap.size() <= 0) {
            return;
        }

        for (Map.Entry<RuleTypeEnum, List<DynamicObject>> typeEnumListEntry : ruleMap.entrySet()) {
            RuleTypeEnum ruleTypeEnum = typeEnumListEntry.getKey();
            List<DynamicObject> ruleList = typeEnumListEntry.getValue();
            if (CollectionUtils.isNotEmpty(ruleList)) {
                // Row creation for each rule type is wrapped in beginInit and endInit, then only
                // this entry is refreshed. Each rule gives one row with the type name and rule id,
                // and a rule returned for several orgs appears once per org.
                getModel().beginInit();
                for (DynamicObject rule : ruleList) {
                    int row = this.getModel().createNewEntryRow("ruleentryentity");
                    this.getModel().setValue("itemtype", ruleTypeEnum.getName(), row);
                    this.getModel().setValue("ruleid", rule.getLong("id"), row);
                }
                this.getModel().endInit();
                this.getView().updateView("ruleentryentity");
            }
        }

    }

    private void initItemchoiceentity(List<Long> orgidList) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        List<DynamicObject> incomeRuleList = new ArrayList<>();
        orgidList.forEach(org -> {
            // Income rules are gathered from every org in the list, using the levytype already set
            // in the model.
            incomeRuleList.addAll(RuleService.getSharingAndOrgRuleList(org, RuleTypeEnum.INCOME, customParams.get("draftpurpose").toString(), (String) this.getModel().getValue("levytype")));
        });

        if (CollectionUtils.isNotEmpty(incomeRuleList)) {
            Set<Long> ids = new HashSet<>(incomeRuleList.size());
            this.getModel().beginInit();
            for (DynamicObject rule : incomeRuleList) {
                DynamicObject item = rule.getDynamicObject("itemchoicename");
                // ids removes duplicate items, so an item shared by several rules or orgs gives a
                // single row. Rules without an item are skipped.
                if(null!=item&&!ids.contains(item.getLong("id"))) {
                    Long itemchoiceid = item.getLong("id");
                    ids.add(itemchoiceid);
                    int row = this.getModel().createNewEntryRow("itemchoiceentity");
                    this.getModel().setValue("itemchoiceid", itemchoiceid, row);
                    // The type code stored here is what refreshDiscountFlex later turns into the
                    // parent's show flags.
                    this.getModel().setValue("type", getType(item), row);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("itemchoiceentity");
        }
    }

    /**
     * Maps the item number prefix to a type: "MSSR" gives "1", "JJSR" gives "2", and "SD" or
     * "YJ-SDJM2021" gives "3". Any other prefix defaults to "1". For example, a number starting
     * "JJSR" gives "2".
     */
    private String getType(DynamicObject item) {
        String number = item.getString("number");
        String type = "1";
        if(number.startsWith("MSSR")) {
            //免税收入
            type = "1";
        } else if(number.startsWith("JJSR")) {
            //减计收入
            type = "2";
        } else if(number.startsWith("SD") || number.startsWith("YJ-SDJM2021")) {
            //研发加计扣除，加计扣除
            type = "3";

        }
        return type;
    }

    /**
     * 根据申报类型加载组织分组的树形明细，并返回参与计算的组织
     *
     * @param orgid
     * @param endDate
     * @param date2
     * @param declaretype
     * @param orgidList
     * @return
     */
    private List<Long> initTreeentryentity(String orgid, String endDate, Date date2, String declaretype, List<Long> orgidList) {

        // Only declare types 210, 220 and 230 build the tree and replace orgidList. For other
        // types the incoming list is returned unchanged.
        if(("210".equals(declaretype))
            || "220".equals(declaretype) || "230".equals(declaretype)
        ) {
            DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("qysds",orgid,endDate);

            orgidList = collection.stream().map(c -> c.getLong("orgid")).collect(Collectors.toList());

             DynamicObjectCollection objects = OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate,"qysds",
                     "2");

            DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
            DynamicObjectType dynamicObjectType = treeentryentity.getDynamicObjectType();
            // All ids are generated up front so that a row's pid can point to its parent's
            // generated id.
            long[] pks = DBServiceHelper.genLongIds("tccit_seasonal_policy.treeentryentity", objects.size());

            Map<Long,Integer> map = new HashMap<>(pks.length);
            this.getModel().beginInit();
            for(int i = 0; i < pks.length; i ++){



                // Records each group row's orgrow.id against its position, so that later rows can
                // find their parent's id.
                map.put(objects.get(i).getLong("orgrow.id"),i);

                DynamicObject treeRow = new DynamicObject(dynamicObjectType);
                treeRow.set("id",pks[i]);

                // The first row is the root and gets no pid. A child whose parent appears later in
                // the list, or not at all, also gets a null pid.
                if(i!=0) {
                    Integer parentIndex = map.get(objects.get(i).getLong("orgrow.pid"));
                    treeRow.set("pid",parentIndex==null ? null: pks[parentIndex]);
                }


                int row = this.getModel().createNewEntryRow("treeentryentity",treeRow);
                this.getModel().setValue("taxorg", objects.get(i).getLong("orgrow.orgid"), row);
                this.getModel().setValue("declaration", objects.get(i).getString("declare"), row);
                this.getModel().setValue("shareid", objects.get(i).getString("share"), row);
                this.getModel().setValue("kdqjyqylx", objects.get(i).getString("kdqjyqylx"), row);
            }

            // endInit closes the batch of row creation, then only the tree entry is refreshed and
            // expanded.
            this.getModel().endInit();
            this.getView().updateView("treeentryentity");

            TreeEntryGrid treeEntry = this.getView().getControl("treeentryentity");
            treeEntry.setCollapse(false);
        }
        return orgidList;
    }

    private void setMustInput(Boolean mustInput, String... fields) {

        // Each field gets the same requirement on both its edit control and its model property.
        for(String  field : fields) {
            FieldEdit control = this.getControl(field);
            control.setMustInput(mustInput);
            FieldProp property = (FieldProp) this.getModel().getProperty(field);
            property.setMustInput(mustInput);
        }
    }

    private void rollbackPropertyChange(PropertyChangedArgs args) {

        // Restores the first change entry's old value at its own row index, so entry fields roll
        // back the row that changed.
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
    }

    /**
     * Removes the stored policy data for the model's org, period and purpose. The purpose defaults
     * to "nssb" when the custom map lacks it.
     */
    @Override
    public void deleteData(EngineModel model) {

        String orgId=model.getOrgId();
        String startDate=model.getStartDate();
        String endDate = model.getEndDate();
        //申报目的，用于和草稿箱联动
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        SeasonalPolicyService.delete(orgId,startDate,endDate,draftpurpose);
    }

}
