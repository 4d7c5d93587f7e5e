/*
 * Builds seasonal draft summary rows for technology-transfer income, one per tax organisation and
 * matching rule. doSetDraftData loops over the tax organisations in the custom "orglist" and the
 * rules from getRules. For each rule it sums the ledger rows into "incredpresent" and adds the
 * previous period's "incredtotal", looked up under the key "taxorg#rule". doHandleRelateData hands
 * the summaries to NontaxService as type "4" rows and stores the result in the context's summary
 * data map. The model's custom map is shared state: "ruleTypeEnum", "currentOrg" and "serialNo"
 * are written into it before the calls that receive the model.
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class TechTransEngine extends AbstractSeasonalDraftEngine {

    /**
     * Type code for the rows this engine owns in the nontax summary entity; the delete filter and
     * the NontaxService call both use it.
     */
    private static final String RULE_TYPE = "4";

    public TechTransEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // The org and date filters are copied into a mutable list so the type filter can be
        // appended. Only this period's type "4" rows are queued for deletion, keyed by the nontax
        // summary entity number.
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type","=",RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Written on every call, before delegating, so the model passed to the parent lookup
        // always carries INCOME; doSetDraftData calls this once per tax organisation.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);

        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTechtrans().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_TECHTRANS_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTechtrans().getNumber();
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        String entity = getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber();

        // The begin sequence continues numbering after the existing type "3" rows, and
        // "incredtotal" is the summary field handed over.
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList,RULE_TYPE,"incredtotal",2, doGetBeginSeq(model,entity),entity);

        getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(),relateList);
    }

    /**
     * Counts the rows of type "3" for the same org and period in the given entity and returns that
     * count plus one. For example, 4 existing rows give 5 and no rows give 1; only the id field is
     * loaded.
     */
    private int doGetBeginSeq(EngineModel model,String entity){
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type","=","3"));

        return BusinessDataServiceHelper.load(entity,"id", qFilters.toArray(new QFilter[0])).length+1;
    }


    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {

        // The accounting org is the same for every summary row, while the tax org changes with
        // each pass of the loop below.
        Long orgId = Long.parseLong(model.getOrgId());

        // Unchecked cast; if "orglist" is absent the for-each loop throws a NullPointerException.
        List<Long> orglist = (List<Long>) model.getCustom().get("orglist");
        //上期技术转让合计金额
        // taxorgId:rule -> lastBigDecimalAmount
        Map<String, BigDecimal> lastTaxMap = getLastTaxMap(model, getSummaryEntityType(model));

        // 循环 组织
        for (Long taxOrgId : orglist) {
            model.addCustom("currentOrg", taxOrgId);
            // 获取适用本企业的各种优惠规则
            for (DynamicObject rule : getRules(model)) {
                if (isUnuseRule(rule)) {
                    continue;
                }
                // A fresh serial per rule is put into the model before getRuleSourceData and also
                // stored on the summary, tying the summary to that fetch.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                // 根据规则，取台账数据，用于构造草稿表
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                // Ledger rows are passed back to the caller even when they sum to zero.
                summaryAccountingList.addAll(accountingList);

                // 累计规则本期免税
                BigDecimal incredPresent = sumAccountingAmount(accountingList);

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

                // isUnuseRule has already dereferenced "itemchoicename", so a rule without it
                // never reaches this line.
                DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
                summary.set("itemtype", itemChoiceName);
                // 优惠类型
                summary.set("discounttype", itemChoiceName.getString("projtype"));
                // 本期技术转让金额
                summary.set("incredpresent", incredPresent);

                //合计 = 本期技术转让所得 + 上期合计
                BigDecimal lastIncredtotal = lastTaxMap.get(taxOrgId+"#"+rule.getLong("id"));
                // lastIncredtotal is null when the previous period has no row for this tax org and
                // rule. When both exist, for example 100 now plus 250 before, the total is 350.
                BigDecimal incredTotal = BigDecimalUtil.addObject(incredPresent,lastIncredtotal);
                // 技术转让合计
                summary.set("incredtotal", incredTotal);

                summaryList.add(summary);
            }
        }
    }

    /**
     * Rules are skipped when their item choice id is not in DiscountTypeConstant.techIds.
     */
    private boolean isUnuseRule(DynamicObject rule) {
        // 非本次处理的 技术入股数
        return !DiscountTypeConstant.techIds.contains(rule.getDynamicObject("itemchoicename").getLong("id"));
    }


    /**
     * Date.getMonth is zero-based. In seasonal mode, periods starting in April or later look back
     * three months, and the first quarter gets an empty map, so its totals restart from the
     * current amount. In any other mode, February onward looks back one month and January gets an
     * empty map.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model,String entityName) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(model.getOrgId()));

        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());

        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate,endDate);
        if("season".equals(taxLimit)){
            //判断当前选择时间，第一季度不处理上期合计
            if(startDate.getMonth()>=3){
                //拼接季度月份
                lastTaxMap = getLastPeriodBigDecimalMap(startDate,endDate,q1, 3,entityName);
            }
        }else{
            if(startDate.getMonth()>=1){
                lastTaxMap = getLastPeriodBigDecimalMap(startDate,endDate,q1,1,entityName);
            }
        }
        return lastTaxMap;
    }

    /**
     * The start date is shifted back for an exact "skssqq" match. The end date is shifted back and
     * then set to its month's last day, truncated, so the match does not depend on which day the
     * shift lands on. For example, a quarter ending June 30 shifted by three months lands in March
     * and filters on March's last day.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate,Date endDate,QFilter orgFilter,int monthcount,String entityName){
        //取上期同一天
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", date);

        Date d2 = DateUtils.addMonth(endDate, -monthcount);

        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        // 查询字段
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,incredtotal",
                new QFilter[] { skssqqFilter, skssqzFilter, orgFilter });
        // Collectors.toMap throws if two previous rows share a taxorg and rule pair, or if an
        // "incredtotal" value is null.
        Map<String, BigDecimal> lastTaxMap = lastCols.stream().collect(
                Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"), f -> f.getBigDecimal("incredtotal")));
        return lastTaxMap;
    }

}
