/*
 * Builds seasonal draft summary rows for reduced-tax income, one per tax organisation and rule of
 * type "2". doSetDraftData loops over the custom "orglist" and the rules from getRules. It sums
 * each rule's ledger rows into "treducedincome" and scales that sum by the rate of the rule's
 * project type to get "treducedpresent". It then adds the previous period's "treducedtotal", keyed
 * by "taxorg#rule". doHandleRelateData passes the summaries to NontaxService as type "2" rows and
 * stores the result in the context's summary data map. "ruleTypeEnum", "currentOrg" and "serialNo"
 * are written into the model's custom map before the calls that receive the model.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.enums.DiscountType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class TreducedEngine extends AbstractSeasonalDraftEngine {

    /**
     * Type code used in three places: the delete filter, the NontaxService call, and the rule
     * filter in isUnuseRule.
     */
    private static final String RULE_TYPE = "2";

    public TreducedEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // The org and date filters are copied into a mutable list so the type filter can be
        // appended. Only this period's type "2" rows of the nontax summary entity are queued for
        // deletion.
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type","=",RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(),qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {

        // Written on every call, before delegating, so the model passed to the parent lookup
        // carries INCOME; doSetDraftData calls this once per tax organisation.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);

        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTreduced().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_TREDUCED_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTreduced().getNumber();
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        String entity = getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber();

        // Numbering continues after the existing type "1" rows, and "treducedtotal" is the field
        // handed over.
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList,RULE_TYPE,"treducedtotal",2, doGetBeginSeq(model,entity),entity);

        getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(),relateList);
    }

    /**
     * Returns the number of type "1" rows for the same org and period, plus one. For example, 2
     * rows give 3 and an empty result gives 1.
     */
    private int doGetBeginSeq(EngineModel model,String entity){
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type","=","1"));

        return BusinessDataServiceHelper.load(entity,"id", qFilters.toArray(new QFilter[0])).length+1;
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {

        Long orgId = Long.parseLong(model.getOrgId());

        // Unchecked cast; a missing "orglist" makes the loop throw a NullPointerException.
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");

        //上期减免合计金额
        // taxorgId:rule -> lastBigDecimalAmount
        Map<String, BigDecimal> lastTaxMap = getLastTaxMap(model);

        // 循环 组织
        for (Long taxOrgId : orgList) {
            model.addCustom("currentOrg", taxOrgId);
            // 获取适用本企业的各种优惠规则
            for (DynamicObject rule : getRules(model)) {
                if (isUnuseRule(rule)) {
                    continue;
                }
                // A fresh serial per rule is set on the model before getRuleSourceData and also
                // saved on the summary, linking the two.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                // 根据规则，取台账数据，用于构造草稿表
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                // Ledger rows are handed back even when their sum is zero.
                summaryAccountingList.addAll(accountingList);
                // 累计规则本期免税
                BigDecimal accountingAmount = sumAccountingAmount(accountingList);

                //generate DynamicObject
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));

                // set value
                summary.set("serialno", serialNo);
                //核算主体
                summary.set("org", orgId);
                //计税主体
                summary.set("taxorg", taxOrgId);
                // 规则＼类型
                summary.set("rule", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));

                // 从台账中获取数据作为 treducedincome
                summary.set("treducedincome", accountingAmount);
                // isUnuseRule reads only "type", so a rule without "itemchoicename" would throw
                // here.
                String discounttype = rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("discounttype", discounttype);
                // 减免多少%
                BigDecimal rate = DiscountType.getRate(discounttype);
                // The present reduction is the ledger sum times the project type's rate, rounded
                // to 2 places. For example, with a rate of 0.5, an income of 1000 gives 500.00.
                BigDecimal treducedpresent = BigDecimalUtil.multiplyObject(accountingAmount,rate,2);
                summary.set("treducedpresent", treducedpresent);
                // 上期 减免合计
                BigDecimal lasttreducedtotal = lastTaxMap.get(taxOrgId+"#"+rule.getLong("id"));
                summary.set("treducedtotal", BigDecimalUtil.addObject(treducedpresent,lasttreducedtotal));

                summaryList.add(summary);
            }
        }
    }

    /**
     * Rules whose own "type" field differs from "2" are skipped.
     */
    private boolean isUnuseRule(DynamicObject rule) {
        // 非本次处理的类型不需要管
        return !RULE_TYPE.equals(rule.getString("type"));
    }


    /**
     * Date.getMonth is zero-based. In seasonal mode, periods starting in April or later look back
     * three months, and the first quarter returns an empty map. In any other mode, February onward
     * looks back one month and January returns an empty map.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(model.getOrgId()));

        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());

        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate,endDate);
        if("season".equals(taxLimit)){
            //判断当前选择时间，第一季度不处理上期合计
            if(startDate.getMonth()>=3){
                //拼接季度月份
                lastTaxMap = getLastPeriodBigDecimalMap(startDate,endDate,q1, 3, getSummaryEntityType(model));
            }
        }else{
            if(startDate.getMonth()>=1){
                lastTaxMap = getLastPeriodBigDecimalMap(startDate,endDate,q1, 1, getSummaryEntityType(model));
            }
        }

        return lastTaxMap;
    }

    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate,Date endDate,QFilter orgFilter,int monthcount,String entityName){
        // The start date is shifted back for an exact match. The end date is shifted back, moved
        // to its month's last day and truncated, so it equals the stored end of the earlier
        // period. For example, an end of June 30 shifted three months filters on March's last day.
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", date);

        Date d2 = DateUtils.addMonth(endDate, -monthcount);

        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        // 查询字段
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,treducedtotal",
                new QFilter[] { skssqqFilter, skssqzFilter, orgFilter });
        // Collectors.toMap throws on duplicate taxorg and rule pairs and on null "treducedtotal"
        // values.
        Map<String, BigDecimal> lastTaxMap = lastCols.stream().collect(
                Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"), f -> f.getBigDecimal("treducedtotal")));
        return lastTaxMap;
    }

}
