/*
 * First link of the batch check chain; it gates draft and declare runs on license and
 * zero-declaration settings before passing on to the next handler. A draft run fails outright when
 * zero declaration is on; otherwise it needs the draft perform-group license. A declare run uses
 * one of two license checks, chosen by zero declaration and category. Any other batch type skips
 * both checks and goes straight on.
 */
package kd.taxc.tccit.business.batch;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class LicenseCheckService extends AbstractCheckHandler {
    private static final String DRAFT = "draft";
    private static final String DECLARE = "declare";
    private static Log logger = LogFactory.getLog(LicenseCheckService.class);
    @Override
    public DataResultVo handle(String orgid, String category, String batchType,TaxableListDto taxableDto) {
        logger.info("==========license校验开始===========");
        if (DRAFT.equals(batchType)) {
            // orgid must be a numeric string, since Long.parseLong throws on anything else.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit","zerodeclare", Long.parseLong(orgid));
            if (zerodeclare) {
                // With zero declaration switched on, no draft is built, so the chain stops here
                // with a failure before any license lookup.
                return DataResultVo.fail(ResManager.loadKDString("零申报无需生成底稿","LicenseCheckService_0","taxc-tccit", new Object[0]));
            }
            DataResultVo checkDraft = checkDraftLicense();
            if (!checkDraft.getSuccess()) {
                // Only the message is kept; the result is rebuilt as a fresh failure.
                return DataResultVo.fail(checkDraft.getMessage());
            }
        }
        if (DECLARE.equals(batchType)) {
            DataResultVo checkLicense;
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            // The remote zero-declaration check applies only to qysdsjb; for qysdsnb the ordinary
            // license check runs even when zero declaration is on.
            if (zerodeclare && "qysdsjb".equals(category)) {
                checkLicense = checkDeclareLicense(orgid, "tccit", true);
            } else {
                checkLicense = checkDeclareLicense(orgid, "tccit", false);
            }
            if (!checkLicense.getSuccess()) {
                return checkLicense;
            }
        }
        return super.next(orgid, category, batchType, taxableDto);
    }

    private DataResultVo checkDraftLicense() {
        LicenseCheckResult result = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
        // The draft license is checked against the tcdrs perform group and does not depend on the
        // org.
        if (result.getHasLicense()) {
            return DataResultVo.success("ok");
        }
        return DataResultVo.fail(result.getMsg());
    }

    private DataResultVo checkDeclareLicense(Object orgid, String appid, boolean isZeroDeclare) {
        if (isZeroDeclare) {
            String keyCode = "code";
            String keyFailInfo = "failInfo";
            String keyStatus = "status";
            Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc", "tctb", "LicenseCheckService", "check", new Object[] { orgid, appid });
            // Fails only when the remote map has code true and status C, and returns its failInfo;
            // any other combination passes.
            if (StringUtils.equalsIgnoreCase(map.get(keyCode), "true") && StringUtils.equalsIgnoreCase(map.get(keyStatus), "C")) {
                return DataResultVo.fail(map.get(keyFailInfo));
            }
        } else {
            TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
            // TRUE data means failure here, and its message is returned; a null result or non-TRUE
            // data passes.
            if (result != null && Boolean.TRUE.equals(result.getData())) {
                return DataResultVo.fail(result.getMessage());
            }
        }
        return DataResultVo.success("ok");
    }




}
