/*
 * Fetches rule source data for a seasonal engine. getRuleSourceData builds a RuleEngineDto from
 * the engine model and the rule, calls the bdtaxr RuleEnginService through DispatchServiceHelper,
 * and returns its list. Implementers must supply the account and summary entity types; the rule
 * entry name and the engine entity type have defaults.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngineRuleFetchService;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.utils.TaxRuleConstantUtils;

public interface SeasonalDraftEngineRuleFetchService<T extends EngineModel> extends DraftEngineRuleFetchService {

    @Override
    default List<DynamicObject> getRuleSourceData(EngineModel engineModel, DynamicObject rule) {
        // 构建引擎请求DTO
        RuleEngineDto ruleEngineDto = buildRuleEngineDto(engineModel, rule);
        // 调取业务服务
        return fetchRuleSourceData(ruleEngineDto);
    }

    /**
     * 应收源数据。规则 <-> 账页
     * @param engineModel
     * @param rule
     * @return
     */
    default RuleEngineDto buildRuleEngineDto(EngineModel engineModel , DynamicObject rule){
        Date startdate = DateUtils.stringToDate(engineModel.getStartDate());
        Date enddate = DateUtils.stringToDate(engineModel.getEndDate());
        // The custom map must hold currentOrg as a Long and may hold serialNo as a String. A value
        // of any other type makes the cast throw ClassCastException.
        Long currentOrg = (Long) engineModel.getCustom().get("currentOrg");
        String serialNo =(String) engineModel.getCustom().get("serialNo");
        RuleEngineDto ruleEngineDto = new RuleEngineDto(currentOrg, Long.parseLong(engineModel.getOrgId()), startdate,enddate,
                getAccountEntityType(engineModel), TaxRuleConstantUtils.getRuleFilterMap(), rule.getDynamicObjectCollection(getRuleEntryEntityType(engineModel)));
        ruleEngineDto.setTaxaccountserialno(serialNo);
        RuleEnginEntityTypeEnum ruleEngineEntityTypeEnum = getRuleEngineEntityTypeEnum();
        // With the default null enum, the DTO's entity type is left unset.
        if (ruleEngineEntityTypeEnum != null){
            ruleEngineDto.setRuleEnginEntityType(ruleEngineEntityTypeEnum.getEntityType());
        }
        // The tax category is always the QYSDS base tax id, whatever the model holds.
        ruleEngineDto.setTaxCategoryId(DeclareTaxType.QYSDS.getBaseTaxId());
        return ruleEngineDto;
    }

    /**
     * The service result is cast to a list without checks, so an element of another type fails
     * only when it is read as a DynamicObject.
     */
    default List<DynamicObject> fetchRuleSourceData(RuleEngineDto ruleEngineDto){
        // 规则取数应收源数据
        return (List<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getRuleEnginData", new Object[]{ruleEngineDto});
    }

    String getAccountEntityType(EngineModel engineModel);

    default RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return null;
    }

    String getSummaryEntityType(EngineModel engineModel);
    /**
     * Example: prefix "sb" gives "sbentryentity", and a blank prefix gives plain "entryentity".
     */
    default String getRuleEntryEntityType(EngineModel engineModel){
        String entryEntityTypePrefix = (String) engineModel.getCustom().get("entryEntityTypePrefix");
        return StringUtil.isBlank(entryEntityTypePrefix) ? "entryentity" : entryEntityTypePrefix.concat("entryentity");
    }
}
