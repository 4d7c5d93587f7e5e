/*
 * Generates the seasonal prepaid corporate income tax draft in one step for an organisation and
 * period. execute validates the organisation and period, then rebuilds the seasonal
 * declaration-method policy. It then either empties the existing draft's entries or creates and
 * numbers a new draft, and finally runs the draft handler service with an engine model carrying
 * the new policy. The draft purpose comes from the custom map under "draftpurpose" and defaults to
 * "nssb"; it selects the draft template and entity, and with "sjjt" the number prefix. Validation
 * failures are raised as KDBizException and shown to the user by handleException.
 */
package kd.taxc.tccit.business.onekeygenerate.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.PolicyService;
import kd.taxc.tccit.business.batch.impl.YjBatchDraftService;
import kd.taxc.tccit.business.batch.impl.handler.YjDraftHandlerService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.engine.refactoring.factory.DraftEngineBuilder;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DraftEntityUtils;
import kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin;
import kd.taxc.tccit.formplugin.seasonal.SeasonalPolicyEdit;

public class QysdsjbHandler extends AbstractEngineHandler {

    public static final String LEVYTYPE = "levytype";
    private static final String ORGLIST = "orglist";
    private static final String DECLARETYPE = "declaretype";
    private static final String DRAFTPURPOSE = "draftpurpose";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORGID = "orgid";

    /**
     * Builds the policy model and reads the declaring company type.
     */
    private YjBatchDraftService yjBatchDraftService = new YjBatchDraftService();
    private YjDraftHandlerService yjDraftHandlerService = new YjDraftHandlerService();



