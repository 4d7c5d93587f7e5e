/*
 * Prepares and runs batch generation of the annual enterprise income tax draft for one
 * organization. initDateAndType fixes the period as the calendar year before the execute time and
 * refuses organizations that isFzGroup flags. initData builds on that period. It checks for an
 * existing draft and reads the organization's declaration row to decide whether it is an annual
 * branch. It then creates and saves the policy and draft header through the matching draft service
 * and returns a result map. runTask reads an isYearBranch flag from the engine model's custom map
 * and runs either the branch engine or the yearly accumulation engine, followed by a summary step.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.HjBatchDraftService;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.engine.BranchTaxpayEngine;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.formplugin.branch.BranchCalcPagePlugin;

/**
 * @Description: 批量生成企业所得税年度申报底稿的处理实现
 */
public class HjDraftHandlerService implements IBatchHandler {

    /**
     * Shared helpers are built once in the static block when the class loads, so every instance
     * and thread uses the same objects and any state they keep is shared across calls.
     */
    private static ParamsCheckService paramsCheckService;
    private static IBatchDraftService hjBatchDraftService;
    private static IBatchDraftService hjYearBranchDraftService;
    private static OrgHelperService orgHelperService;
    private static HjDeclareHandlerService hjDeclareHandlerService;
    static {
        paramsCheckService = new ParamsCheckService();
        // hjBatchDraftService handles the draft-existence check and the non-branch path of
        // initData; hjYearBranchDraftService is used only on the branch path.
        hjBatchDraftService = new HjBatchDraftService();
        hjYearBranchDraftService = new HjYearBranchDraftService();
        orgHelperService = new OrgHelperService();
        hjDeclareHandlerService = new HjDeclareHandlerService();
    }

    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        // Validation is delegated in full and its result is returned unchanged.
        return paramsCheckService.check(orgId, category, batchType);
    }

    @Override
    public DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime) {
        //上年度企业所得税申报期间(生成时为上一年度)
        Date startdate = DateUtils.getFirstDateOfYear(DateUtils.addYear(executeTime, -1));
        // The startDate and endDate arguments play no part here; the period comes from executeTime
        // alone. An executeTime anywhere in year N gives the first and the last day of year N-1.
        Date enddate = DateUtils.getLastDateOfYear(startdate);
        // The map only echoes the org and the formatted period, so a failure result tells the
        // caller which org and period were refused.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(startdate));
        result.put("skssqz", DateUtils.format(enddate));
        //此组织对应的组织申报策略为三级（分支机构独立申报），无需生成底稿数据。
        Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(startdate), DateUtils.format(enddate));
        if (islevel3) {
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构无需生成企业所得税年度申报底稿数据", "HjDraftHandlerService_0", "taxc-tccit", new Object[0]), result);
        }
        // On success the data is a TaxableListDto holding the period and the org as a long, so
        // orgId must be a decimal number or parseLong throws.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setSkssqq(startdate);
        taxableListDto.setSkssqz(enddate);
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success", taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime) {
        // Because the period comes from initDateAndType, initData inherits its level-3 refusal and
        // its reliance on executeTime alone.
        DataResultVo dataResultVo = initDateAndType(orgId, startDate, endDate, executeTime);
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto == null) {
            return DataResultVo.fail("initDateAndType not get data");
        }
        Date startdate = taxableListDto.getSkssqq();
        Date enddate = taxableListDto.getSkssqz();
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(startdate));
        result.put("skssqz", DateUtils.format(enddate));
        // 若对应申报期间、申请模板已存在对应的申报底稿数据，则给出提醒
        Boolean draftIsExists = hjBatchDraftService.draftIsExists(Long.parseLong(orgId), "draft_qysdsnb", startdate, enddate);
        if (draftIsExists) {
            return DataResultVo.fail(ResManager.loadKDString("该组织已存在对应属期的企业所得税年度申报底稿数据", "HjDraftHandlerService_1", "taxc-tccit", new Object[0]), result);
        }
        // Only the first declaration row for strategy 3 and tax type qysds counts. isYearBranch is
        // true just when that row's shareid flag is set; a null or empty result takes the
        // non-branch path.
        DynamicObjectCollection dynamicObjects = orgHelperService.queryOrgDeclaration(Long.parseLong(orgId), startdate, enddate, "3", "qysds", null);
        Boolean isYearBranch = dynamicObjects != null && dynamicObjects.size() > 0 && dynamicObjects.get(0).getBoolean("shareid");
        //检查分支机构分摊数据
        DataResultVo checkResultVo = BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgId), startdate, enddate);
        if (isYearBranch) {
            // runTask looks for a flag under this same key in the engine model's custom map to
            // choose its path.
            result.put("isYearBranch", isYearBranch);
            //检查总机构申报表是否已生成
            DataResultVo checkExists = existSummeryDraft(orgId, startdate, enddate, executeTime);
            if (!checkExists.getSuccess()) {
                return checkExists;
            }
            //分支机构的数据使用分支机构的底稿服务
            DynamicObject policy = hjYearBranchDraftService.createPolicy(Long.parseLong(orgId), startdate, enddate, null, null);
            if (policy == null) {
                return DataResultVo.fail(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建失败", "HjDraftHandlerService_2", "taxc-tccit", new Object[0]), result);
            }
            if (!checkResultVo.getSuccess()) {
                return checkResultVo;
            }
            hjYearBranchDraftService.createDraftMain(Long.parseLong(orgId), "draft_qysdsnb", startdate, enddate);
            result.put("policy", policy);
            if (StringUtil.isNotBlank(checkResultVo.getMessage())) {
                checkResultVo.setData(result);
                return checkResultVo;
            }
            return DataResultVo.success(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建成功", "HjDraftHandlerService_3", "taxc-tccit", new Object[0]), result);
        }else {
            if (!checkResultVo.getSuccess()) {
                return checkResultVo;
            }
            // On the non-branch path the share check has already passed before any policy is
            // created or saved.
            DynamicObject policy = hjBatchDraftService.createPolicy(Long.parseLong(orgId), startdate, enddate, null, null);
            if (policy == null) {
                return DataResultVo.fail(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建失败", "HjDraftHandlerService_2", "taxc-tccit", new Object[0]), result);
            }
            hjBatchDraftService.createDraftMain(Long.parseLong(orgId), "draft_qysdsnb", startdate, enddate);
            // The yearly draft bill is loaded only after the header has been created and saved,
            // and its fetch status is then saved separately.
            DynamicObject yearDgBill = DraftService.getYearDgBill(Long.parseLong(orgId), startdate, enddate);
            //生成时 取数状态设为取数完成
            yearDgBill.set("fetchstatus", "2");
            SaveServiceHelper.save(new DynamicObject[]{yearDgBill});
            result.put("policy", policy);
            if (StringUtil.isNotBlank(checkResultVo.getMessage())) {
                checkResultVo.setData(result);
                return checkResultVo;
            }
            return DataResultVo.success(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建成功", "HjDraftHandlerService_3", "taxc-tccit", new Object[0]), result);
        }
    }

    @Override
    public void runTask(EngineModel engineModel) {
        Map<String, Object> custom = engineModel.getCustom();
        // A missing key falls back to false, so engine models without the flag take the yearly
        // accumulation path.
        Boolean isYearBranch = (Boolean)custom.getOrDefault("isYearBranch", false);
        if (isYearBranch!=null && isYearBranch){
            // Deleting old data and rerunning the branch engine share one transaction. Any
            // throwable marks it for rollback and is rethrown, so a failed run does not keep the
            // deletion. The summary call is still inside this handle and therefore inside the same
            // transaction.
            try(TXHandle h = TX.required()) {
                try{
                    // 清除生成的数据
                    BranchTaxpayEngine branchTaxpayEngine = new BranchTaxpayEngine();
                    branchTaxpayEngine.deleteData(engineModel);
                    //计算分支机构本年累计缴纳申报
                    branchTaxpayEngine.runEngine(engineModel);
                } catch(Throwable e){
                    h.markRollback();
                    throw e;
                }
                //计算汇总数据
                new BranchCalcPagePlugin().calcSummery(custom);
            }
        }else {
            //清理历史生成的数据
            YearAccEngine yearAccEngine = new YearAccEngine();
            // Old rows are cleared before the engine runs, so a rerun replaces earlier figures
            // instead of adding to them. The engine saves what it fetched in a transaction of its
            // own and empties its list, so the save below finds nothing left to save.
            yearAccEngine.deleteData(engineModel);
            //生成数据
            yearAccEngine.runEngine(engineModel);
            CopyOnWriteArrayList<List<DynamicObject>> saveDetails = yearAccEngine.getSaveDetails();
            //批量保存数据
            try (TXHandle h = TX.required()) {
                try{
                    saveDetails.stream().forEach(s->{
                        SaveServiceHelper.save(s.toArray(new DynamicObject[0]));
                    });
                }catch (Throwable e){
                    h.markRollback();
                    throw e;
                }
            }
            //汇总
            CalcSummery calcSummery = new CalcSummery();
            // The summary runs outside the save transaction and receives the same custom map that
            // chose this path.
            calcSummery.notifyObservers(engineModel.getCustom());
        }


    }

    /**
     * Checks that the branch's head office already has its annual declaration for the same period.
     * Failures returned from here carry no result map.
     */
    private DataResultVo existSummeryDraft(String orgId,Date skssqq,Date skssqz,Date executeTime){
        DynamicObjectCollection dynamicObjects = orgHelperService.queryOrgDeclaration(Long.parseLong(orgId), skssqq, skssqz, "3", "qysds", null);
        if (CollectionUtils.isEmpty(dynamicObjects)){
            return DataResultVo.fail(ResManager.loadKDString("分支机构对应的总机构不存在", "HjDraftHandlerService_4", "taxc-tccit", new Object[0]));
        }
        // The head office is the collectorg of the first declaration row, found with the same
        // query initData used.
        String parentOrgId = dynamicObjects.get(0).getString("collectorg");
        // The declaration handler's own checks run for the head office with category qysdsnb and
        // type draft, and the first failure is passed straight back.
        DataResultVo dataResultVo = hjDeclareHandlerService.checkBeforeRun(parentOrgId, "qysdsnb", "draft");
        if (!dataResultVo.getSuccess()){
            return dataResultVo;
        }
        dataResultVo = hjDeclareHandlerService.initDateAndType(parentOrgId, skssqq, skssqz, executeTime);
        if (!dataResultVo.getSuccess()){
            return dataResultVo;
        }
        // The template type comes from the head office's TaxableListDto, but the lookup uses the
        // branch's own period strings. A null row means the head office declaration does not exist
        // yet.
        DynamicObject dyo = YbnsrService.queryYbnsr(parentOrgId, ((TaxableListDto) dataResultVo.getData()).getTemplatetype(), DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        if (dyo ==null){
            return DataResultVo.fail(ResManager.loadKDString("分支机构底稿从总机构申报表取数，由于总机构申报表未生成，分支机构底稿暂不生成。", "HjDraftHandlerService_5", "taxc-tccit", new Object[0]));
        }
        return DataResultVo.success("ok");
    }
}
