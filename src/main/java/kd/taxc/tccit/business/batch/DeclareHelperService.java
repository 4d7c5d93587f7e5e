/*
 * Builds the inputs of a tax declaration: a request model for one org and period, a template type
 * chosen from category, levy type and flags, and the default accounting org of a tax org. The
 * three methods are independent and keep no state.
 */
package kd.taxc.tccit.business.batch;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * @Description 申报相关数据
 */
public class DeclareHelperService {
    /**
     * 初始化申报服务请求参数
     * @param org
     * @param skssqq
     * @param skssqz
     * @param templateType
     * @return
     */
    public DeclareRequestModel createDeclareRequestModel(DynamicObject org, Date skssqq, Date skssqz, String templateType) {
        // The id comes from the org's taxorg reference, so org must carry that field; the same id
        // feeds the zero-declare lookup, the bill number and the model.
        long orgid = org.getDynamicObject("taxorg").getLong("id");
        boolean sysParams = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare",orgid);
        // The zero-declare switch is passed on as the string 1 or 0, both in the extend params and
        // as a business value.
        String zerodeclare = sysParams ? "1" : "0";
        String billNo = DeclareUtils.getBillNo(String.valueOf(orgid), skssqq, skssqz, templateType);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(orgid);
        // A fresh declaration id is generated on every call.
        requestModel.setId(DeclareServiceHelper.generateSBBId(null));
        requestModel.setSkssqq(DateUtils.format(skssqq));
        requestModel.setSkssqz(DateUtils.format(skssqz));
        requestModel.setBillNo(billNo);
        requestModel.setTemplateType(templateType);
        requestModel.setRefresh(Boolean.TRUE);
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("zerodeclare", zerodeclare);
        requestModel.setExtendParams(extendParams);
        requestModel.addBusinessValue("zerodeclare", zerodeclare);
        return requestModel;
    }

    /**
     * Zero declaration only changes the result for qysdsjb; for qysdsnb the flag is ignored.
     * Example: qysdsjb with hdzs and zerodecclare true gives qysdsjb, not qysds_hdzs_jb.
     */
    public String getTemplateType(String category, String levytype, Boolean isFzSummary, boolean zerodecclare) {
        if (zerodecclare && "qysdsjb".equals(category)) {
            // 零申报 使用季报模板
            return "qysdsjb";
        }
        if ("qysdsjb".equals(category) && "czzs".equals(levytype)) {
            // 季报-查账征收，使用季报模板
            return "qysdsjb";
        } else if ("qysdsjb".equals(category) && "hdzs".equals(levytype)) {
            // 核定征收，使用特殊模板
            return "qysds_hdzs_jb";
        } else if ("qysdsnb".equals(category) && "hdzs".equals(levytype)) {
            // 核定征收，使用特殊模板
            return "qysds_hdzs_nb";
        } else if ("qysdsnb".equals(category) && isFzSummary) {
            // isFzSummary is unboxed in this branch, so it must be non-null whenever category is
            // qysdsnb and levytype is not hdzs. Example: qysdsnb, czzs, true gives qysdsnb_fzjg.
            return "qysdsnb_fzjg";
        } else {
            // Any other input also lands here, so qysdsjb with a levytype other than czzs or hdzs
            // also gives qysdsnb.
            return "qysdsnb";
        }
    }


    public Long getDefaultAccountOrg(Long taxOrg) {
        Long orgRelation = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrg).getData();
        // A missing default accounting org is reported as 0 rather than null.
        return null != orgRelation ? orgRelation : 0L;
    }

}
