/*
 * Builds one accelerated-depreciation summary row per depreciation rule for each tax org in the
 * model's "orglist", and collects every detail row behind those figures. For each rule the remote
 * rule-engine service is called four times, each with a different entry prefix passed through the
 * model's custom map, giving original value, book depreciation, normal tax depreciation and
 * accelerated depreciation. The prior period's row from AssertAcceDepreService then decides
 * whether the current adjustment, or the prior figures, are kept. Each prefix must be set just
 * before its fetch, because the fetch reads it from that shared map.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.AssertAcceDepreService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 累计固定资产加速折旧
 */
@Order(0)
public class AssertAcceDepreEngine extends AbstractSeasonalDraftEngine {

    public AssertAcceDepreEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Stores DEPRECIATE as the rule type in the model's custom map before delegating; the key
        // stays set after the call returns.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.DEPRECIATE);
        return super.getRules(model);
    }

    /**
     * 获取数据
     * @param model 版本数据
     * @param rule 规则
     */
    private Map<String, Object> doGetRuleSourceData(EngineModel model, DynamicObject rule) {
        // The prefix is read from the model rather than passed in, so callers must set
        // "entryEntityTypePrefix" first; the returned map is expected to hold "amount_map" and
        // "account_detail".
        RuleEngineDto ruleEngineDto = buildRuleEngineDto(model,rule);
        ruleEngineDto.setPrefix((String) model.getCustom().get("entryEntityTypePrefix"));
        ruleEngineDto.setRule(rule);
        return (Map) DispatchServiceHelper.invokeBizService(
                "taxc", "bdtaxr", "AssertAcceDepreEnginService",
                "getRuleEnginData", new Object[]{ruleEngineDto});
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getAssertAcce().getDetail();
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getAssertAcce().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List assertAccList, List assertDetailList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String declareType = (String)model.getCustom().get("declaretype");
        String draftpurpose = (String)model.getCustom().get("draftpurpose");
        // Declare types 311 and 312 return before any row is built, leaving both lists unchanged.
        if("311".equals(declareType) || "312".equals(declareType)){
            return;
        }
        // Only a difference of 2 from DateUtils, a three-month span, is marked "season"; every
        // other difference stays "month".
        int monthDiff = DateUtils.getMonthDiff(endDate, startDate);
        String taxlimit = "month";
        if(monthDiff==2){
            taxlimit="season";
        }
        // A missing "orglist" entry gives null here, and the for-each loop then throws a
        // NullPointerException.
        List<Long> orglist = (List<Long>) model.getCustom().get("orglist");
        for (Long taxOrgId : orglist) {
            model.addCustom("currentOrg",taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
                object.set("rule",rule);
                // org comes from the model for every row, while taxorg is the org of the current
                // loop pass.
                object.set("org",orgId);
                object.set("taxorg",taxOrgId);
                object.set("skssqq",startDate);
                object.set("skssqz",endDate);
                object.set("taxlimit",taxlimit);
                // Each rule needs a depreciation type; a null reference would throw on the next
                // line.
                DynamicObject depreciatetype = rule.getDynamicObject("depreciatetype");
                String depreciatetypenum =  depreciatetype.getString("number");
                object.set("ewblxh",depreciatetypenum);
                object.set("ewblname", depreciatetype.getString("name"));
                // The four fetches differ only in this prefix: "origin" for original value, "" for
                // book depreciation, "normal" for tax-rule depreciation and "quick" for
                // accelerated depreciation.
                model.addCustom("entryEntityTypePrefix","origin");
                Map<String, Object> result1Map = doGetRuleSourceData(model, rule);
                Map<String, List<BigDecimal>> originDataMap = (Map<String, List<BigDecimal>>) result1Map.get("amount_map");
                BigDecimal zcyz = getAmountFromDataMap(originDataMap);
                object.set("zcyz",zcyz);
                model.addCustom("entryEntityTypePrefix","");
                Map<String, Object> result2Map = doGetRuleSourceData(model, rule);
                Map<String, List<BigDecimal>> dataMap = (Map<String, List<BigDecimal>>) result2Map.get("amount_map");
                BigDecimal zzzjje = getAmountFromDataMap(dataMap);
                object.set("zzzjje",zzzjje);
                // The "1" copies keep the computed figures even if the prior-period branch below
                // overwrites zzzjje and xsjszjyhjsdzjje.
                object.set("zzzjje1",zzzjje);
                model.addCustom("entryEntityTypePrefix","normal");
                Map<String, Object> result3Map = doGetRuleSourceData(model, rule);
                Map<String,List< BigDecimal>> normalDataMap = (Map<String, List<BigDecimal>>) result3Map.get("amount_map");
                BigDecimal azssybgdjsdzjje = getAmountFromDataMap(normalDataMap);
                object.set("azssybgdjsdzjje",azssybgdjsdzjje);

                model.addCustom("entryEntityTypePrefix","quick");
                Map<String, Object> result4Map = doGetRuleSourceData(model, rule);
                Map<String, List<BigDecimal>> quickDataMap = (Map<String, List<BigDecimal>>) result4Map.get("amount_map");
                BigDecimal xsjszjyhjsdzjje = getAmountFromDataMap(quickDataMap);
                object.set("xsjszjyhjsdzjje",xsjszjyhjsdzjje);
                object.set("xsjszjyhjsdzjje1",xsjszjyhjsdzjje);
                DynamicObject preData = AssertAcceDepreService.getPreData(taxOrgId, rule.getLong("id"), startDate, endDate, this.getSummaryEntityType(model), draftpurpose);
                // With no prior row the prior adjustment counts as zero.
                BigDecimal preadjustamount = preData == null?BigDecimal.ZERO:preData.getBigDecimal("currentadjustamount");
                object.set("preadjustamount",preadjustamount);
                // Example: accelerated 1200 minus book 1000 gives 200, kept in
                // currentadjustamount1. If the prior adjustment was 300, then 300 > 200, so
                // currentadjustamount becomes 300 and the four amounts below are taken from the
                // prior row.
                BigDecimal currentadjustamount = xsjszjyhjsdzjje.subtract(zzzjje);
                object.set("currentadjustamount1",currentadjustamount);
                boolean preGreaterThanCurr = preadjustamount.compareTo(currentadjustamount) > 0;
                currentadjustamount = preGreaterThanCurr ? preadjustamount : currentadjustamount;
                object.set("currentadjustamount",currentadjustamount);
                // A negative current value with no prior row still becomes zero (0 > -50), but
                // nothing is copied because preData is null.
                if(preGreaterThanCurr && preData!=null){
                    object.set("zcyz",preData.getBigDecimal("zcyz"));
                    object.set("zzzjje",preData.getBigDecimal("zzzjje"));
                    object.set("azssybgdjsdzjje",preData.getBigDecimal("azssybgdjsdzjje"));
                    object.set("xsjszjyhjsdzjje",preData.getBigDecimal("xsjszjyhjsdzjje"));
                    object.set("ispredata","1");
                }
                // Detail rows from all four fetches are appended in fetch order: origin, book,
                // normal, quick.
                assertDetailList.addAll((List<DynamicObject>) result1Map.get("account_detail"));
                assertDetailList.addAll((List<DynamicObject>) result2Map.get("account_detail"));
                assertDetailList.addAll((List<DynamicObject>) result3Map.get("account_detail"));
                assertDetailList.addAll((List<DynamicObject>) result4Map.get("account_detail"));
                assertAccList.add(object);
            }
        }

    }

    /**
     * Sums every amount in every list of the map through BigDecimalUtil.addObject; an empty map
     * gives zero, and a null map would throw.
     */
    private BigDecimal getAmountFromDataMap(Map<String, List<BigDecimal>> dataMap) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, List<BigDecimal>> entry: dataMap.entrySet()) {
            for (BigDecimal amount : entry.getValue()) {
                total = BigDecimalUtil.addObject(total, amount);
            }
        }
        return total;
    }
}
