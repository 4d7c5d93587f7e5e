/*
 * Looks up the number of the codeandname reference on an org's tax main record; codes is a fixed
 * set of such numbers for callers to test against.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxMainInfoService {
    public static final Set<String> codes = Sets.newHashSet("6621","6622","6623","6631","6632","6635");
    /**
     * orgId must be a numeric string. Returns null when no tax main record is found or when its
     * codeandname reference is empty.
     */
    public static String getCode(String orgId){
        String code =null;
        DynamicObject dynamicObject = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
        if(dynamicObject==null){
            return null;
        }
        Optional<DynamicObject> optional = Optional.ofNullable(dynamicObject.getDynamicObject("codeandname"));
        if(optional.isPresent()){
            code = optional.get().getString("number");
        }
        return code;
    }
}
