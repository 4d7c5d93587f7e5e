// Replacement of the base tax module: a rule-engine request: orgs, period, detail entity, filters and the rule rows.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class RuleEngineDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long taxOrgId;
    private final Long orgId;
    private final Date startDate;
    private final Date endDate;
    private final String entityType;
    private final Map<String, Map<String, List<QFilter>>> ruleFilterMap;
    private final DynamicObjectCollection ruleEntries;
    private Map<String, Object> cxtMap;
    private String taxaccountserialno;
    private String ruleEnginEntityType;
    private Long taxCategoryId;
    private String prefix;
    private DynamicObject rule;

    public RuleEngineDto(Long taxOrgId, Long orgId, Date startDate, Date endDate, String entityType,
                         Map<String, Map<String, List<QFilter>>> ruleFilterMap, DynamicObjectCollection ruleEntries) {
        this.taxOrgId = taxOrgId;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.entityType = entityType;
        this.ruleFilterMap = ruleFilterMap;
        this.ruleEntries = ruleEntries;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEntityType() {
        return entityType;
    }

    public Map<String, Map<String, List<QFilter>>> getRuleFilterMap() {
        return ruleFilterMap;
    }

    public DynamicObjectCollection getRuleEntries() {
        return ruleEntries;
    }

    public Map<String, Object> getCxtMap() {
        return cxtMap;
    }

    public void setCxtMap(Map<String, Object> cxtMap) {
        this.cxtMap = cxtMap;
    }

    public String getTaxaccountserialno() {
        return taxaccountserialno;
    }

    public void setTaxaccountserialno(String taxaccountserialno) {
        this.taxaccountserialno = taxaccountserialno;
    }

    public String getRuleEnginEntityType() {
        return ruleEnginEntityType;
    }

    public void setRuleEnginEntityType(String ruleEnginEntityType) {
        this.ruleEnginEntityType = ruleEnginEntityType;
    }

    public Long getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(Long taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }
}
