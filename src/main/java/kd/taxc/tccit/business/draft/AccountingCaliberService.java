/*
 * Gathers accounting-side figures for a corporate income tax draft by sending them to a shared
 * rule engine. The single method builds a request from the engine model's period and organization,
 * the tax organization, the supplied rule set and serial number, and the context maps the model
 * carries. It then picks an engine entity type from the draft entity type and returns the rows
 * that the remote "getRuleEnginData" service produces. Each detail entity and its "_sjjt"
 * counterpart map to the same engine type.
 */
package kd.taxc.tccit.business.draft;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.common.utils.TaxRuleConstantUtils;

/**
 * 获取会计口径数据
 */
public class AccountingCaliberService {
    /**
     * The model's start and end dates are parsed from strings and its org id is parsed with
     * Long.parseLong, so a non-numeric org id throws before any query runs.
     */
    public List<DynamicObject> execute(EngineModel model, Long taxorgid, DynamicObjectCollection ruleSetAccounting, String taxaccountserialno, String entityType) {
        Date startdate = DateUtils.stringToDate(model.getStartDate());
        Date enddate = DateUtils.stringToDate(model.getEndDate());
        Map<String, Map<String, List<QFilter>>> ruleFilterMap = TaxRuleConstantUtils.getRuleFilterMap();
        RuleEngineDto ruleEngineDto = new RuleEngineDto(taxorgid, Long.parseLong(model.getOrgId()), startdate, enddate, entityType, ruleFilterMap, ruleSetAccounting);

        // Only the two context entries the rule engine reads are copied out of the model's custom
        // map; either one may be null if the model never set it.
        Map<String, Object> ctxMap = new HashMap<>(16);
        ctxMap.put("orgRelationMap", model.getCustom().get("orgRelationMap"));
        ctxMap.put("fiBdAccounts", model.getCustom().get("fiBdAccounts"));
        ruleEngineDto.setCxtMap(ctxMap);
        ruleEngineDto.setTaxaccountserialno(taxaccountserialno);
        // 年度数据获取
        if (YearAccEngine.getEntityItemMapping().containsKey(entityType)) {
            // The year-data mapping is checked first, so an entity type it contains uses the year
            // engine even if it also matches one of the named types below.
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.YEAR_ACC_ENGINE.getEntityType());
        }
        // 预缴利润数据
        else if ("tccit_yj_profits_accdet".equals(entityType) || "tccit_yj_profits_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_YJ_PROFITS_ACCDET.getEntityType());
        }
        // 预缴资产数据获取
        else if ("tccit_yj_assets_accdet".equals(entityType) || "tccit_yj_assets_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_YJ_ASSETS_ACCDET.getEntityType());
        } else if ("tccit_fdctdyw_accdetail".equals(entityType) || "tccit_fdc_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_YJ_OTHER_ACCDET.getEntityType());
        } else if ("tccit_techtrans_accdetail".equals(entityType) || "tccit_tech_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_TECHTRANS_ACCDETAIL.getEntityType());

        } else if ("tccit_incred_accdetail".equals(entityType) || "tccit_incred_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_INCRED_ACCDETAIL.getEntityType());
        } else if ("tccit_treduced_accdetail".equals(entityType) || "tccit_treduced_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_TREDUCED_ACCDETAIL.getEntityType());
        } else if ("tccit_nontax_accdetail".equals(entityType) || "tccit_nontax_acc_sjjt".equals(entityType)) {
            ruleEngineDto.setRuleEnginEntityType(RuleEnginEntityTypeEnum.TCCIT_NONTAX_ACCDETAIL.getEntityType());
        }

        // The tax category is always fixed to corporate income tax, whichever entity type was
        // chosen above, and it is set on every call.
        ruleEngineDto.setTaxCategoryId(DeclareTaxType.QYSDS.getBaseTaxId());
        // The rule engine runs as a dispatched business service in the bdtaxr app, so the result
        // is an untyped object cast to a list of rows; when no branch matched, the entity type
        // stays at whatever default the request object holds.
        return (List<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getRuleEnginData",
                new Object[]{ruleEngineDto});
    }
}