    @Override
    public void execute(EngineModel engineModel) {
        // 创建预缴草稿
        // 判断组织是总分支机构
        String orgId = engineModel.getOrgId();
        String startDate = engineModel.getStartDate();
        String endDate = engineModel.getEndDate();
        // Uses the literal key, which has the same value as DRAFTPURPOSE; a missing purpose means
        // "nssb".
        String draftpurpose = (String) engineModel.getCustom().getOrDefault("draftpurpose", "nssb");
        // Branch status is judged at the period end date.
        boolean fzjg = OrgGroupService.isFzjg(Long.parseLong(orgId), DateUtils.stringToDate(endDate));
        if (fzjg) {
            throw new KDBizException(ResManager.loadKDString("当前组织为分支机构，无需编制底稿", "QysdsjbHandler_0", "taxc-tccit"));
        }
        // 判断税款所属期和草稿箱中的数据有交叉
        DataResultVo dataResultVo = DraftMainService.hasIntersection(orgId, startDate, endDate, draftpurpose);
        // Any overlap with an existing draft for the same purpose stops generation before anything
        // is deleted.
        if (!dataResultVo.getSuccess()) {
            throw new KDBizException(new ErrorCode("hasIntersection", dataResultVo.getMessage()));
        }
        // 判断当前期间在"分支机构分摊归集"界面，主体指标分摊的占比是否等于 1
        DataResultVo checkResultVo =
            BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        if (!checkResultVo.getSuccess()) {
            throw new KDBizException(checkResultVo.getMessage());
        }
        // 判断季度是否已经存在申报方式政策信息
        InitSeasonalPolicyVo initSeasonalPolicyVo =
            SeasonalPolicyService.initSeasonalPolicy(Long.parseLong(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate),
                draftpurpose);
        // 不存在;
        if (!initSeasonalPolicyVo.getExistsPreviousDraft()) {
            // Deleting engine data only starts after all the checks above have passed.
            throw new KDBizException(new ErrorCode("need_show_confirm", ResManager.loadKDString("请前往底稿编制界面录入从业人数", "QysdsjbHandler_1", "taxc-tccit")));
        }
        // 先清除engineList的数据;
        getEngineList().forEach(e -> e.deleteData(engineModel));
        // 重新生成申报方式政策
        DynamicObject policy = createSeasonalPolicy(engineModel, initSeasonalPolicyVo);
        // 判断是否已经存在底稿，如果存在进行替换
        String templatetype = TemplateEnum.getEnumByDeclareType(engineModel.getDeclareType(), draftpurpose).getDraftType();
        DynamicObject dgobject = StatusUtils.queryOne(templatetype, orgId, startDate, endDate, draftpurpose);
        //若底稿已有，则将直接修改主表
        if (dgobject != null) {
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dgobject.get("id"), entity);
            object.set("ismodified", 0);
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            SaveServiceHelper.save(new DynamicObject[]{object});
        } else {
            // 生成底稿单据 税款所属日期
            createDraftBill(engineModel);
            updateDraftCodeNumber(engineModel, templatetype);
        }
        // 执行处理器
        yjDraftHandlerService.runTask(createEngineModel(engineModel, policy));
    }

    /**
     * 删除季度政策
     *
     * @param engineModel
     */
    public void deleteSeasonalPolicy(EngineModel engineModel) {
        // Removes the policy for the same org, period and purpose. createSeasonalPolicy calls this
        // just before saving, so the new policy replaces the old one.
        String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE, "nssb");
        SeasonalPolicyService.delete(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), draftpurpose);
    }

    /**
     * 创建季度政策
     *
     * @param engineModel
     */
    public DynamicObject createSeasonalPolicy(EngineModel engineModel, InitSeasonalPolicyVo initSeasonalPolicyVo) {
        String orgId = engineModel.getOrgId();
        String startDate = engineModel.getStartDate();
        String endDate = engineModel.getEndDate();
        // 上一期间的开始日期
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        // Monthly periods step the start back one month; all other periods step back three months.
        Date lastStartDate =
            "month".equals(taxLimit) ? DateUtils.addMonth(DateUtils.stringToDate(startDate), -1) : DateUtils.addMonth(DateUtils.stringToDate(startDate), -3);
        // 上一期间所在季度的最后一天
        Date lastEndDate = "month".equals(taxLimit) ? DateUtils.trunc(DateUtils.getLastDateOfSeason(DateUtils.addMonth(DateUtils.stringToDate(endDate), -1)))
            : DateUtils.trunc(DateUtils.getLastDateOfSeason(DateUtils.addMonth(DateUtils.stringToDate(endDate), -3)));
        // 获取上一季度政策
        DynamicObject lastPolicy = SeasonalPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId)), lastStartDate, lastEndDate,
            (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE, "nssb"));
        // 获取申报企业类型
        String declareType = yjBatchDraftService.initDeclareCompanyType(Long.parseLong(orgId), DateUtils.stringToDate(endDate));
        // 组装政策model
        DynamicObject policy =
            yjBatchDraftService.contractPolicy(initSeasonalPolicyVo, Long.parseLong(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), lastPolicy,
                declareType);
        // 生成本次政策前，先清除旧政策
        deleteSeasonalPolicy(engineModel);
        // 保存政策
        SaveServiceHelper.save(new DynamicObject[]{policy});
        return policy;
    }

    /**
     * 删除底稿单据
     *
     * @param engineModel
     */
    public void deleteDraftBill(EngineModel engineModel) {
        // Resolves the draft type the same way as createDraftBill, so both target the same draft
        // template.
        String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE, "nssb");
        String declareType = engineModel.getDeclareType();
        String draftType = TemplateEnum.getEnumByDeclareType(declareType, draftpurpose).getDraftType();
        StatusUtils.delete(draftType, engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), draftpurpose);
    }

    /**
     * 创建底稿单据
     *
     * @param engineModel
     */
    public DynamicObject createDraftBill(EngineModel engineModel) {
        String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE, "nssb");
        String declareType = engineModel.getDeclareType();
        String draftType = TemplateEnum.getEnumByDeclareType(declareType, draftpurpose).getDraftType();
        // The status stored on the new draft is the seasonal step count from getStatus().
        return StatusUtils.createStatus(draftType, engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), getStatus(), draftpurpose,
            engineModel.getOrgId());
    }

    /**
     * 获取初始化步骤
     *
     * @return
     */
    @Override
    public List<IEngine> getEngineList() {
        // A new list is built on each call, with the two plugins appended after the seasonal
        // engines, so execute clears data in that order. The list returned by the builder must
        // accept add.
        List<IEngine> iEngines = DraftEngineBuilder.initTccitSeasonalIEngine();
        iEngines.add(new SeasonalCalcPagePlugin());
        // 季度政策必须单独出来，因为需要生成草稿之后才能生成政策
        iEngines.add(new SeasonalPolicyEdit());
        return iEngines;
    }

    @Override
    protected String getStatus() {
        // The status string is the number of seasonal steps, for example "5" when five steps are
        // defined.
        int size = TaxStepsConstant.getTccitSeasonal().size();
        return String.valueOf(size);
    }

    @Override
    public String getDraftNumberPrefix(EngineModel model, String draftType) {
        Map<String, Object> customParams = model.getCustom();
        String draftpurpose = (String) customParams.getOrDefault(DRAFTPURPOSE, "nssb");
        String orgId = model.getOrgId();
        String endDate = model.getEndDate();
        String billType = DeclareCompanyTypeService.getDgType(orgId, endDate, "seasonal");
        // With draft purpose "sjjt" the prefix is EITACCURE- plus the bill type; otherwise it is
        // CIT- plus the bill type. The bill type comes from getDgType for the org, the end date
        // and "seasonal".
        return "sjjt".equals(draftpurpose) ? "EITACCURE-" + billType : "CIT-" + billType;
    }

    private EngineModel createEngineModel(EngineModel engineModel, DynamicObject policy) {
        // The new model is built from the org and dates only. Declare type, levy type and draft
        // purpose reach the handler through the custom map.
        EngineModel innerEngineModel = new EngineModel(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate());
        innerEngineModel.getCustom().putAll(createCustomMap(innerEngineModel, policy));
        return innerEngineModel;
    }

    /**
     * 构建自定义Map
     *
     * @param engineModel 引擎模型
     * @return 自定义Map
     */
    protected Map<String, Object> createCustomMap(EngineModel engineModel, DynamicObject policy) {
        // Declare type, levy type and draft purpose are read from the saved policy rather than the
        // incoming request, and the policy object itself is stored under "policy". orglist comes
        // from PolicyService for the org and period.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(ORGID, engineModel.getOrgId());
        customParams.put(SKSSQQ, engineModel.getStartDate());
        customParams.put(SKSSQZ, engineModel.getEndDate());

        List<Object> orgList = PolicyService.getOrgIdsBySeaSonalPolicy(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate());
        customParams.put(ORGLIST, orgList);
        customParams.put(DECLARETYPE, policy.getString(DECLARETYPE));
        customParams.put(LEVYTYPE, policy.getString(LEVYTYPE));
        customParams.put(DRAFTPURPOSE, policy.getString(DRAFTPURPOSE));
        customParams.put("policy", policy);
        return customParams;
    }

    @Override
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
        // Only the exception message is shown; the plugin argument is not used.
        view.showErrorNotification(exception.getMessage());
    }

}
