/*
 * Creates the enterprise income tax annual declaration data for one organisation as a batch
 * handler. initDateAndType resolves the declaration period, defaulting to the calendar year before
 * the execute time. It then checks the org and its income tax card, and picks a template type from
 * the levy type and the org's declaration setup. initData reruns it, refuses periods that already
 * have declaration data and resolves the template id. It then hands a request model to the annual
 * declare service to calculate and save. Nothing is kept between calls; initData gets the template
 * type and dates from the returned TaxableListDto.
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
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.HjBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * 汇缴申报任务
 *
 */
public class HjDeclareHandlerService implements IBatchHandler {

    /**
     * Tax type code used to find the org's income tax card.
     */
    private static final String TAX_TYPE = "qysds";
    /**
     * Category passed to the template type lookup for the annual declaration.
     */
    private static final String CATEGORY = "qysdsnb";

    private static ParamsCheckService paramsCheckService = new ParamsCheckService();
    private static IBatchDeclareService hjBatchDeclareService = new HjBatchDeclareService();
    private static OrgHelperService orgHelperService = new OrgHelperService();
    private static DeclareHelperService declareHelperService = new DeclareHelperService();

    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        return paramsCheckService.check(orgId, category, batchType);
    }

    @Override
    public DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime) {
        Date skssqq, skssqz;
        // The given dates are used only when both are present; if either is null both are ignored,
        // so an execute time in year N gives the first to the last day of year N-1.
        if (startDate != null && endDate != null) {
            skssqq = startDate;
            skssqz = endDate;
        } else {
            skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(executeTime, -1));
            skssqz = DateUtils.getLastDateOfYear(skssqq);
        }

        // Every failure below carries the full context map, including the period.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));

        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "HjDeclareHandlerService_0", "taxc-tccit", new Object[0]), orgId), result);
        }
        DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, TAX_TYPE);
        if (taxInfos == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在所得税税种卡片", "HjDeclareHandlerService_1", "taxc-tccit", new Object[0]), result);
        }
        // Levy type from the tax card is one input to the template type chosen below.
        String levytype = taxInfos.getString("levytype");

        Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if(islevel3){
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构无需生成企业所得税年度申报数据", "HjDeclareHandlerService_2", "taxc-tccit", new Object[0]), result);
        }

        // Declaration check over the period with the literal "3" and the tax type; its boolean is
        // passed as the summary flag to the template type lookup.
        Boolean isFzSummary = orgHelperService.checkOrgDeclaration(Long.parseLong(orgId), skssqq, skssqz, "3", "qysds", null);
        String templateType = declareHelperService.getTemplateType(CATEGORY, levytype, isFzSummary, false);

        // The DTO carries the template type so that initData reuses it without computing it again.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setTemplatetype(templateType);
        taxableListDto.setSkssqq(skssqq);
        taxableListDto.setSkssqz(skssqz);
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success", taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime) {
        // Runs the same validations and period resolution; its DTO is the only source of the
        // template type and dates used below.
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

        // The tax main object is fetched again because the request model is built from it; this
        // failure omits the context map.
        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "HjDeclareHandlerService_0", "taxc-tccit", new Object[0]), orgId));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));


        // Existing declaration data for the same template type and period blocks creation, so a
        // rerun does not create the data twice.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        if (dyo != null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织已存在对应属期的企业所得税年度申报数据", "HjDeclareHandlerService_3", "taxc-tccit", new Object[0]), result);
        }

        DeclareRequestModel declareRequestModel = declareHelperService.createDeclareRequestModel(taxMain, skssqq, skssqz, templateType);

        Long templateId = DeclareServiceHelper.getTemplateId(declareRequestModel);
        // A null template id means no template matches the request model, and nothing is created.
        if (templateId == null) {
            return DataResultVo.fail(ResManager.loadKDString("未查询到对应的企业所得税年度申报模板", "HjDeclareHandlerService_4", "taxc-tccit", new Object[0]), result);
        }
        declareRequestModel.setTemplateId(templateId);

        //创建申报数据
        hjBatchDeclareService.createNsrxxCalcAndSave(declareRequestModel);
        // Success is returned once the create call completes without throwing.
        return DataResultVo.success(ResManager.loadKDString("企业所得税年度申报数据创建成功", "HjDeclareHandlerService_5", "taxc-tccit", new Object[0]), result);
    }

    @Override
    public void runTask(EngineModel engineModel) {

    }
}
