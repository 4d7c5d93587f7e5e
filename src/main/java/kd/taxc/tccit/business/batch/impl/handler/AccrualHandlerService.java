/*
 * Prepares and runs the enterprise income tax accrual draft for one organisation as a batch
 * handler. initDateAndType checks the org, its income tax card and the accrual plan, derives the
 * accrual period from the plan's cycle and the execute time, and stops for branches, third-level
 * branch groups and periods that already have an intersecting draft. initData repeats those
 * checks, then checks last-period data, creates policy extension data and creates the draft
 * header, in that order. runTask later computes the draft, its summary and its split table inside
 * one transaction. The period computed by initDateAndType is kept in an instance field that
 * initData reads afterwards, so initData depends on that call having just run on the same
 * instance.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.BatchAccrualService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DateRangeVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin;

/**
 * 企业所得税计提任务处理
 *
 */
public class AccrualHandlerService implements IBatchHandler {

    /**
     * Held in static fields, so one instance of each helper serves every handler instance.
     */
    private static ParamsCheckService paramsCheckService = new ParamsCheckService();
    private static BatchAccrualService batchAccrualService = new BatchAccrualService();
    private static OrgHelperService orgHelperService = new OrgHelperService();

    /**
     * Accrual period from the latest initDateAndType call, including the previous period's start
     * and end that initData passes to the last-data check and to policy creation; each call
     * overwrites it.
     */
    private DateRangeVo dateRangeVo = new DateRangeVo();

    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        return paramsCheckService.check(orgId, category, batchType);
    }

    /**
     * 根据计提方案，初始化申报期间与申报类型
     */
    @Override
    public DataResultVo initDateAndType(String orgId, Date skssqq, Date skssqz, Date executeTime) {
        // Context returned with most failures; the period keys are added only after the branch
        // check, so earlier failures carry just orgid.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);

        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "AccrualHandlerService_0", "taxc-tccit", new Object[0]), orgId), result);
        }
        DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, "qysds");
        if (taxInfos == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在所得税税种卡片", "AccrualHandlerService_1", "taxc-tccit", new Object[0]), result);
        }
        //判断是否有计提方案
        DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(Lists.newArrayList(Long.parseLong(orgId)), BaseTaxCategory.QYSDS).getData();
        // Only the first plan row is examined: no plan, or a first row whose rule enable flag is
        // "0", aborts by throwing rather than by returning a failed result.
        if(dynamicObjectCollection.size() == 0 || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")){
            throw new KDBizException(ResManager.loadKDString("请前往“税金计提设置”维护“计提方案”及其“共享方案”。", "AccrualHandlerService_2", "taxc-tccit", new Object[0]));
        }
        String cycle = dynamicObjectCollection.get(0).getString("ruleentity.rule.cycle");
        // The plan's cycle and the execute time fix the accrual period, and the result replaces
        // the instance field that initData later reads.
        dateRangeVo = DateRangeUtils.initStartAndEndDate(cycle, executeTime);
        // 计提周期须与计提属期一致
        if(!(DateUtils.format(skssqq).equals(DateUtils.format(dateRangeVo.getStartDate())) && DateUtils.format(skssqz).equals(DateUtils.format(dateRangeVo.getEndDate())))){
            // Both ends are compared as formatted strings, and a mismatch at either end throws
            // instead of returning a failure.
            throw new KDBizException(ResManager.loadKDString("计提方案对应的计提周期与计提属期不符，无法生成计提底稿", "AccrualHandlerService_3", "taxc-tccit", new Object[0]));
        }

        // 分支机构无需编制底稿
        String declaretype = DeclareCompanyTypeService.getDeclareCompanyType(orgId, DateUtils.format(dateRangeVo.getEndDate()));
        // Either of these two declare type codes ends the run with a failed result rather than an
        // exception.
        Boolean isFz = declaretype.equals("311") || declaretype.equals("312");
        if(isFz){
            return DataResultVo.fail(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "AccrualHandlerService_4", "taxc-tccit", new Object[0]), result);
        }

        result.put("skssqq", DateUtils.format(dateRangeVo.getStartDate()));
        result.put("skssqz", DateUtils.format(dateRangeVo.getEndDate()));

        // Checked over the computed period; a true result is a normal failure whose context map
        // now includes the period.
        Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()));
        if(islevel3){
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构无需生成企业所得税预缴申报底稿数据", "AccrualHandlerService_5", "taxc-tccit", new Object[0]), result);
        }

        // 是否已存在草稿
        DataResultVo hasIntersection = DraftMainService.hasIntersection(orgId, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()), "sjjt");
        // An intersecting "sjjt" draft stops the run; this failure carries only the helper's
        // message, without the context map.
        if (!hasIntersection.getSuccess()) {
            return DataResultVo.fail(hasIntersection.getMessage());
        }

        // On success the DTO holds just the computed period and the org id; no template type is
        // set for accrual.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setSkssqq(dateRangeVo.getStartDate());
        taxableListDto.setSkssqz(dateRangeVo.getEndDate());
        taxableListDto.setOrg(Long.parseLong(orgId));

        return DataResultVo.success("success", taxableListDto);
    }

    /**
     * 按照纳税人类型，创建计提底稿相关政策扩展表并计算
     */
    @Override
    public DataResultVo initData(String orgId, Date startdate, Date enddate, Date executeTime) {
        //重新调用一次initDateAndType
        DataResultVo dataResultVo = initDateAndType(orgId, startdate, enddate, executeTime);
        // Rerunning initDateAndType repeats every validation and also refreshes dateRangeVo, which
        // all the steps below read.
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto == null) {
            return DataResultVo.fail("initDateAndType not get data");
        }

        // Context map for the responses below, built from the refreshed dateRangeVo.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(dateRangeVo.getStartDate()));
        result.put("skssqz", DateUtils.format(dateRangeVo.getEndDate()));

        // Uses the caller's dates, which initDateAndType has just required to match the computed
        // period once formatted.
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(Long.parseLong(orgId)), startdate, enddate);
        // An empty list and a first entry of 0 both count as having no accounting org.
        if (EmptyCheckUtils.isEmpty(orgRelations) || orgRelations.get(0).equals(0L)) {
            return DataResultVo.fail(ResManager.loadKDString("未找到核算组织", "AccrualHandlerService_6", "taxc-tccit", new Object[0]), result);
        }

        //检测上期计提底稿数据，不满足则退出
        DataResultVo existLastData = batchAccrualService.isExistLastData(Long.parseLong(orgId), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
        // The last-period check runs before any data is written; on failure its own message is
        // kept but its data is replaced by the context map.
        if(!existLastData.getSuccess()) {
            existLastData.setData(result);
            return existLastData;
        }
        //生成政策扩展表数据
        DataResultVo resultVo = batchAccrualService.createPolicyNew(Long.parseLong(orgId), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
        // Policy extension data is created before the draft header; a failed creation is returned
        // as is and the draft is not created.
        if (!resultVo.getSuccess()) {
            return resultVo;
        }

        //创建底稿
        batchAccrualService.createDraftMain(Long.parseLong(orgId), "", dateRangeVo.getStartDate(), dateRangeVo.getEndDate());
        // The draft creation call gets an empty string as its second argument, and success is
        // returned once it completes without throwing.
        return DataResultVo.success(ResManager.loadKDString("企业所得税计提底稿政策运维数据创建成功", "AccrualHandlerService_8", "taxc-tccit", new Object[0]), result);
    }

    @Override
    public void runTask(EngineModel engineModel) {
        // All steps share one required transaction: any Throwable marks it for rollback and is
        // rethrown, so the engine results, summary, split table and status update are committed
        // together or not at all.
        try(TXHandle h = TX.required()) { // 开启事务
            try {
                // 计提引擎运算
                SeasonalDraftEngineHandler seasonalDraftEngineHandler = new SeasonalDraftEngineHandler();
                seasonalDraftEngineHandler.run(engineModel);

                // 计提汇总表运算
                Map<String, Object> customParams = new HashMap<>(16);
                // The org id is turned into a string here, while the start and end dates are
                // already strings; later calls convert them with stringToDate2.
                customParams.put("orgid", String.valueOf(engineModel.getOrgId()));
                customParams.put("skssqq", engineModel.getStartDate());
                customParams.put("skssqz", engineModel.getEndDate());
                customParams.put("draftpurpose", "sjjt");
                SeasonalCalcPagePlugin seasonalCalcPagePlugin = new SeasonalCalcPagePlugin();
                seasonalCalcPagePlugin.calcSummery(customParams);

                // 计算计提分配表
                DynamicObject policyObject = SeasonalPolicyService.getPolicy(Long.valueOf(engineModel.getOrgId()), DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()), "sjjt");
                // The same customParams map is extended, so the split calculation receives the
                // summary's keys plus declare type, levy type, bill status and draft number.
                customParams.put("declaretype", policyObject.getString("declaretype")); // 申报表类型
                customParams.put("levytype", policyObject.getString("levytype")); // 纳税人类型
                customParams.put("billstatus", "A");
                // 草稿
                DynamicObject draftQueryObject = batchAccrualService.queryDraftBillObject(Long.valueOf(engineModel.getOrgId()), DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()));
                // The draft number comes from the draft bill found for this org and period, which
                // links the split table to that draft.
                customParams.put("draftnumber", draftQueryObject.getString("billno"));
                new SeasonalCalcPagePlugin().calcTaxAmountSplitPage(customParams, true);
                // 更新底稿状态
                StatusUtils.updateStatus("draft_qysdsjb", engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), "3", "sjjt");
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
    }
}
