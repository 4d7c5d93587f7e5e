/*
 * Loads the rules a seasonal engine evaluates. getRules reads the current org, rule type, draft
 * purpose and levy type from the model's custom map and passes them to
 * RuleService.getSharingAndOrgRuleList.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngineRuleService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 季报规则服务
 */
public interface SeasonalDraftEngineRuleService<T extends EngineModel> extends  DraftEngineRuleService {


    default List<DynamicObject> getRules(EngineModel engineModel){
        Long currentOrg = (Long) engineModel.getCustom().get("currentOrg");
        RuleTypeEnum ruleTypeEnum = (RuleTypeEnum)engineModel.getCustom().get("ruleTypeEnum");
        // draftpurpose must be present, because toString on a missing value throws
        // NullPointerException. A missing levytype defaults to "czzs".
        String draftPurpose = engineModel.getCustom().get("draftpurpose").toString();
        String  levytype = engineModel.getCustom().get("levytype")==null? "czzs":engineModel.getCustom().get("levytype").toString();
        List<DynamicObject> ruleList = RuleService.getSharingAndOrgRuleList(currentOrg, ruleTypeEnum, draftPurpose,levytype);
        // A null or empty result becomes a new empty list, so callers never get null.
        return CollectionUtils.isEmpty(ruleList)?Lists.newArrayList():ruleList;
    }

}
