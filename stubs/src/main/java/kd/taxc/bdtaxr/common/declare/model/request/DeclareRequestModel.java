// Replacement of the base tax module: a request to make or show a declaration: org, period, template, id, number, parameters.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A bean, so it travels as JSON between pages ("declareRequestData"). */
public class DeclareRequestModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private String billNo;
    private String templateType;
    private Long templateId;
    private Boolean refresh;
    private Map<String, Object> extendParams = new HashMap<>();
    private Map<String, String> businessMap = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    /** Values the business puts into the declaration's cells, by cell key. */
    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public void addBusinessValue(String key, String value) {
        businessMap.put(key, value);
    }
}
