/*
 * Runs batch generation of enterprise income tax prepayment declarations for an organisation.
 * initDateAndType validates the taxpayer and its tax card, works out the tax period and template
 * type, and returns them in a TaxableListDto. initData reuses that result, asks the batch declare
 * service which organisations to generate for, and then checks each one before building a declare
 * request and passing it on to be calculated and saved. Failures on an entry with a blank name end
 * the whole call, while failures on named entries are gathered into one message and skipped.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.YjBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * 企业所得税预缴批量申报处理
 */
public class YjDeclareHandlerService implements IBatchHandler {
    /**
     * Tax type code used to look up the organisation's tax card.
     */
    private static final String TAX_TYPE = "qysds";
    /**
     * Declaration category passed to template lookup and to parameter checks for named
     * organisations.
     */
    private static final String CATEGORY = "qysdsjb";
    /**
     * Helpers are static and shared by every instance of this handler.
     */
    private static ParamsCheckService paramsCheckService = new ParamsCheckService();
    private static IBatchDeclareService yjBatchDeclareService = new YjBatchDeclareService();
    private static OrgHelperService orgHelperService = new OrgHelperService();
    private static DeclareHelperService declareHelperService = new DeclareHelperService();

    /**
     * Delegates all pre-run validation to the parameter check service.
     */
    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        return paramsCheckService.check(orgId, category, batchType);
    }

    /**
     * Returns fail with a map holding the org id, and later the period, when a check stops the
     * run; on success the data is a TaxableListDto rather than that map.
     */
    @Override
    public DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime) {

        // Failure payload, filled step by step so later failures also carry the computed period.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);

        // 1.查询主体
        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "YjDeclareHandlerService_0", "taxc-tccit", new Object[0]), orgId), result);
        }
        // 2.查询税种认定信息
        DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, TAX_TYPE);
        if (taxInfos == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在所得税税种卡片", "YjDeclareHandlerService_1", "taxc-tccit", new Object[0]), result);
        }
        // The levy type is used both for the assessed-levy check below and for choosing the
        // template type.
        String levytype = taxInfos.getString("levytype");
        // 3.查询是否核定征收
        if ("hdzs".equals(levytype)){
            return DataResultVo.fail(ResManager.loadKDString("核定征收组织不工作台无法生成数据", "YjDeclareHandlerService_2", "taxc-tccit", new Object[0]), result);
        }
        // 4.确认所得税申报周期(季报或月份)
        String deadline = taxInfos.getString("deadline");
        Date skssqq = null;
        Date skssqz = null;
        // An explicit period is used only when both bounds are given; otherwise the period comes
        // from the execution time and the deadline code.
        if(startDate != null && endDate != null){
            skssqq = startDate;
            skssqz = endDate;
        } else {
            // 5.按季申报：上季度季初至季末
            if ("ajsb".equals(deadline) ) {
                // Stepping back three months from the execution time lands in the previous season,
                // so a run in month 5 goes to month 2 and the period covers that season's first to
                // last day.
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(executeTime, -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
            }
            //月份预缴：上个月份
            if ("aysb".equals(deadline) ) {
                // A run in month 5 steps back to month 4 and takes its first and last day.
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(executeTime, -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
            }
        }
        // If neither explicit dates nor a known deadline code supplied a period, both bounds are
        // still null here.
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));
        // 判断是否支持零申报
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgId));

        // The branch-level check runs only when zero declaration is off; with it on, such
        // organisations still get a template type.
        if (!zerodeclare) {// 不支持零申报时
            // 6.判断当前组织是否为三级分支机构，是三级分支机构不能生成数据
            Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
            if (islevel3) {
                return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构无需生成企业所得税预缴申报数据", "YjDeclareHandlerService_3", "taxc-tccit", new Object[0]), result);
            }
        }
        // 7. 查询模板类型
        String templateType = declareHelperService.getTemplateType(CATEGORY, levytype, false, zerodeclare);

        // The DTO carries the template type, period and org id that initData reads back.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setTemplatetype(templateType);
        taxableListDto.setSkssqq(skssqq);
        taxableListDto.setSkssqz(skssqz);
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success", taxableListDto);
    }

    /**
     * Builds declaration data for the head organisation and any related organisations returned by
     * the batch service, using the period and template from initDateAndType.
     */
    @Override
    public DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime) {
        // Any failure here is passed back unchanged, so its payload is the map built in
        // initDateAndType.
        DataResultVo dataResultVo = initDateAndType(orgId, startDate, endDate, executeTime);
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto == null) {
            return DataResultVo.fail("initDateAndType not get data");
        }
        String templateType = taxableListDto.getTemplatetype();
        Date skssqq = taxableListDto.getSkssqq();
        Date skssqz = taxableListDto.getSkssqz();

        // A failed pre-check is returned as is; on success its data is a map from org id to name.
        DataResultVo isGenerateDeclare = yjBatchDeclareService.isGenerateDeclare(Long.parseLong(orgId), templateType, skssqq, skssqz);
        if (!isGenerateDeclare.getSuccess()) {
            return isGenerateDeclare;
        }
        // An entry with a blank name is handled as the head organisation and one with a name as a
        // branch.
        Map<Long, String> orgidAndNameMap = (Map<Long, String>) isGenerateDeclare.getData();

        // Shared result map sent back with the final outcome.
        Map<String, Object> result = new HashMap<>(16);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));

        // Collects one line per skipped branch; a non-empty buffer makes the whole call report
        // failure.
        StringBuilder msg=new StringBuilder();
        // Deadline code of the head entry, compared against each branch's deadline.
        String paymentPeriod="";
        for (Map.Entry<Long, String>entry:orgidAndNameMap.entrySet()){
            Long needOrgid =entry.getKey();
            String orgName =entry.getValue();
            // Overwritten on each pass, so the returned map holds the last org id processed.
            result.put("orgid", needOrgid);

            //分支机构先做申报参数校验
            if(StringUtil.isNotBlank(orgName)){
                // Branches are checked with the declare batch type before any lookup, and a
                // failing branch is skipped with its reason.
                DataResultVo checkResult = paramsCheckService.check(String.valueOf(needOrgid), CATEGORY, "declare");
                if (!checkResult.getSuccess()){
                    msg.append(String.format(ResManager.loadKDString("组织：%1$s，%2$s\n", "YjDeclareHandlerService_4", "taxc-tccit", new Object[0])
                            , orgName,checkResult.getMessage()));
                    continue;
                }
            }

            //循环查询主体
            DynamicObject taxMain= orgHelperService.findTaxMain(needOrgid);
            // Unlike the other head-entry failures, this one returns without the result map.
            if (taxMain == null) {
                if(StringUtil.isBlank(orgName)){
                    return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "YjDeclareHandlerService_0", "taxc-tccit", new Object[0]), needOrgid));
                }else{
                    msg.append(String.format(ResManager.loadKDString("纳税主体信息表中不存在该组织：%s\n", "YjDeclareHandlerService_6", "taxc-tccit", new Object[0])
                            ,orgName));
                    continue;
                }
            }
            DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, TAX_TYPE);
            if (taxInfos == null) {
                if(StringUtil.isBlank(orgName)){
                    return DataResultVo.fail(ResManager.loadKDString("该组织不存在所得税税种卡片", "YjDeclareHandlerService_1", "taxc-tccit", new Object[0]), result);
                }
                msg.append(String.format(ResManager.loadKDString("组织：%1$s，%2$s\n", "YjDeclareHandlerService_4", "taxc-tccit", new Object[0])
                        , orgName, ResManager.loadKDString("该组织不存在所得税税种卡片", "YjDeclareHandlerService_1", "taxc-tccit", new Object[0])));
                continue;
            }
            //总机机构缴纳期限直接赋值，分支机构校验是否一致
            if(StringUtil.isBlank(orgName)){
                // Read after the null checks on taxMain and taxInfos above.
                paymentPeriod= taxInfos.getString("deadline");
            }else {
                // A branch whose deadline differs from the stored head deadline is skipped, so its
                // period would not match the head's.
                String fzjgPaymentPeriod= taxInfos.getString("deadline");
                if(!paymentPeriod.equals(fzjgPaymentPeriod)){
                    msg.append(String.format(ResManager.loadKDString("分支机构：%s，和总机构缴纳期限不一致\n", "YjDeclareHandlerService_5", "taxc-tccit", new Object[0]),
                            orgName));
                    continue;
                }
            }

            // 10.本月新注册登记的组织本月无需申报
            Date firstDayOfRegisterTime = DateUtils.getFirstDateOfMonth(taxMain.getDate("registertime"));

            // A result of zero or less means the execution time is not in a later month than the
            // registration month, so no declaration is due yet.
            if (DateUtils.monthOfD1MinusD2(executeTime, firstDayOfRegisterTime)<=0){
                msg.append(String.format(ResManager.loadKDString("该组织：%s本月新注册登记，本月无需申报。\n",
                        "YjDeclareHandlerService_7", "taxc-tccit", new Object[0]), orgName));
                continue;
            }

            // 对应属期已存在预缴申报数据时不再生成
            DynamicObject dyo = YbnsrService.queryYbnsr(String.valueOf(needOrgid), templateType, DateUtils.format(skssqq), DateUtils.format(skssqz),null);
            // An existing record for the same org, template and period stops the head entry and
            // skips a branch, so data is not generated twice.
            if (dyo != null) {
                if(StringUtil.isBlank(orgName)){
                    return DataResultVo.fail(ResManager.loadKDString("该组织已存在对应属期的企业所得税预缴申报数据", "YjDeclareHandlerService_8", "taxc-tccit", new Object[0]), result);
                }else {
                    msg.append(String.format(ResManager.loadKDString("组织：%s,已存在对应属期的企业所得税预缴申报数据\n", "YjDeclareHandlerService_9", "taxc-tccit", new Object[0]),
                            orgName));
                    continue;
                }
            }
            // 11.创建申报请求参数初始化
            DeclareRequestModel declareRequestModel = declareHelperService.createDeclareRequestModel(taxMain, skssqq, skssqz, templateType);
            // A null template id means no template matched the built request.
            Long templateId = DeclareServiceHelper.getTemplateId(declareRequestModel);
            if (templateId == null) {
                if(StringUtil.isBlank(orgName)){
                    return DataResultVo.fail(ResManager.loadKDString("未查询到对应的企业所得税预缴申报模板", "YjDeclareHandlerService_10", "taxc-tccit", new Object[0]), result);
                }
                msg.append(String.format(ResManager.loadKDString("未查询到组织：%s，对应的企业所得税预缴申报模板\n", "YjDeclareHandlerService_11", "taxc-tccit", new Object[0]),
                        orgName));
                continue;
            }
            // The request must carry the template id before it is handed to the calculate-and-save
            // step.
            declareRequestModel.setTemplateId(templateId);
            yjBatchDeclareService.createNsrxxCalcAndSave(declareRequestModel);
        }
        // Success only when no entry added a message; any skipped branch turns the whole result
        // into a failure listing every reason.
        if(StringUtil.isBlank(msg)){
            return DataResultVo.success(ResManager.loadKDString("企业所得税预缴申报数据创建成功", "YjDeclareHandlerService_12", "taxc-tccit", new Object[0]), result);
        }
        return DataResultVo.fail(msg.toString(), result);
    }

    /**
     * Left empty, so running a task through this handler does nothing.
     */
    @Override
    public void runTask(EngineModel engineModel) {

    }

}
