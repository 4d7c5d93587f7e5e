/*
 * Validates an organization's income-tax setup, derives its prepayment filing period and generates
 * the prepayment draft for that period. initDateAndType rejects unsuitable organizations and
 * stores the derived period in the instance field dateRangeVo. initData calls it first and then
 * reads that field, so both calls must run on the same instance. initData then checks prior-period
 * data, the head organization's declaration, branch sharing and policy data before creating the
 * draft main record. runTask runs the draft engine, the summary calculation and the status update
 * inside one transaction.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.YjBatchDraftService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DateRangeVo;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin;

/**
 * @description 季预底稿处理类
 **/
public class YjDraftHandlerService implements IBatchHandler {

    /**
     * These service instances are static, so every handler instance shares them.
     */
    private static ParamsCheckService paramsCheckService = new ParamsCheckService();
    private static IBatchDraftService yjBatchDraftService = new YjBatchDraftService();
    private static OrgHelperService orgHelperService = new OrgHelperService();

    /**
     * Per-instance state. initDateAndType overwrites it, and initData reads it straight after that
     * call; a fresh handler holds an empty range until initDateAndType runs.
     */
    private DateRangeVo dateRangeVo = new DateRangeVo();

    /**
     * Used only by existSummeryDraft to run the head organization's own check and period steps.
     */
    private static YjDeclareHandlerService yjDeclareHandlerService = new YjDeclareHandlerService();

    @Override
    public DataResultVo checkBeforeRun(String orgid, String businessType, String action) {
        return paramsCheckService.check(orgid, businessType, action);
    }

