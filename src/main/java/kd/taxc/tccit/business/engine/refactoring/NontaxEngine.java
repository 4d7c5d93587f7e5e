/*
 * Builds draft summary rows for rule type "1". For each tax organization in the model's org list,
 * it runs every income rule of that type and sums the matched accounting rows. It multiplies that
 * sum by the fixed rate of the rule's discount type and adds the previous period's running total.
 * Prior totals are read once per run from the summary entity for the previous month or quarter,
 * keyed by tax org and rule id. Deletion filters and relate data point at the middle summary table
 * shared with IncredEngine, scoped here by type "1".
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
public class NontaxEngine extends AbstractSeasonalDraftEngine {
    private static final String RULE_TYPE = "1";

    public NontaxEngine(DraftEngineContext context) {
        super(context);
    }


    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjNontax().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_NONTAX_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjNontax().getNumber();
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        // The literal "1" equals RULE_TYPE, so only this engine's rows in the shared middle
        // summary table are covered.
        qFilters.add(new QFilter("type","=","1"));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(),
                qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Uses the same income rule type as IncredEngine; the type "1" split happens later in
        // doSetDraftData.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }
    /**
     * 根据汇总数据生成中间表的累计减免结果，并存入草稿上下文的关联数据
     */
    @Override
    public void doHandleRelateData(EngineModel model, List summaryDynamicObjects) {
        // Unlike IncredEngine's call, no boolean flag is passed; the result is stored under this
        // engine's relate key in the context's summary data map.
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryDynamicObjects, RULE_TYPE, "nontaxtotal",3,1,getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        this.getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }


    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        // Parsed once; every summary row carries it as org, while taxorg changes with each loop
        // pass.
        Long orgId = Long.parseLong(model.getOrgId());
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");

        // Loaded once before the loops and keyed "taxOrgId#ruleId", the same form as the lookup
        // built inside the loop.
        Map<String,BigDecimal> lastTaxMap = getLastTaxMap(model, this.getSummaryEntityType(model));
        for (Long taxOrgId : orgList) {
            model.addCustom("currentOrg",taxOrgId);
            // Rules are filtered here by type alone.
            for (DynamicObject rule : getRules(model)) {
                String type = rule.getString("type");
                if(!RULE_TYPE.equals(type)){
                    continue;
                }
                // Stored in the model before getRuleSourceData receives it, and also written onto
                // the summary row.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);

                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);
                BigDecimal nontaxIncome = sumAccountingAmount(accountingList);

                // 计算满足条件的累计减免金额
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                summary.set("nontaxincome", nontaxIncome);
                DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
                String discountType = itemChoiceName.getString("projtype");
                summary.set("discounttype", discountType);
                // The rate comes straight from the discount type, with no date band or threshold
                // as in IncredEngine; the product goes through multiplyObject with the argument 2.
                BigDecimal rate = DiscountType.getRate(discountType);
                BigDecimal nontaxpresent = BigDecimalUtil.multiplyObject(nontaxIncome, rate,2);
                summary.set("nontaxpresent", nontaxpresent);
                // Null when no previous-period row exists for this org and rule, or when no
                // previous period was queried.
                BigDecimal lastnontaxtotal = lastTaxMap.get(taxOrgId + "#" + rule.getString("id"));
                summary.set("nontaxtotal", BigDecimalUtil.addObject(nontaxpresent,lastnontaxtotal));
                summaryList.add(summary);
            }
        }
    }

    /**
     * getMonth() is zero-based. A seasonal start at index 3 or later queries three months back,
     * and any other period queries one month back unless it starts in January; otherwise the map
     * stays empty.
     */
    Map<String,BigDecimal> getLastTaxMap(EngineModel model, String entityName){
        QFilter q1 = new QFilter("org", "=", Long.parseLong(model.getOrgId()));

        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String,BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate , endDate);
        if("season".equals(taxLimit)){
            if(startDate.getMonth() >=3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate,q1, 3,entityName);
            }
        }else{
            if(startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 1,entityName);
            }
        }
        return lastTaxMap;
    }

    private Map<String,BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter,int monthcount, String entityName){
        // Both bounds move back by monthcount, and the end is snapped to the truncated last day of
        // its month.
        Date date = DateUtils.addMonth(startDate, -monthcount);

        QFilter skssqqFilter = new QFilter("skssqq","=", date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);

        QFilter skssqzFilter = new QFilter("skssqz","=", DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,nontaxtotal", new QFilter[]{skssqqFilter,skssqzFilter, orgFilter});
        // Collectors.toMap throws IllegalStateException on a duplicate taxorg#rule key and
        // NullPointerException on a null nontaxtotal.
        Map<String,BigDecimal> lastTaxMap = lastCols.stream().collect(Collectors.toMap(e-> e.getLong("taxorg") + "#" + e.getLong("rule"), f->f.getBigDecimal("nontaxtotal")));
        return lastTaxMap;
    }
}
