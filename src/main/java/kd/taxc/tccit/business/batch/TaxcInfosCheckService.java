/*
 * Chain link that asks the remote OrgCheckService whether the org is enabled, then whether its
 * taxpayer is authorized for the seasonal declaration form. It stops at the first failure and
 * otherwise moves on.
 */
package kd.taxc.tccit.business.batch;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * @Description 校验纳税主体信息是否维护
 */
public class TaxcInfosCheckService extends AbstractCheckHandler {

    private static Log logger = LogFactory.getLog(TaxcCardCheckService.class);

    @Override
    public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableDto) {
        logger.info("==============校验纳税主体信息是否维护==================");
        DataResultVo checkLicense = orgEnable(orgid);
        if (!checkLicense.getSuccess()) {
            return checkLicense;
        }
        checkLicense = isTaxPayerAuth(orgid);
        if (!checkLicense.getSuccess()) {
            return checkLicense;
        }
        return super.next(orgid, category, batchType, taxableDto);
    }


    private DataResultVo orgEnable(String orgid) {
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[] { Long.parseLong(orgid), true });
        // The remote map signals failure with code true, and its failInfo becomes the message; any
        // other code passes.
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            return DataResultVo.fail(map.get("failInfo"));
        }
        return DataResultVo.success("ok");
    }

    private DataResultVo isTaxPayerAuth(String orgid) {
        // Unlike orgEnable, this call passes the org id as the raw string, together with the
        // tccit_seasonal_declare form name.
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[] { orgid, "tccit_seasonal_declare", true });
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            return DataResultVo.fail(map.get("failInfo"));
        }
        return DataResultVo.success("ok");
    }
}
