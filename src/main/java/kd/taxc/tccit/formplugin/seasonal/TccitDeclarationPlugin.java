/*
 * Handles the form for the seasonal corporate income tax draft by overriding AbstractDraftPlugin
 * hooks, and it listens for F7 selection on the accountorg field. The "draftpurpose" custom
 * parameter ("nssb" by default, or "sjjt") decides which checks, buttons and entities apply;
 * "sjjt" also needs an accounting org and an enabled provision share plan. afterCreateNewData and
 * propertyChanged show or hide next and recalc after branch, non-resident and overlapping-draft
 * checks. checkBeforeNextStep, createEngineModel and createCustomParams pass data to the step
 * pages and the engine through page-cache keys such as orglist, declaretype and levytype. Later
 * handlers set the bill-status buttons, create, view and delete provision bills, and export an
 * overview workbook.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.provision.impl.QysdsjbCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExcelUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeMiddService;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * BeforeF7SelectListener lets registerListener attach this plugin to the accountorg field, so that
 * beforeF7Select can narrow the list offered there.
 */
public class TccitDeclarationPlugin extends AbstractDraftPlugin implements IDraftTypeObserver, BeforeF7SelectListener {

    /**
     * Keys shared by the page cache, the engine's custom values and the step page's custom
     * parameters. The SHOW_* flags and DECLARETYPE are only read from the page cache and passed on
     * here. LEVY_TYPE is written on org changes, and ORG_LIST is written by checkBeforeNextStep.
     */
    public static final String SHOW_NONTAX = "shownontax";
    public static final String SHOW_TREDUCED = "showtreduced";
    public static final String SHOW_INCRED = "showincred";
    public static final String SHOW_TECH_INCRED = "showtechincred";
    public static final String DECLARETYPE = "declaretype";
    public static final String ORG_LIST = "orglist";
    public static final String LEVY_TYPE = "levytype";
    /**
     * Operation keys for the status and provision-bill toolbar items. They also serve as control
     * keys in setVisible/setEnable calls and as case labels in afterDoOperation.
     */
    public static final String UNSUBMIT_KEY = "unsubmit";
    public static final String AUDIT_KEY = "audit";
    public static final String UNAUDIT_KEY = "unaudit";
    public static final String CHECKJTD_KEY = "checkjtd";
    public static final String DELETEJTD_KEY = "deletejtd";
    public static final String EXPORTSHEET = "exportsheet";

    /**
     * Each plugin instance has its own helpers. declareHelperService supplies the default
     * accounting org for "sjjt". branchCalcPageService and apportionService are used by newJtd and
     * by the split sheet of the export.
     */
    private DeclareHelperService declareHelperService = new DeclareHelperService();

    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();
    private ApportionService apportionService = new ApportionService();

