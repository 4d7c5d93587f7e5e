/*
 * Runs the pre-run checks as one chain: license first, then tax subject info, then the income tax
 * card. The first failure is returned; otherwise the result is success.
 */
package kd.taxc.tccit.business.batch;

import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * 先处理license校验
 */
public class ParamsCheckService {

    public  DataResultVo check(String orgid, String category, String batchType) {
        AbstractCheckHandler licenseCheck = new LicenseCheckService();
        licenseCheck.setNextHandler(new TaxcInfosCheckService())
                .setNextHandler(new TaxcCardCheckService());
        return licenseCheck.handle(orgid, category, batchType, new TaxableListDto());
    }
}
