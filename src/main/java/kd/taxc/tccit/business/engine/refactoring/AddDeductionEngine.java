/*
 * Builds deduction summary rows for rules of type "5", one per organization and rule.
 * AddDeductionService.isSuitEndDate picks a scene from three inputs: the draft purpose (default
 * "nssb"), the organization's deadline flag and the period end. In the no-display, no-calc scene,
 * both deletion and calculation are skipped. display_calc sums each rule's source accounting
 * amounts. display_last_rule reuses the last period's amount per rule and adds no detail rows.
 * display_last_month copies the previous month's summary rows into the current period. The
 * summaries are then passed to NontaxService, and the result is stored in the context under the
 * relate key.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.enums.DiscountType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 优惠事项规则引擎
 */
@Order(0)
public class AddDeductionEngine extends AbstractSeasonalDraftEngine {
    /**
     * Used both to select rules in isUnuseRule and to tag the nontax summary rows that are deleted
     * and built from these summaries.
     */
    private static final String RULE_TYPE = "5";

    public AddDeductionEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public void preWorkBeforeDelDraft(EngineModel model) {
        Map<String, Object> custom = model.getCustom();
        String draftpurpose = (String) custom.getOrDefault("draftpurpose","nssb");
        Boolean isAjsb = DeadlineService.getDeadline(model.getOrgId());
        // 不展示也不计算的场景，不删除草稿数据
        if(AddDeductionScene.nodisplay_noclac==AddDeductionService.isSuitEndDate(draftpurpose,isAjsb,DateUtils.stringToDate(model.getEndDate()))){
            return;
        }
        super.preWorkBeforeDelDraft(model);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model ) {
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=", RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));

    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Sets the rule type to INCOME before the base lookup; the value stays in the model's
        // custom map afterwards.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
       return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAddDuduction().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_ADD_DEDUCTION_DETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAddDuduction().getNumber();
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
         // Builds the nontax middle results from the summaries for rule type "5", keyed on the
         // bnyffyjjkcze field, and stores them in the context's summary map under the relate key.
         List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList,
                 RULE_TYPE, "bnyffyjjkcze", 3, true, 1,getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        this.getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Map<String, Object> custom = model.getCustom();
        String draftpurpose = (String) custom.getOrDefault("draftpurpose","nssb");
        Boolean isAjsb = DeadlineService.getDeadline(model.getOrgId());
        // The scene is derived from the same three inputs as in preWorkBeforeDelDraft, so both
        // methods reach the same decision.
        AddDeductionScene scene=AddDeductionService.isSuitEndDate(draftpurpose,isAjsb,DateUtils.stringToDate(model.getEndDate()));
        if(AddDeductionScene.nodisplay_noclac==scene){
            return;
        }
        Long orgId = Long.parseLong(model.getOrgId());
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        // Both display_calc and display_last_rule go through calcData; the scene argument decides
        // inside where the amount comes from.
        if(AddDeductionScene.display_calc==scene){
            calcData(model, summaryList, summaryAccountingList, orgId, orgList,scene);
        }else if(AddDeductionScene.display_last_month==scene){
            String summaryEntityType = getSummaryEntityType(model);
            String startDate = model.getStartDate();
            String endDate = model.getEndDate();
            QFilter q1 = new QFilter("org", "=", orgId);
            // The period is shifted back one month: the start by one month, and the end by one
            // month and then passed through getLastDateOfMonth1.
            QFilter q2 = new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(startDate),  -1));
            QFilter q3 = new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(DateUtils.stringToDate(endDate),  -1)));
            // Exact matches on org and the shifted dates; if nothing matches, summaryList is left
            // unchanged.
            DynamicObjectCollection query = QueryServiceHelper.query(summaryEntityType, MetadataUtil.getAllFieldToQuery(summaryEntityType), new QFilter[]{q1, q2, q3});
            if(!CollectionUtils.isEmpty(query)){
                fetchLastData(model, summaryList, query);
            }
        }else if(AddDeductionScene.display_last_rule==scene){
            calcData(model, summaryList, summaryAccountingList, orgId, orgList,scene);
        }
    }

    private void fetchLastData(EngineModel model, List summaryList, DynamicObjectCollection query) {
        // Copies serial number, organizations, rule, income, discount type, rate and deduction
        // amount, but stamps the current period's dates so the rows belong to this period.
        for (DynamicObject object : query) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("serialno", object.getString("serialno"));
            summary.set("org", object.get("org"));
            summary.set("taxorg", object.get("taxorg"));
            summary.set("rule", object.get("rule"));
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            summary.set("income", object.get("income"));
            summary.set("discounttype", object.get("discounttype"));
            summary.set("jjkcpercent", object.get("jjkcpercent"));
            summary.set("bnyffyjjkcze", object.get("bnyffyjjkcze"));
            summaryList.add(summary);
        }
    }

    private void calcData(EngineModel model, List summaryList, List summaryAccountingList, Long orgId, List<Long> orgList,AddDeductionScene suitType) {
        // Unlike getRuleSourceData(model), there is no branch check: every organization in orglist
        // is processed. org is always the model's organization and taxorg is the loop
        // organization.
        for (Long taxOrgId : orgList) {
            model.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                // Rules whose type is not "5", including those with no type, are skipped.
                if(isUnuseRule(rule)){
                    continue;
                }
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                // In display_last_rule, the empty list means no accounting detail rows are added
                // for the rule.
                List<DynamicObject> accountingList =AddDeductionScene.display_last_rule==suitType?Lists.newArrayList(): getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);
                // Queried for every rule, though the value is used only in the display_last_rule
                // scene.
                BigDecimal lastPeriodData = AddDeductionService.queryLastPeriodData(model.getOrgId(),taxOrgId,model.getStartDate(), model.getEndDate(), rule.getLong("id"), getSummaryEntityType(model));
                BigDecimal accountingAmount= AddDeductionScene.display_last_rule==suitType? lastPeriodData:sumAccountingAmount(accountingList);
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                summary.set("income", accountingAmount);
                // The discount type comes from the rule's itemchoicename projtype, and the
                // deduction rate is looked up from that type.
                String discounttype = rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("discounttype", discounttype);
                BigDecimal rate = DiscountType.getRate(discounttype);
                summary.set("jjkcpercent",rate );
                // Deduction amount is income times rate at scale 2; for example, income 1000 with
                // rate 0.75 gives 750.00.
                BigDecimal bnyffyjjkcze = BigDecimalUtil.multiplyObject(accountingAmount, rate, 2);
                summary.set("bnyffyjjkcze",bnyffyjjkcze);
                summaryList.add(summary);
            }
        }
    }

    private boolean isUnuseRule(DynamicObject rule) {
        return !RULE_TYPE.equals(rule.getString("type"));
    }


}