    @Override
    public DataResultVo initDateAndType(String orgid, Date skssqq, Date skssqz, Date reference) {
        // This map goes into most failure results so the caller can see which organization failed,
        // and which period once it is known.
        Map<String, Object> data = new HashMap<>(16);
        data.put("orgid", orgid);
        //根据组织获取纳税主体信息
        DynamicObject zt = orgHelperService.findTaxMain(Long.parseLong(orgid));
        if (zt == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "YjDraftHandlerService_0", "taxc-tccit"), orgid), data);
        }
        //查询组织所得税税种信息
        DynamicObject tax = orgHelperService.findTaxInfos(zt, "qysds");
        if (tax == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在所得税税种卡片", "YjDraftHandlerService_1", "taxc-tccit"), data);
        }
        //征收方式为核定征收的组织不生成数据
        if ("hdzs".equals(tax.getString("levytype"))) {
            return DataResultVo.fail(ResManager.loadKDString("核定征收组织不工作台无法生成数据", "YjDraftHandlerService_2", "taxc-tccit"), data);
        }
        //居民企业标识为非居民企业暂不支持
        if ("fjmqy".equals(tax.getString("residenttype"))) {
            return DataResultVo.fail(ResManager.loadKDString("非居民企业暂不支持生成底稿数据", "YjDraftHandlerService_3", "taxc-tccit"), data);
        }
        //纳税申报周期
        String deadline = tax.getString("deadline");
        // The skssqq and skssqz parameters are ignored; the period comes only from reference. A
        // deadline of "ajsb" gives a season range, and any other value, including null, gives a
        // month range.
        dateRangeVo = DateRangeUtils.initStartAndEndDate("ajsb".equals(deadline) ? "season" : "month", reference);
        // The dates are added before the remaining checks so those later failures also report the
        // period.
        data.put("skssqq", DateUtils.format(dateRangeVo.getStartDate()));
        data.put("skssqz", DateUtils.format(dateRangeVo.getEndDate()));
        //是否为三级分支机构
        Boolean islevel3 = orgHelperService.isFzGroup(orgid, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()));
        if (islevel3) {
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构无需生成企业所得税预缴申报底稿数据", "YjDraftHandlerService_4", "taxc-tccit"), data);
        }
        // 校验所属期是否与已有底稿交叉，不符合直接返回
        DataResultVo checkResultVo = DraftMainService.hasIntersection(orgid, DateUtils.format(dateRangeVo.getStartDate()),
                DateUtils.format(dateRangeVo.getEndDate()), "nssb");
        // The failure is rebuilt from the message alone, so the data map is not attached here.
        if (!checkResultVo.getSuccess()) {
            return DataResultVo.fail(checkResultVo.getMessage());
        }
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setSkssqq(dateRangeVo.getStartDate());
        taxableListDto.setSkssqz(dateRangeVo.getEndDate());
        taxableListDto.setOrg(Long.parseLong(orgid));
        // On success the data is a TaxableListDto holding the period and the organization, not the
        // map.
        return DataResultVo.success("success",taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgid, Date skssqq, Date skssqz, Date reference) {
        // Null dates are passed because initDateAndType derives the period from reference anyway.
        DataResultVo dataResultVo = initDateAndType(orgid, null, null, reference);

        if (!dataResultVo.getSuccess())
            return dataResultVo;

        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto == null)
            return DataResultVo.fail("initDateAndType not get data");

        // The map is rebuilt from dateRangeVo, which the call above has just set.
        Map<String, Object> data = new HashMap<>(16);
        data.put("orgid", orgid);
        data.put("skssqq", DateUtils.format(dateRangeVo.getStartDate()));
        data.put("skssqz", DateUtils.format(dateRangeVo.getEndDate()));
        //判断上期申报主表数据是否存在
        DataResultVo exitLastData = yjBatchDraftService.isExistLastData(Long.parseLong(orgid), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
        if (!exitLastData.getSuccess()) {
            exitLastData.setData(data);
            return exitLastData;
        }
        //判断上级机构的纳税底稿是否存在
        DynamicObjectCollection gxzlaccounting = orgHelperService.queryOrgDeclaration(Long.parseLong(orgid), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), "3", "qysds", null);
        // The head-organization check runs only when at least one declaration row exists and the
        // first row has shareid true; a null or empty result skips it.
        if (gxzlaccounting != null && gxzlaccounting.size() > 0 && gxzlaccounting.get(0).getBoolean("shareid")) {
            DataResultVo existSummeryDataResultVo = existSummeryDraft(orgid, dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), reference);
            if (!existSummeryDataResultVo.getSuccess()) return existSummeryDataResultVo;
        }
        //校验分支机构分摊是否满足
        DataResultVo checkResultVo = BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgid), dateRangeVo.getStartDate(), dateRangeVo.getEndDate());
        if (!checkResultVo.getSuccess()) {
            return checkResultVo;
        }
        //创建季预政策运维数据
        DataResultVo policyResult = yjBatchDraftService.createPolicyNew(Long.parseLong(orgid), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
        if (!policyResult.getSuccess()) return policyResult;
        //生成底稿主表
        yjBatchDraftService.createDraftMain(Long.parseLong(orgid), "", dateRangeVo.getStartDate(), dateRangeVo.getEndDate());
        // If the branch-share check passed with a non-blank message, that message is returned with
        // the data map in place of the standard success message.
        if (StringUtil.isNotBlank(checkResultVo.getMessage())) {
            checkResultVo.setData(data);
            return checkResultVo;
        }
        return DataResultVo.success(ResManager.loadKDString("企业所得税预缴申报底稿政策运维数据创建成功", "YjDraftHandlerService_5", "taxc-tccit"), data);
    }

    /**
     * 分支机构底稿检查
     *
     * @param orgid         组织id
     * @param skssqq        申报起始所属期
     * @param skssqz        申报截止所属期
     * @param reference     业务日期
     * @return DataResultVo 检查结果
     */
    private  DataResultVo existSummeryDraft(String orgid, Date skssqq, Date skssqz, Date reference){
        // This repeats the declaration query from initData. An empty result means no head
        // organization is on record.
        DynamicObjectCollection dynamicObjectCollection = orgHelperService.queryOrgDeclaration(Long.parseLong(orgid), skssqq, skssqz, "3", "qysds", null);
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return DataResultVo.fail(ResManager.loadKDString("分支机构对应的总机构不存在", "YjDraftHandlerService_6", "taxc-tccit"));
        }
        // Only the first row's collectorg is used as the head organization.
        String summeryOrg=dynamicObjectCollection.get(0).getString("collectorg");
        // The head organization goes through the same check and period steps as its own
        // declaration handler, with business type qysdsjb and action draft.
        DataResultVo dataResultVo= yjDeclareHandlerService.checkBeforeRun(summeryOrg,"qysdsjb","draft");
        if(!dataResultVo.getSuccess())
           return dataResultVo;
        dataResultVo= yjDeclareHandlerService.initDateAndType(summeryOrg, skssqq, skssqz, reference);
        if(!dataResultVo.getSuccess())
            return dataResultVo;
        // The cast relies on initDateAndType returning a TaxableListDto as its data, and its
        // template type selects the record looked up. A null record means the head organization's
        // declaration has not been generated, so the branch draft is not made.
        DynamicObject ybnsr= YbnsrService.queryYbnsr(summeryOrg,((TaxableListDto) dataResultVo.getData()).getTemplatetype(),DateUtils.format(skssqq),DateUtils.format(skssqz),null);
        if(ybnsr==null)
            return DataResultVo.fail(ResManager.loadKDString("分支机构底稿从总机构申报表取数，由于总机构申报表未生成，分支机构底稿暂不生成。", "YjDraftHandlerService_7", "taxc-tccit"));
        return DataResultVo.success("ok");
    }

    @Override
    public void runTask(EngineModel engineModel) {
        // 1.运行qysds计算 2.页面总方法
        try (TXHandle txHandle = TX.required()) {
            try {
                // 1. 调用底稿计算
                SeasonalDraftEngineHandler draftEngineHandler = new SeasonalDraftEngineHandler();
                draftEngineHandler.run(engineModel);
                // 2. 调用汇总表计算
                // 构建template页面参数
                Map<String, Object> customParams = new HashMap<>(16);
                // The organization id is passed as a string, while the dates are passed through in
                // the form the engine model holds them.
                customParams.put("orgid", String.valueOf(engineModel.getOrgId()));
                customParams.put("skssqq", engineModel.getStartDate());
                customParams.put("skssqz", engineModel.getEndDate());
                customParams.put("draftpurpose", "nssb");
                new SeasonalCalcPagePlugin().calcSummery(customParams);
                // 3. 更新底稿状态草稿
                StatusUtils.updateStatus("draft_qysdsjb",engineModel.getOrgId(), engineModel.getStartDate(),engineModel.getEndDate(), "3", "nssb");
            } catch (Throwable t) {
                txHandle.markRollback();
                throw t;
            }
        }
    }


}
