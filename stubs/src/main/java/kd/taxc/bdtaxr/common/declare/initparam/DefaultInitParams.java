// Replacement of the base tax module: the parameters every declaration starts from; an application extends it with its own.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * The request's facts as parameters (what formulas read as {P[name]}): orgid, skssqq, skssqz,
 * templatetype, billno, sbbid, and the request's extend parameters.
 */
public class DefaultInitParams {

    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(16);
        if (requestModel.getExtendParams() != null) {
            requestModel.getExtendParams().forEach((k, v) -> param.put(k, v == null ? null : String.valueOf(v)));
        }
        param.put("orgid", requestModel.getOrgId() == null ? null : String.valueOf(requestModel.getOrgId()));
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templatetype", requestModel.getTemplateType());
        param.put("billno", requestModel.getBillNo());
        param.put("sbbid", requestModel.getId() == null ? null : String.valueOf(requestModel.getId()));
        return param;
    }
}