    /**
     * After the base listeners are registered, this plugin is added as the before-F7 listener of
     * accountorg. Without this, beforeF7Select is never called and the account org list is not
     * filtered.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        BasedataEdit accountorgBase = (BasedataEdit) getView().getControl("accountorg");
        accountorgBase.addBeforeF7SelectListener(this);
    }

    /**
     * Runs when the new data exists and decides which steps can go on. The provision and
     * fastsetting buttons start hidden, and setBtnStatus shows them later. For "sjjt" it fills the
     * default account org and checks the provision plan. Then these checks run in order, and each
     * can hide next (and recalc) and end the method: a branch org, a "fjmqy" resident type, a
     * cached no_need_load_data of "true", and the workflowview scene.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        getView().setVisible(Boolean.FALSE, new String[]{"newjtd", UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, CHECKJTD_KEY, DELETEJTD_KEY, "fastsetting"});
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing draftpurpose parameter defaults to "nssb", the same default most methods here
        // use.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        super.afterCreateNewData(eventObject);
        boolean isSjjt = "sjjt".equals(draftpurpose);

        // A form with no org yields id 0 instead of null, so the service calls below always get a
        // number.
        Long taxOrg = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        Date endDate = (Date) getModel().getValue("skssqz");

        // Recalc is offered only while the cached bill status is exactly "A". A null or any other
        // status hides it.
        boolean isNotSubmitOrAudit = "A".equals(getPageCache().get("cache_billstatus"));

        if (isSjjt) {
            Long orgs = declareHelperService.getDefaultAccountOrg(taxOrg);
            getModel().setValue("accountorg", orgs);
            // Any non-zero default id leaves the field editable. An id of 0 locks it, and the next
            // check then ends setup early, so the branch and resident checks below are not run.
            getView().setEnable(orgs.compareTo(0L) != 0, new String[]{"accountorg"});
            // The chosen account org is also kept in the page cache as a decimal string, so id 0
            // is stored as "0".
            getPageCache().put("accountorg", String.valueOf(orgs));

            if (orgs.longValue() == 0L) {
                return;
            }
            // The provision plan check runs here only when at least one of orgid, skssqq or skssqz
            // was not passed in the custom parameters. When all three are present, it is skipped
            // at this point.
            if (customParams.get("orgid") == null || customParams.get("skssqq") == null || customParams.get("skssqz") == null) {
                // 判断是否存在可用的计提方案
                DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(Lists.newArrayList(taxOrg), DeclareTaxType.QYSDS.getBaseTaxId()).getData();
                // Only plans whose rule has a blank book type qualify, and only the first one
                // found is tested. An empty result, no qualifying plan, or a first qualifying plan
                // with enable "0" hides next, export and forward and stops setup. The same rule is
                // repeated in propertyChanged, getTaxLimits and confirmCallBack.
                Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    getView().showErrorNotification(ResManager.loadKDString("请前往“税金计提设置”维护“计提方案”及其“共享方案”。", "TccitDeclarationPlugin_0", "taxc-tccit", new Object[]{}));
                    getView().setVisible(Boolean.FALSE, new String[]{"next", EXPORTSHEET});
                    getView().setVisible(false, new String[]{"forward"});
                    return;
                }

            }
        }
        // The account org field is visible only for "sjjt". Under "nssb" it stays hidden even
        // though no default is loaded.
        getView().setVisible(isSjjt, new String[]{"accountorg"});

        // Whether the org counts as a branch is judged at the period end date. When isFzjg is
        // true, next and recalc are hidden and setup stops with the branch message.
        boolean fzjg = OrgGroupService.isFzjg(taxOrg, endDate);
        getView().setVisible(!fzjg, new String[]{"next"});
        getView().setVisible(!fzjg && isNotSubmitOrAudit, new String[]{"recalc"});
        if (fzjg) {
            getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[]{}));
            return;
        } else {
            // 简单判断下 是不是非居民 如果是就提示不支持
            DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(taxOrg));
            // Both calls use the same resident-type test. Next follows the test alone, while
            // recalc also needs the cached status "A". A missing card counts as supported.
            getView().setVisible(qysdsCard == null || !"fjmqy".equals(qysdsCard.getString("residenttype")), "next");
            getView().setVisible((qysdsCard == null || !"fjmqy".equals(qysdsCard.getString("residenttype"))) && isNotSubmitOrAudit, "recalc");
            if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
                getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿", "TccitDeclarationPlugin_2", "taxc-tccit", new Object[]{}));
                return;
            }
        }
        // no_need_load_data is set to "true" by doCustomInAfterCreateNewData when the period
        // overlaps another draft. In that case the step bar is reset to the size of the declare
        // page map with both values "0", and next/recalc are hidden. Otherwise next is shown
        // again, and recalc follows the cached status.
        String noNeedLoadData = getView().getPageCache().get("no_need_load_data");
        if ("true".equals(noNeedLoadData)) {
            DraftStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
            getView().setVisible(Boolean.FALSE, new String[]{"next", "recalc"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"next"});
            getView().setVisible(isNotSubmitOrAudit, new String[]{"recalc"});
        }
        // The workflowview scene always ends with next hidden, whatever the checks above decided.
        if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"next"});
        }
    }

    /**
     * Asks DraftMainService.hasIntersection whether the org and period clash with another draft of
     * the same purpose. On a clash it shows the service message, stores "true" in
     * no_need_load_data and returns false. Otherwise it stores "false" and returns true.
     * afterCreateNewData reads the stored flag.
     */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        //判断底稿是否交叉
        DataResultVo dataResultVo = DraftMainService.hasIntersection(orgId, skssqq, skssqz, draftpurpose);
        if (!dataResultVo.getSuccess()) {
            getView().showErrorNotification(dataResultVo.getMessage());
            getView().getPageCache().put("no_need_load_data", "true");
            return false;
        } else {
            getView().getPageCache().put("no_need_load_data", "false");
        }
        return true;
    }

    /**
     * Repeats the setup checks when org, skssqq or skssqz changes. Other properties only reach the
     * super call. The order is: for an org change, cache the levy type and possibly stop on a
     * "fjmqy" card; then the "sjjt" account org and plan checks; then the branch check; and last
     * the overlap check, which runs only when isValidDateNoMsg accepts both dates.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        boolean isSjjt = "sjjt".equals(draftpurpose);

        String name = propertyChangedArgs.getProperty().getName();
        if (name.equals("org") || name.equals("skssqq") || name.equals("skssqz")) {
            Long taxOrg = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
            Date startDate = (Date) getModel().getValue("skssqq");
            Date endDate = (Date) getModel().getValue("skssqz");

            // The levy type is refreshed only when the org itself changes. createEngineModel,
            // createCustomParams and exportQysds read it back from the page cache.
            if (name.equals("org")) { //缓存征收类型
                String levytype = OrgGroupService.getLevyType(taxOrg);
                getPageCache().put(LEVY_TYPE, levytype);
                // 粗暴判断下 是不是非居民 如果是就提示不支持
                DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(taxOrg));
                // Here next and recalc both follow the resident type alone. The branch and overlap
                // checks later in this method may hide them again.
                getView().setVisible(qysdsCard == null || !"fjmqy".equals(qysdsCard.getString("residenttype")), "next", "recalc");
                if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
                    getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿", "TccitDeclarationPlugin_2", "taxc-tccit", new Object[]{}));
                    return;
                }
            }

            if (isSjjt) {
                Long orgs = declareHelperService.getDefaultAccountOrg(taxOrg);
                Long defaultAccountOrg = orgs;
                getModel().setValue("accountorg", defaultAccountOrg);
                // orgs > 0 unboxes the Long. A default of 0 disables the field and shows the
                // empty-org error, but the method still goes on to the plan check.
                getView().setEnable(orgs > 0, new String[]{"accountorg"});
                getPageCache().put("accountorg", String.valueOf(defaultAccountOrg));

                if (defaultAccountOrg.longValue() == 0L) {
                    String msg = String.format(ResManager.loadKDString("计提底稿核算组织不能为空。", "TccitDeclarationPlugin_3", "taxc-tccit", new Object[0]), Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getString("name")).orElse(""));
                    getView().showErrorNotification(msg);
                }

                // 判断是否存在可用的计提方案
                DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(Lists.newArrayList(taxOrg), DeclareTaxType.QYSDS.getBaseTaxId()).getData();
                Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    getView().showErrorNotification(ResManager.loadKDString("请前往“税金计提设置”维护“计提方案”及其“共享方案”。", "TccitDeclarationPlugin_0", "taxc-tccit", new Object[]{}));
                    getView().setVisible(Boolean.FALSE, new String[]{"next", EXPORTSHEET});
                    getView().setVisible(false, new String[]{"forward"});
                    return;
                }
            }

            // The status is read again here because the "sjjt" block above may have returned
            // before it was needed.
            boolean isNotSubmitOrAudit = "A".equals(getPageCache().get("cache_billstatus"));

            // The branch check uses the current end date. A date change alone can therefore turn
            // next off or on for the same org.
            boolean fzjg = OrgGroupService.isFzjg(taxOrg, endDate);
            getView().setVisible(!fzjg, new String[]{"next"});
            getView().setVisible(!fzjg && isNotSubmitOrAudit, new String[]{"recalc"});

            //判断分支机构
            if (fzjg) {
                getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[]{}));
                return;
            }

            // For a usable pair of dates, both are formatted with DateUtils.format before the
            // overlap call. Next is shown only on success, and recalc also needs status "A". A
            // clash shows the service message.
            if (isValidDateNoMsg(startDate, endDate)) {
                DataResultVo dataResultVo = DraftMainService.hasIntersection(String.valueOf(taxOrg), DateUtils.format(startDate), DateUtils.format(endDate), draftpurpose);
                getView().setVisible(dataResultVo.getSuccess(), new String[]{"next"});
                getView().setVisible(dataResultVo.getSuccess() && isNotSubmitOrAudit, new String[]{"recalc"});
                if (!dataResultVo.getSuccess()) {
                    getView().showErrorNotification(dataResultVo.getMessage());
                }
            }
        }

    }

    /**
     * Installs the seasonal step-page map from TaxStepsConstant. afterCreateNewData uses the size
     * of this map when it resets the steps.
     */
    public TccitDeclarationPlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTccitSeasonal());
    }


    /**
     * The seasonal engine runs only when leaving focus page "2"; every other page returns at once.
     * An exception whose cause text contains "10^13" becomes a notification about amounts over 13
     * integer digits and is not rethrown. Every other exception, including one with no cause, is
     * rethrown.
     */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        if (!"2".equals(draftPluginDto.getFocusPage())) {
            return;
        }
        EngineModel engineModel = createEngineModel(draftPluginDto);
        try {
            new SeasonalDraftEngineHandler().run(engineModel);
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause().toString().contains("10^13")) {
                String msg = ResManager.loadKDString("数据保存失败,底稿计算中存在超过13位整数的金额值", "TccitDeclarationPlugin_4", "taxc-tccit", new Object[0]);
                super.getView().showErrorNotification(msg);
                return;
            }
            throw e;
        }
    }

    /**
     * Builds the engine input from the DTO's org and dates plus page-cache values. ORG_LIST must
     * already hold a JSON list of id strings, which checkBeforeNextStep writes for status "1" on
     * page "2". Each id is parsed to Long, so ["101","102"] becomes [101, 102]. Cache keys that
     * were never set are passed as null.
     */
    private EngineModel createEngineModel(DraftPluginDto draftPluginDto) {
        EngineModel engineModel = new EngineModel(draftPluginDto.getOrgId(), draftPluginDto.getStartDate(), draftPluginDto.getEndDate());
        List<String> orglist = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ORG_LIST), List.class);
        engineModel.addCustom(ORG_LIST, orglist.stream().map(Long::parseLong).collect(Collectors.toList()));
        engineModel.addCustom(DECLARETYPE, getPageCache().get(DECLARETYPE));
        engineModel.addCustom(SHOW_NONTAX, getPageCache().get(SHOW_NONTAX));
        engineModel.addCustom(SHOW_TREDUCED, getPageCache().get(SHOW_TREDUCED));
        engineModel.addCustom(SHOW_INCRED, getPageCache().get(SHOW_INCRED));
        engineModel.addCustom("draftpurpose", getPageCache().get("draftpurpose"));
        engineModel.addCustom(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        return engineModel;
    }

    /**
     * Decides which tax-period kinds the form allows. A failed taxc-main lookup shows its message
     * and returns an empty array. An existing draft fixes the single limit from its skssqq/skssqz.
     * Otherwise "nssb" gets "season" when DeadlineService.getDeadline is true and "month" when it
     * is false. "sjjt" gets the passed limit in view mode, an empty array with no usable plan, or
     * the plan rule's cycle. Any other purpose gets "month".
     */
    protected String[] getTaxLimits() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        // The org id comes from the page cache and the period from the custom parameters. A
        // missing org id becomes "0", so Long.parseLong never receives null here.
        String orgId = getPageCache().get("orgid") != null ? getPageCache().get("orgid") : "0";
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        if (!isEnableResult.isSuccess()) {
            getView().showErrorNotification(isEnableResult.getMessage());
            return new String[0];
        }
        DynamicObject object = StatusUtils.queryOne("draft_qysdsjb", orgId, skssqq, skssqz, draftpurpose);
        if (object != null) {
            String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            return new String[]{taxLimit};
        }

        String[] taxlimit = {"month"};
        if ("nssb".equals(draftpurpose)) {
            Boolean isAjflag = DeadlineService.getDeadline(orgId);
            taxlimit = isAjflag ? new String[]{"season"} : new String[]{"month"};
        } else if ("sjjt".equals(draftpurpose)) {
            // View mode is recognised only by the string "true". The limit parameter is then
            // returned as given, without a plan lookup.
            if ("true".equals(customParams.get("viewDraft"))) {
                return new String[]{(String) customParams.get("limit")};
            }
            DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(Lists.newArrayList(Long.valueOf(orgId)), DeclareTaxType.QYSDS.getBaseTaxId()).getData();
            Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
            if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                return new String[]{};
            }
            // The cycle of the first qualifying plan rule becomes the only allowed period kind for
            // "sjjt".
            return new String[]{jtfa.get().getString("ruleentity.rule.cycle")};
        }
        return taxlimit;
    }

    public String getTemplateType() {
        return "draft_qysdsjb";
    }

    /**
     * Builds parameters for the step page being opened. The page-cache flags are copied as they
     * are, and the levy type falls back to "czzs" when blank. Only focus page "3" also gets the
     * template type, the model's draft number, ParentCache "true", and refresh. refresh is "false"
     * only when status is "3"; status "1", for example, gives "true".
     */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(SHOW_NONTAX, getPageCache().get(SHOW_NONTAX));
        customParams.put(SHOW_TREDUCED, getPageCache().get(SHOW_TREDUCED));
        customParams.put(SHOW_INCRED, getPageCache().get(SHOW_INCRED));
        customParams.put(SHOW_TECH_INCRED, getPageCache().get(SHOW_TECH_INCRED));
        customParams.put(DECLARETYPE, getPageCache().get(DECLARETYPE));
        customParams.put("draftpurpose", getPageCache().get("draftpurpose"));
        customParams.put(LEVY_TYPE, StringUtil.isNotBlank(getPageCache().get(LEVY_TYPE)) ? getPageCache().get(LEVY_TYPE) : "czzs");
        if ("3".equals(focuspage)) {
            customParams.put("templatetype", getTemplateType());
            customParams.put("draftnumber", this.getModel().getValue("draftnumber"));
            customParams.put("ParentCache", "true");
            customParams.put("refresh", String.valueOf(!"3".equals(status)));
        }
        return customParams;
    }

    /**
     * Validates the move to the next step and shows an error before any false return. Both period
     * strings must be non-blank. The org, policy-page and branch-share checks run only for status
     * "1" on focus page "2", and that block also writes ORG_LIST for createEngineModel. For focus
     * page "3", the asset adjustment rows of the period are checked afterwards.
     */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        // The draft-type object supplies the entity numbers for this purpose, such as the
        // apportion and asset adjustment entities used in the page "3" queries.
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(draftpurpose);
        if (StringUtil.isBlank(startdate) || StringUtil.isBlank(enddate)) {
            getView().showErrorNotification(ResManager.loadKDString("所属税期起或止不能为空。", "TccitDeclarationPlugin_38", "taxc-tccit", new Object[]{}));
            return false;
        }

        if ("1".equals(status) && "2".equals(focusPage)) {
            DynamicObject org1 = (DynamicObject) getModel().getValue("org");
            // A null org skips the taxc-main check. A present org must be reported as a taxc main
            // record, or the step is refused.
            if (org1 != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org1.getLong("id")).getData()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitDeclarationPlugin_5", "taxc-tccit", new Object[]{}));
                return false;
            }

            // The policy step page is found through the cached declarepageid. Its model provides
            // the register type and the tree entry of organisations checked below.
            IFormView policyview = getView().getView(getPageCache().get("declarepageid"));
            DynamicObject registertype = (DynamicObject) policyview.getModel().getValue("registertype");
            // A registration type whose long number starts with "400" blocks the step with the
            // message about the register type.
            if (registertype != null && registertype.getString("longnumber").startsWith("400")) {
                getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型", "TccitDeclarationPlugin_6", "taxc-tccit", new Object[0]));
                return false;
            }

            DynamicObjectCollection treeentryentity = policyview.getModel().getEntryEntity("treeentryentity");
            // Only the first tree row whose declaration is "2" is tested. If its tax org has
            // istaxpayer "0" in bastax_taxorg, the step fails.
            Optional<DynamicObject> first = treeentryentity.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
            if (first.isPresent() && QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("id", "=", first.get().get("taxorg.id")), new QFilter("istaxpayer", "=", "0")})) {
                getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改汇总方案。", "TccitDeclarationPlugin_7", "taxc-tccit", new Object[0]));
                return false;
            }
            // Finds tree orgs whose bastax_taxorg status is "0". Rows with kdqjyqylx "312" are
            // exempt, so the error appears only when at least one returned org is outside that
            // set. The message then lists the names of all orgs the query returned.
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id", new QFilter[]{new QFilter("id", "in", treeentryentity.stream().map(s -> s.get("taxorg.id")).collect(Collectors.toList())), new QFilter("status", "=", "0")});
            List<Long> thirdOrgs = treeentryentity.stream().filter(e -> "312".equals(e.getString("kdqjyqylx"))).map(s -> s.getLong("taxorg.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "TccitDeclarationPlugin_8", "taxc-tccit", new Object[0]));
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "TccitDeclarationPlugin_9", "taxc-tccit", new Object[0]), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账", "TccitDeclarationPlugin_11", "taxc-tccit", new Object[0]));
                    getView().showErrorNotification(builder.toString());
                    return false;
                }
            }
            // Collects each tree row's taxorg_id. With no rows, the current org stands alone, so
            // an empty tree with orgId "101" caches ["101"].
            List<String> orglist = treeentryentity.stream().map(e -> e.getString("taxorg_id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
            getPageCache().put(ORG_LIST, SerializationUtils.toJsonString(orglist));
            // A "sjjt" draft cannot go past page "2" without an account org, whatever the default
            // lookup returned earlier.
            if ("sjjt".equals(draftpurpose) && getModel().getValue("accountorg") == null) {
                String msg = String.format(ResManager.loadKDString("计提底稿核算组织不能为空。", "TccitDeclarationPlugin_3", "taxc-tccit", new Object[0]), Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getString("name")).orElse(""));
                getView().showErrorNotification(msg);
                return false;
            }
            // 校验分支机构分摊台账
            DataResultVo dataResultVo = BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgId), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            if (!dataResultVo.getSuccess()) {
                getView().showErrorNotification(dataResultVo.getMessage());
                return false;
            }
            if (StringUtil.isNotBlank(dataResultVo.getMessage())) {
                getView().showTipNotification(dataResultVo.getMessage());
            }

        }

        String declaretype = getPageCache().get(DECLARETYPE);
        // The date filters take rows whose skssqq is on or after the start and whose skssqz is on
        // or before the value DateUtils.getDayLast gives for the end date. This is a range, not an
        // exact match.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("skssqq", ">=", DateUtils.stringToDate(startdate));
        QFilter endFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(enddate)));
        if (focusPage.equals("3") && "210".equals(declaretype)) {
            // 取出摊分规则表中所有行的季度分摊信息，并加和计算，得到本期总的收入、薪酬和资产数
            DynamicObjectCollection summaryList = QueryServiceHelper.query(draftTypeObjectVo.getApportion().getNumber(),
                    "id,income,emolument,totalassets", new QFilter[]{orgFilter, startFilter, endFilter});
            BigDecimal totalIncome = BigDecimal.ZERO;
            BigDecimal totalemolument = BigDecimal.ZERO;
            BigDecimal totalassets = BigDecimal.ZERO;
            for (DynamicObject summary : summaryList) {
                totalIncome = totalIncome.add(summary.getBigDecimal("income"));
                totalemolument = totalemolument.add(summary.getBigDecimal("emolument"));
                totalassets = totalassets.add(summary.getBigDecimal("totalassets"));
            }
        }
        // On page "3", every asset adjustment row must have currentadjustamount at least 0 and at
        // least preadjustamount. The first failing row stops the step, so a current amount of 50
        // with a previous amount of 80 fails the second test.
        if (focusPage.equals("3")) {
            DynamicObjectCollection assertAcceList = QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(),
                    "id,currentadjustamount,preadjustamount", new QFilter[]{orgFilter, startFilter, endFilter});
            for (DynamicObject object : assertAcceList) {
                BigDecimal currentadjustamount = object.getBigDecimal("currentadjustamount");
                BigDecimal preadjustamount = object.getBigDecimal("preadjustamount");
                if (currentadjustamount.compareTo(BigDecimal.ZERO) < 0) {
                    getView().showErrorNotification(ResManager.loadKDString("本期纳税调整金额应大于等于0", "TccitDeclarationPlugin_12", "taxc-tccit", new Object[]{}));
                    return false;
                }
                if (currentadjustamount.compareTo(preadjustamount) < 0) {
                    getView().showErrorNotification(ResManager.loadKDString("本期纳税调整金额应大于等于上期纳税调整金额", "TccitDeclarationPlugin_13", "taxc-tccit", new Object[]{}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up the tccit_seasonal_policy row that matches the org, the exact start and end dates,
     * and the purpose (default "nssb"). Only its id is selected, and null means no policy row
     * exists for the period.
     */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose", "nssb"));
        return QueryServiceHelper.queryOne("tccit_seasonal_policy", "id", new QFilter[]{orgFilter, skssqqzFilter, draftpurposeFilter});
    }

    /**
     * Clears the period's draft data in this order: the seasonal policy row, the seasonal calc
     * detail rows, the draft bill's entry rows, the clearMiddApitude data, and the adjust records.
     * The draft bill itself is kept with ismodified 0. All the date filters here match the start
     * and end exactly.
     */
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.get("draftpurpose");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose", "nssb"));
        DeleteServiceHelper.delete("tccit_seasonal_policy", new QFilter[]{orgFilter, skssqqzFilter, draftpurposeFilter});

        QFilter[] orgAndDateFilter = new QFilter[]{new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate))};
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), orgAndDateFilter);
        DynamicObject dgobject = StatusUtils.queryOne(templateType, orgId, startdate, enddate, draftpurpose);
        if (dgobject != null) {
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            // Only the id of the StatusUtils row is used. The full bill is loaded from the entity
            // DraftEntityUtils picks for the purpose, so that its entry collection can be emptied
            // and saved back.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dgobject.get("id"), entity);
            object.set("ismodified", 0);
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        new ApitudeMiddService(draftTypeObjectVo).clearMiddApitude(Long.valueOf(orgId), startDate, endDate);
        DeleteServiceHelper.delete(draftTypeObjectVo.getAdjustRecord().getNumber(), orgAndDateFilter);
    }

    /**
     * The number prefix is "EITACCURE-" for "sjjt" and "CIT-" otherwise, followed by the draft
     * type DeclareCompanyTypeService derives from the org id and the formatted period end. A type
     * "X" under "nssb", for example, gives "CIT-X". The org must be set, since its id is read
     * without a null check.
     */
    protected String getNumberPrefix() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        String billType = DeclareCompanyTypeService.getDgType(org.getString("id"), DateUtils.format(skssqz), "seasonal");
        return "sjjt".equals(draftpurpose) ? "EITACCURE-" + billType : "CIT-" + billType;
    }

    /**
     * Opens the inner page at step "3" in the workflowview scene and at step "1" otherwise, both
     * for the org id held in the page cache.
     */
    protected void loadData(Date startDate, Date endDate) {
        if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
            showInnerTbPage("3", getPageCache().get("orgid"));
        } else {
            showInnerTbPage("1", getPageCache().get("orgid"));
        }
    }


    /**
     * After the base visibility, one case is handled separately: an "nssb" draft whose stored
     * billstatus is "A" while the cached status is "B" or "C". Then the status buttons, createsbb
     * and fastsetting are hidden; createsbb comes back on page "3" and export is hidden on page
     * "2". Every other case goes to setBtnStatus with the stored bill, which may be null.
     */
    @Override
    protected void setButtonVisible(String focuspage) {
        super.setButtonVisible(focuspage);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.get("draftpurpose");
        DynamicObject object = StatusUtils.queryOne(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), draftpurpose);
        if ("nssb".equals(draftpurpose) && object != null && "A".equals(object.getString("billstatus")) && ("B".equals(getPageCache().get("cache_billstatus")) || "C".equals(getPageCache().get("cache_billstatus")))) {
            getView().setVisible(Boolean.FALSE, new String[]{"submit", UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY, "createsbb", "fastsetting"});
            if ("3".equals(focuspage)) {
                getView().setVisible(Boolean.TRUE, new String[]{"createsbb"});
            } else if ("2".equals(focuspage)) {
                getView().setVisible(Boolean.FALSE, new String[]{EXPORTSHEET});
            }
            return;
        }
        setBtnStatus(object, focuspage);
    }

    /**
     * Restricts the accountorg F7 list to the ids TaxOrgTakeRelationServiceHelper returns for the
     * current tax org and period. A missing tax org is looked up as 0. The filter is appended, so
     * filters already on the event remain.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long taxOrg = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);

        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("id", "in", orgRelations));
    }

    /**
     * Creates the provision bill for the current draft. It stops with a tip when the draft already
     * has generatebusinessdoc "true", when its status is not "C", or when provision item
     * "JTSX-0001" is not enabled. It stops silently when no seasonal policy exists. Some policies
     * first create branch provisions. The main request then goes to TaxprovisionService; on an OK
     * code the draft is flagged and saved, the buttons switch, and a log is written.
     */
    @Override
    protected void newJtd() {
        super.newJtd();

        ArrayList<Object> list = new ArrayList<>();
        // Same fallback as getDraftpurpose: the cached purpose, or "nssb" when the cache holds
        // none.
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        DynamicObject declare = queryDraftBillObject(getTemplateType(), orgid, skssqq, skssqz, draftpurpose);
        if (declare.getString("generatebusinessdoc").equals("true")) {
            getView().showTipNotification(ResManager.loadKDString("该底稿已生成计提单。", "TccitDeclarationPlugin_14", "taxc-tccit", new Object[0]));
            return;
        }

        Object billstatus = declare.get("billstatus");
        if (!"C".equals(billstatus)) {
            getView().showTipNotification(ResManager.loadKDString("仅允许已审核的底稿生成计提单。", "TccitDeclarationPlugin_15", "taxc-tccit", new Object[0]));
            return;
        }

        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id", new QFilter[]{new QFilter("number", "=", "JTSX-0001"), new QFilter("enable", "=", Boolean.TRUE)});
        if (item == null) {
            getView().showTipNotification(ResManager.loadKDString("计提事项未启用。", "TccitDeclarationPlugin_16", "taxc-tccit", new Object[0]));
            return;
        }

        //校验分支机构
        DynamicObject seasonalPolicy = SeasonalPolicyService.getPolicy(Long.valueOf(orgid), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), draftpurpose);
        if (null == seasonalPolicy) {
            return;
        }
        // Branch provisions need all three conditions: checkBeforeCalcSplit is true for the
        // policy's purpose, declare type, levy type and "A"; the declare type is "210", "220" or
        // "230"; and the levy type is "czzs".
        if (branchCalcPageService.checkBeforeCalcSplit(seasonalPolicy.getString("draftpurpose"), seasonalPolicy.getString("declaretype"), seasonalPolicy.getString("levytype"), "A") && (seasonalPolicy.getString("declaretype").equals("210") || seasonalPolicy.getString("declaretype").equals("220") || seasonalPolicy.getString("declaretype").equals("230")) && "czzs".equals(seasonalPolicy.getString("levytype"))) {
            // The split rows are those whose draftnumber equals this draft's billno. Every branch
            // is checked before any branch provision is made, so one branch without a default
            // accounting org stops the method and its name is shown in the tip.
            DynamicObject[] branchOrgArray = BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt", "branchorgid,branchybtse,org,draftnumber,skssqq,skssqz", new QFilter[]{new QFilter("draftnumber", "in", declare.getString("billno"))});
            for (DynamicObject dynamicObject : branchOrgArray) {
                Long orgRelation = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(dynamicObject.getDynamicObject("branchorgid").getLong("id")).getData();
                if (null == orgRelation) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("【%s】计提核算组织不能为空", "TccitDeclarationPlugin_17", "taxc-tccit", new Object[0]), dynamicObject.getDynamicObject("branchorgid").getString("name")));
                    return;
                }
            }

            QysdsjbCreateProvisionServiceImpl qysdsjbCreateProvisionService = new QysdsjbCreateProvisionServiceImpl();
            qysdsjbCreateProvisionService.createBranchProvision(AccrualListEnum.QYSDSJB, Collections.singletonList(declare));
        }

        // The bill is reloaded in full from the purpose's entity, because createParams needs its
        // entry rows and its org and accountorg references.
        String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(declare.get("id"), entity);
        list.add(createParams(dynamicObject, item));
        // The request is a JSON list holding one parameter map. The reply string is parsed as
        // BaseResult, and only BaseResult.OK counts as success.
        String responseList = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(list)});

        BaseResult data = SerializationUtils.fromJsonString(responseList, BaseResult.class);

        if (data.getCode().equals(BaseResult.OK)) {

            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();


            String billno = dynamicObject.getString("billno");

            // Once generatebusinessdoc is set and saved, a later newJtd stops at its first check,
            // and setBtnStatus treats the draft as having a provision bill.
            dynamicObject.set("generatebusinessdoc", true);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            getView().showSuccessNotification(ResManager.loadKDString("生成计提单成功。", "TccitDeclarationPlugin_18", "taxc-tccit", new Object[0]));
            // The same toolbar state setBtnStatus gives an audited draft with a provision bill:
            // newjtd and unaudit are disabled, and check/delete are enabled.
            getView().setEnable(false, new String[]{"newjtd", "unaudit"});
            getView().setEnable(true, new String[]{"checkjtd", "deletejtd"});

            // 写入操作日志
            String operateDescription = String.format(ResManager.loadKDString("编号%s，生成计提单成功", "TccitDeclarationPlugin_19", "taxc-tccit", new Object[]{}), billno);
            OperatorDialogUtils.operateDialog("qysds", "tccit_sjjt_list", ResManager.loadKDString("生成计提单", "TccitDeclarationPlugin_20", "taxc-tccit", new Object[]{}), operateDescription, dynamicObject.getLong("org.id"));
        } else {
            getView().showErrorNotification(data.getMessage());
        }

    }

    /**
     * Maps a loaded draft bill to one createTaxprovision request. total is bqybtse of the first
     * entry row, or 0 when there are no rows; rows of 1200.00 then 300.00 give 1200.00. taxtype 3,
     * taxsystem 1 and coins 1 are fixed. Both org and accountorg must be set. The entry date
     * equals the period end, and creator and modifier are the current request user.
     */
    public Map<String, Object> createParams(DynamicObject dynamicObject, DynamicObject item) {

        Map<String, Object> map = new HashMap<>(16);
        List<DynamicObject> entryentity = (List<DynamicObject>) dynamicObject.get("entryentity");
        if (entryentity.size() > 0) {
            Object bqybtse = entryentity.get(0).get("bqybtse");
            map.put("total", bqybtse);
        } else {
            map.put("total", new BigDecimal(0));
        }

        DynamicObject org = (DynamicObject) dynamicObject.get("org");
        DynamicObject accountorg = (DynamicObject) dynamicObject.get("accountorg");
        String billno = dynamicObject.getString("billno");
        String userId = RequestContext.get().getUserId();


        map.put("taxtype", 3);
        map.put("taxsystem", 1);
        map.put("coins", 1);
        map.put("provistonitem", item.get("id"));
        map.put("taxorg", org.getLong("id"));
        map.put("accountorg", accountorg.getLong("id"));
        map.put("startdate", dynamicObject.get("skssqq"));
        map.put("enddate", dynamicObject.get("skssqz"));

        String draftpurpose = dynamicObject.getString("draftpurpose");
        String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
        map.put("entitytype", entity);

        map.put("entitynumber", billno);

        map.put("creator", userId);
        map.put("modifier", userId);
        map.put("entrydate", dynamicObject.get("skssqz"));
        return map;
    }




    /**
     * Control keys of the attachment field and of the panel that holds it on this form.
     */
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    public String getAttachmentPanelName() {
        return "flexpanelapat";
    }

    /**
     * Handles the "recalc" confirmation after the base callback. On Yes it logs the recalculation
     * against the cached org, or against the request's org when none is cached. For a "sjjt"
     * draft_qysdsjb it then checks the provision plan again and hides next, export and forward
     * when none is usable.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = getPageCache().get("orgid");
            String draftpurpose = getDraftpurpose();
            String templateType = getTemplateType();
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            // The log text takes the draft number straight from the model, so it shows whatever
            // the form currently holds.
            String operateDescription = String.format(ResManager.loadKDString("编号%s，重新计算成功", "TccitDeclarationPlugin_21", "taxc-tccit", new Object[]{}), getModel().getValue("draftnumber"));
            OperatorDialogUtils.operateDialog("qysds", entity, ResManager.loadKDString("重新计算", "TccitDeclarationPlugin_22", "taxc-tccit", new Object[]{}), operateDescription, StringUtil.isNotEmpty(orgId) ? Long.parseLong(orgId) : RequestContext.get().getOrgId());
            if (templateType.equals("draft_qysdsjb") && draftpurpose.equals("sjjt")) {
                DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(Lists.newArrayList(Long.valueOf(orgId)), DeclareTaxType.QYSDS.getBaseTaxId()).getData();
                Optional<DynamicObject> jtfa = dynamicObjectCollection.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (dynamicObjectCollection.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    getView().showErrorNotification(ResManager.loadKDString("请前往“税金计提设置”维护“计提方案”及其“共享方案”。", "TccitDeclarationPlugin_0", "taxc-tccit", new Object[]{}));
                    getView().setVisible(Boolean.FALSE, new String[]{"next", EXPORTSHEET});
                    getView().setVisible(false, new String[]{"forward"});
                }
            }
        }
    }

    /**
     * Reads the purpose from the page cache rather than from the show parameters used in the event
     * handlers, and falls back to "nssb".
     */
    private String getDraftpurpose() {
        return getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
    }

    /**
     * A toolbar click reaches the base class only when a tax org is chosen and its taxc-main
     * record is found. Otherwise the message is shown and the click is dropped.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空", "TccitDeclarationPlugin_23", "taxc-tccit", new Object[]{}));
            return;
        }

        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (!isEnableResult.isSuccess()) {
            getView().showErrorNotification(isEnableResult.getMessage());
            return;
        }

        super.itemClick(evt);
    }

    /**
     * Applies the same two checks as itemClick before any operation runs. A failing check cancels
     * the operation through args.setCancel, so afterDoOperation is not reached for it.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空", "TccitDeclarationPlugin_23", "taxc-tccit", new Object[]{}));
            args.setCancel(true);
            return;
        }

        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (!isEnableResult.isSuccess()) {
            getView().showErrorNotification(isEnableResult.getMessage());
            args.setCancel(true);
            return;
        }

    }

    /**
     * After the base handling, reloads the draft bill for the cached org, period and purpose, then
     * dispatches on the operation key. Status changes refresh the buttons through setBtnStatus,
     * checkjtd and deletejtd act on the bill, and fastsetting opens the rule form. Other keys do
     * nothing. A null bill makes checkJtd and deleteJtd do nothing and makes setBtnStatus hide the
     * status buttons.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String itemKey = afterDoOperationEventArgs.getOperateKey();
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String focuspage = getPageCache().get("focuspage");
        DynamicObject object = queryDraftBillObject(getTemplateType(), orgid, skssqq, skssqz, draftpurpose);

        switch (itemKey) {
            case "submit":
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                setBtnStatus(object, focuspage);
                break;
            case CHECKJTD_KEY:
                checkJtd(object);
                break;
            case DELETEJTD_KEY:
                deleteJtd(object);
                break;
            case "fastsetting":
                openRule();
                break;
            default:
                break;
        }
    }

    /**
     * Opens tccit_rule_config in a new main tab with the cached org id and ruletype "private", and
     * passes this plugin along to PageShowCommon.
     */
    private void openRule() {
        Map<String, Object> customParams = new HashMap<>();
        String orgId = getPageCache().get("orgid");
        customParams.put("orgid", orgId);
        customParams.put("ruletype", "private");
        PageShowCommon.showForm(ShowType.MainNewTabPage, "tccit_rule_config", this.getView(), customParams, this);
    }

    /**
     * Deletes the provision bill found by the draft's billno, but only when one exists and its
     * billstatus is "A". Each other case shows its own error. After deletion, unaudit and newjtd
     * are enabled again and check/delete disabled, matching an audited draft with no provision
     * bill, and a log is written.
     */
    private void deleteJtd(DynamicObject object) {
        if (object != null) {
            DynamicObject jtdObject = DraftMainService.queryJtd(object.getString("billno"));
            if (jtdObject == null) {
                getView().showErrorNotification(ResManager.loadKDString("当前数据未生成计提单", "TccitDeclarationPlugin_24", "taxc-tccit", new Object[]{}));
            } else {
                if (!"A".equals(jtdObject.getString("billstatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("只有暂存的全部计提单可以删除", "TccitDeclarationPlugin_25", "taxc-tccit", new Object[]{}));
                    return;
                }
                DraftMainService.deleteJtd(object);
                getView().showSuccessNotification(ResManager.loadKDString("删除计提单成功", "TccitDeclarationPlugin_26", "taxc-tccit", new Object[]{}));
                getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT_KEY, "newjtd"});
                getView().setEnable(Boolean.FALSE, new String[]{CHECKJTD_KEY, DELETEJTD_KEY});
                // 写入操作日志
                String operateDescription = String.format(ResManager.loadKDString("编号%s，删除计提单成功", "TccitDeclarationPlugin_27", "taxc-tccit", new Object[]{}), object.getString("billno"));
                OperatorDialogUtils.operateDialog("qysds", "tccit_sjjt_list", ResManager.loadKDString("删除计提单", "TccitDeclarationPlugin_28", "taxc-tccit", new Object[]{}), operateDescription, object.getLong("org"));
            }

        }
    }

    /* 查看单据 */
    private void checkJtd(DynamicObject object) {
        // The org, taxsystem and billno of the draft are passed on as strings to filter the
        // provision list page.
        if (object != null) {
            openProvistonBillPage(object.getString("org"), object.getString("taxsystem"), object.getString("billno"));
        }
    }

    /**
     * Opens the itp_proviston_taxes list in a new main tab. isFromDraft "true", the draft billno
     * as entitynumber, orgId, taxsystem and this form's app id go in as custom parameters.
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appid = formShowParameter.getAppId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("appid", appid);
        listShowParameter.setCustomParams(hashMap);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Sets the toolbar from the draft bill and focus page for the draft_qysdsjb template. The
     * "sjjt" and "nssb" blocks cannot both run, because getDraftpurpose returns one value. A null
     * bill hides submit, unsubmit, audit and unaudit. Status "A" shows recalc, while "B" and "C"
     * hide it. fastsetting is shown on page "1" only in status "A" and is hidden on page "2".
     */
    private void setBtnStatus(DynamicObject dynamicObject, String focuspage) {
        if (this.getTemplateType().equals("draft_qysdsjb") && "sjjt".equals(getDraftpurpose())) {
            getView().setVisible(Boolean.FALSE, new String[]{"createsbb", "fastsetting"});
            if (dynamicObject == null) {
                getView().setVisible(Boolean.FALSE, new String[]{"submit", UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY});
            } else {
                String billstatus = dynamicObject.getString("billstatus");
                // For "sjjt", export is visible only on page "3" whatever the bill status.
                if ("3".equals(focuspage)) {
                    getView().setVisible(Boolean.TRUE, new String[]{EXPORTSHEET});
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{EXPORTSHEET});
                }
                if ("A".equals(billstatus)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"recalc"});
                    getView().setVisible(Boolean.FALSE, new String[]{"edit", "newjtd", CHECKJTD_KEY, DELETEJTD_KEY});

                    if ("1".equals(focuspage)) {
                        getView().setVisible(Boolean.TRUE, new String[]{"fastsetting"});
                    } else if ("2".equals(focuspage)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"fastsetting"});
                    }
                }
                // In status "B", newjtd is visible but disabled. Check and delete are enabled only
                // when generatebusinessdoc is not "false".
                if ("B".equals(billstatus)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"newjtd", CHECKJTD_KEY, DELETEJTD_KEY});
                    getView().setVisible(Boolean.FALSE, new String[]{"recalc"});
                    getView().setEnable(false, new String[]{"newjtd"});
                    if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                        getView().setEnable(Boolean.FALSE, new String[]{CHECKJTD_KEY, DELETEJTD_KEY});
                    } else {
                        getView().setEnable(true, new String[]{CHECKJTD_KEY, DELETEJTD_KEY});
                    }
                }
                // In status "C", newjtd stays enabled until a provision bill exists. Once
                // generatebusinessdoc is set, newjtd and unaudit are disabled and check/delete
                // enabled.
                if ("C".equals(billstatus)) {
                    getView().setVisible(Boolean.TRUE, new String[]{"newjtd", CHECKJTD_KEY, DELETEJTD_KEY});
                    getView().setVisible(Boolean.FALSE, new String[]{"recalc"});
                    if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                        getView().setEnable(Boolean.TRUE, new String[]{"newjtd"});
                        getView().setEnable(Boolean.FALSE, new String[]{CHECKJTD_KEY, DELETEJTD_KEY});
                    } else {
                        getView().setEnable(Boolean.TRUE, new String[]{CHECKJTD_KEY, DELETEJTD_KEY});
                        getView().setEnable(Boolean.FALSE, new String[]{"newjtd", UNAUDIT_KEY});
                    }
                }
            }
        }
        if (this.getTemplateType().equals("draft_qysdsjb") && "nssb".equals(getDraftpurpose())) {
            // The provision buttons never appear for "nssb", whatever the status.
            getView().setVisible(Boolean.FALSE, new String[]{"newjtd", CHECKJTD_KEY, DELETEJTD_KEY});
            if (dynamicObject == null) {
                getView().setVisible(Boolean.FALSE, new String[]{"submit", UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY});
            } else {
                String billstatus = dynamicObject.getString("billstatus");

                // Under "nssb" status "A", page "3" shows recalc, createsbb and export. Every
                // other page hides createsbb and export and shows recalc.
                if ("A".equals(billstatus)) {
                    if ("3".equals(focuspage)) {
                        getView().setVisible(true, "recalc", "createsbb", EXPORTSHEET);
                        getView().setVisible(false, "edit");
                    } else {
                        getView().setVisible(true, "recalc");
                        getView().setVisible(false, new String[]{"edit", "createsbb", EXPORTSHEET});
                        if ("1".equals(focuspage)) {
                            getView().setVisible(Boolean.TRUE, new String[]{"fastsetting"});
                        } else if ("2".equals(focuspage)) {
                            getView().setVisible(Boolean.FALSE, new String[]{"fastsetting"});
                        }
                    }
                }
                // In status "B" or "C", createsbb is shown, recalc is hidden, and export appears
                // only on page "3".
                if ("B".equals(billstatus)) {
                    getView().setVisible(true, "createsbb");
                    getView().setVisible(false, new String[]{EXPORTSHEET, "recalc"});
                    if ("3".equals(focuspage)) {
                        getView().setVisible(true, EXPORTSHEET);
                    }
                }
                if ("C".equals(billstatus)) {
                    getView().setVisible(true, "createsbb");
                    getView().setVisible(false, new String[]{EXPORTSHEET, "recalc"});
                    if ("3".equals(focuspage)) {
                        getView().setVisible(true, EXPORTSHEET);
                    }
                }
            }
        }
    }

    /**
     * Export action entry point; all the work is done by exportQysds.
     */
    public void export() {
        exportQysds();
    }

    /**
     * Builds the overview workbook. createExcelData fills sheet1 from the child draft page and
     * returns null when that page is not found, which ends the export. The template content comes
     * from a fixed template record. sheet2 starts hidden. For "hdzs" only sheet1 is renamed;
     * otherwise the split data may fill sheet2 and unhide it. The generated file URL is then
     * opened.
     */
    private void exportQysds() {
        String draftnumber = (String) getModel().getValue("draftnumber");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String orgName = org.getString("name");
        String skssqq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssqz = DateUtils.format((Date) getModel().getValue("skssqz"));

        Map<String, String> excelData = createExcelData(draftnumber, orgName, skssqq, skssqz);
        if (excelData == null) {
            return;
        }

        DynamicObject templateObject = TemplateUtils.getTemplateObjectById("qysds_draft_calc", "1752074145069661184");
        String jsonString = templateObject.getString("content_tag");

        String levyType = getPageCache().get("levytype");
        Map<String, String> sheetNameMap = new HashMap<>();
        List<String> hidedSheetList = new ArrayList<>(1);
        hidedSheetList.add("sheet2");
        if ("hdzs".equals(levyType)) {
            String hdsheetName = ResManager.loadKDString("纳税总览表（核定征收预缴底稿）", "TccitDeclarationPlugin_32", "taxc-tccit", new Object[0]);
            sheetNameMap.put("sheet1", hdsheetName);
        } else {
            // The show-parameter map gets orgid and the formatted dates here.
            // createTaxAmountSplitZLBExcelData then adds declaretype and levytype to the same map
            // before using it.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("orgid", org.getString("id"));
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);

            createTaxAmountSplitZLBExcelData(customParams, excelData, hidedSheetList);
            sheetNameMap.put("sheet1", ResManager.loadKDString("税额计算总览表", "TccitDeclarationPlugin_33", "taxc-tccit", new Object[0]));
            sheetNameMap.put("sheet2", ResManager.loadKDString("税额分摊总览表", "TccitDeclarationPlugin_34", "taxc-tccit", new Object[0]));
        }
        String name = ResManager.loadKDString("纳税总览表", "TccitDeclarationPlugin_35", "taxc-tccit", new Object[0]);

        // The file name joins the draft number, org name, formatted start and end, and the
        // localised title, for example number_org_start～end_title.
        String fileName = draftnumber + "_" + orgName + "_" + skssqq + "～" + skssqz + "_" + name;
        // The entity keys passed here match the prefixes of the indexed keys built by
        // createExcelData and createTaxAmountSplitZLBExcelData.
        String urls = ExcelUtils.createExcelFile(excelData, jsonString, fileName,
                Arrays.asList("tccit_seasonal_calc_det#1", "tccit_seasonal_split_sjjt#1"), sheetNameMap, hidedSheetList);
        this.getView().openUrl(urls);
    }

    /**
     * Collects header and row values as strings. The child view comes from the cached draftPageId,
     * and its rows from the cached entryEntityName. Rows are numbered from 1, so the second row
     * fills tccit_seasonal_calc_det_2_itemno, _name and _sumamount, with the amount passed through
     * DataFormat.formatMicrometer. matchsmall must be non-null, because it is unboxed to choose
     * the localised yes or no.
     */
    private Map<String, String> createExcelData(String draftnumber, String orgName, String skssqq, String skssqz) {
        Map<String, String> excelData = new HashMap<>(160);
        excelData.put("draftnumber", draftnumber);
        excelData.put("org", orgName);
        excelData.put("skssqq", skssqq);
        excelData.put("skssqz", skssqz);

        IFormView childView = getView().getView(getPageCache().get("draftPageId"));
        if (childView == null) {
            return null;
        }
        IDataModel childModel = childView.getModel();
        String entryEntityName = getPageCache().get("entryEntityName");
        DynamicObjectCollection col = childModel.getEntryEntity(entryEntityName);

        Boolean matchsmall = (Boolean) childModel.getValue("matchsmall");
        BigDecimal peopleavg = (BigDecimal) childModel.getValue("peopleavg");
        BigDecimal assetsavg = (BigDecimal) childModel.getValue("assetsavg");
        excelData.put("businesstype", getbusinessTypeName(childView, childModel));
        String yes = ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit", new Object[0]);
        String not = ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit", new Object[0]);
        excelData.put("matchsmall", matchsmall ? yes : not);
        excelData.put("peopleavg", DataFormat.formatMicrometer(String.valueOf(peopleavg)));
        excelData.put("assetsavg", DataFormat.formatMicrometer(String.valueOf(assetsavg)));

        int j = 1;
        for (DynamicObject object : col) {
            String itemNoKey = "tccit_seasonal_calc_det_" + j + "_itemno";
            String nameKey = "tccit_seasonal_calc_det_" + j + "_name";
            String sumamountKey = "tccit_seasonal_calc_det_" + j + "_sumamount";

            excelData.put(itemNoKey, object.getString("itemno"));
            excelData.put(nameKey, object.getString("name"));
            excelData.put(sumamountKey, DataFormat.formatMicrometer(object.getString("sumamount")));
            j++;
        }

        return excelData;
    }


    /**
     * Adds the branch split rows for sheet2 and returns the same map. It returns early, leaving
     * sheet2 hidden, when checkBeforeCalcSplit rejects the parameters or when the first branch
     * share bill has participation set. Otherwise it clears the hidden list and numbers each split
     * row from 1, writing seq, branch name, ratio, tax and reduction keys.
     */
    private Map<String, String> createTaxAmountSplitZLBExcelData(Map<String, Object> customParams, Map<String, String> excelData, List<String> hidenSheetList) {
        customParams.put(DECLARETYPE, getPageCache().get(DECLARETYPE));
        customParams.put(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        if (!branchCalcPageService.checkBeforeCalcSplit(customParams)) {
            return excelData;
        }

        // 首条分摊单参与分摊时，不导出税额分摊总览表
        EngineModel model = new EngineModel(String.valueOf(customParams.get("orgid")), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
        List<DynamicObject> branchShareBills = apportionService.getBranchShareBills(model);
        if (CollectionUtils.isNotEmpty(branchShareBills) && branchShareBills.get(0).getBoolean("participation")) {
            return excelData;
        }

        // Clearing the list makes sheet2 visible. This happens only when there are split rows to
        // export.
        hidenSheetList.clear();

        DynamicObject[] splitCollection = branchCalcPageService.loadSeasonalSplitSjjtCollection(customParams);
        int i = 1;
        for (DynamicObject dynamicObject : splitCollection) {
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_seq", String.valueOf(i));
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchorgid", dynamicObject.getDynamicObject("branchorgid").getString("name"));
            // A zero ratio goes through formatMicrometer; any other ratio keeps its plain string
            // form.
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchspiltratio", dynamicObject.getBigDecimal("branchspiltratio").compareTo(BigDecimal.ZERO) == 0 ? DataFormat.formatMicrometer(dynamicObject.getString("branchspiltratio")) : dynamicObject.getString("branchspiltratio"));
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchybtse", DataFormat.formatMicrometer(dynamicObject.getString("branchybtse")));
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchreductionratio", DataFormat.formatMicrometer(dynamicObject.getString("branchreductionratio")));
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_branchreductiontax", DataFormat.formatMicrometer(dynamicObject.getString("branchreductiontax")));
            excelData.put("tccit_seasonal_split_sjjt_" + i + "_sjybtsdse", DataFormat.formatMicrometer(dynamicObject.getString("sjybtsdse")));
            i++;
        }
        return excelData;
    }

    /**
     * Turns the stored businesstype combo value into its localised caption by matching it against
     * the combo items of the child view's control. No match gives an empty string. The stored
     * value must be non-null, since equals is called on it.
     */
    private String getbusinessTypeName(IFormView childView, IDataModel childModel) {
        String businesstype = (String) childModel.getValue("businesstype");
        ComboEdit comboEdit = (ComboEdit) childView.getControl("businesstype");
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        Optional<String> first = comboItems.stream().filter(e -> businesstype.equals(e.getValue())).map(e -> e.getName().getLocaleValue()).findFirst();
        return first.orElse("");
    }

}
