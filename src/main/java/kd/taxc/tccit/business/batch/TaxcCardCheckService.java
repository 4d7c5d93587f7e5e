/*
 * Chain link that fails unless the org has a tax main record with corporate income tax enabled;
 * when it passes, it moves on to the next handler.
 */
package kd.taxc.tccit.business.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * @Description 校验纳税主体维护的企业所得税税种是否启用
 */
public class TaxcCardCheckService extends AbstractCheckHandler {

    private static Log logger = LogFactory.getLog(TaxcCardCheckService.class);
    @Override
    public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableDto) {
        logger.info("==============校验纳税主体维护的企业所得税税种是否启用==================");
        DataResultVo dataResultVo = isEnableTaxcCard(orgid);
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        return super.next(orgid, category, batchType, taxableDto);
    }

    private DataResultVo isEnableTaxcCard(String orgid) {
        // Three outcomes fail, checked in order: the lookup itself fails and its message is
        // returned; no record exists and a localized prompt to complete tax info is returned; or
        // income tax is not enabled.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgid));
        if (!result.isSuccess()) {
            return DataResultVo.fail(result.getMessage());
        }
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            return DataResultVo.fail(ResManager.loadKDString("请完善税务信息","TaxcCardCheckService_0","taxc-tccit", new Object[0]));
        }
        DynamicObject taxMain = result.getData();
        // The enable flag comes from a separate call and is unboxed, so its data must be non-null.
        Boolean qysdsEnable = TaxcMainDataServiceHelper.isTaxcMainQysdsEnableByOrgId(Long.parseLong(orgid)).getData();
        if (!qysdsEnable) {
            // The taxpayer name from taxorg.taxpayer fills the %1$s slot of the message.
            return DataResultVo.fail(String.format(ResManager.loadKDString("“%1$s”组织,企业所得税种尚未启用。","TaxcCardCheckService_1","taxc-tccit", new Object[0]), taxMain.getString("taxorg.taxpayer")));
        }
        return DataResultVo.success("ok");
    }

}
