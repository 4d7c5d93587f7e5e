/*
 * Builds draft summary rows for rule type "3". For each tax organization in the model's org list,
 * it runs each applicable income rule and sums the matched accounting rows. It then derives a
 * reduction ratio and a current-period amount, and adds the previous period's running total for
 * that org and rule. doSetDraftData loads the prior totals once, then fills one new summary object
 * per org and rule. getReductionRatio picks the ratio from the discount type and the year gap to
 * the rule's date field, and getIncredpresent applies it, counting income up to a fixed threshold
 * in full for two types. Deletion filters and relate data both point at the middle summary table
 * that NontaxEngine also uses, scoped here by type "3".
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
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class IncredEngine extends AbstractSeasonalDraftEngine {
    /**
     * Rule type code handled by this engine; it filters rules in isRuleUnuseful and scopes rows of
     * the shared middle summary table in deletion filters and relate data.
     */
    private static final String RULE_TYPE = "3";

    public IncredEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // Starts from the base org and date filters and narrows them by type, so the entry
        // registered for the middle summary table covers only type "3" rows; NontaxEngine
        // registers the same table with type "1".
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type","=",RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(),
                qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Writes the income rule type into the model's custom map before the base lookup runs; the
        // value stays there after this call returns.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjIncred().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_INCRED_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjIncred().getNumber();
    }
    /**
     * Threshold for discount type "6" in getIncredpresent: income up to this value counts in full,
     * and only the part above it is scaled by the ratio.
     */
    private BigDecimal wbw = new BigDecimal("5000000");  // 500w
    /**
     * Same role as wbw, but for discount type "12".
     */
    private BigDecimal TWO_THOUSAND_W = new BigDecimal("20000000");  // 2000w
    /**
     * 根据汇总数据生成中间表的累计减免结果，并存入草稿上下文的关联数据
     */
    @Override
    public void doHandleRelateData(EngineModel model, List summaryDynamicObjects) {
        // Passes an extra true argument that NontaxEngine's call does not pass; the returned list
        // is stored in the context's summary data map under this engine's relate key.
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryDynamicObjects, RULE_TYPE, "incredtotal",3,true,1,getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        this.getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        List<Long> orglist = (List<Long>) model.getCustom().get("orglist");
        // Fetched once for the whole run and keyed "taxOrgId#ruleId", the same form as the lookup
        // built inside the loop.
        Map<String,BigDecimal> lastTaxMap = getLastTaxMap(model, this.getSummaryEntityType(model));
        for (Long taxOrgId : orglist) {
            // currentOrg, and serialNo for each rule, are written into the model before getRules
            // and getRuleSourceData receive it, so each call sees the current tax org and rule
            // serial.
            model.addCustom("currentOrg",taxOrgId);
            // Called again for every org, so ruleTypeEnum is re-set on each pass.
            for (DynamicObject rule : getRules(model)) {
                // 不适用的规则不进行计算
                if (isRuleUnuseful(rule)) {
                    continue;
                }
                // 计算累计减免金额默认值
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                // A fresh serial for each org and rule pair, stored both on the summary row and in
                // the model before source data is fetched.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);

                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);

                summary.set("serialno", serialNo);
                summary.set("org", Long.parseLong(model.getOrgId()));
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                BigDecimal incredincome = sumAccountingAmount(accountingList);
                summary.set("incredincome", incredincome);
                Date dateField = rule.getDate("datefield");
                String discountType = rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("discounttype",discountType);
                // The ratio is based on the year of the period start, not the period end.
                BigDecimal reductionRatio = getReductionRatio(discountType, startDate, dateField);
                summary.set("reductratio", reductionRatio);
                BigDecimal incredpresent = getIncredpresent(incredincome, discountType, reductionRatio);
                summary.set("incredpresent",incredpresent);
                // Null when the previous period has no row for this org and rule, or when no
                // previous period was queried at all.
                BigDecimal lastIncredTotal = lastTaxMap.get(taxOrgId + "#" + rule.getString("id"));
                summary.set("incredtotal",BigDecimalUtil.addObject(incredpresent,lastIncredTotal));
                summaryList.add(summary);
            }
        }
    }

    /**
     * Returns true to skip a rule in three cases: its item choice is missing, its type is not "3",
     * or its item choice id is in DiscountTypeConstant.techIds.
     */
    private boolean isRuleUnuseful(DynamicObject rule) {
        DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
        if (itemChoiceName == null) {
            return true;
        }
        return !RULE_TYPE.equals(rule.getString("type"))
                || DiscountTypeConstant.techIds.contains(itemChoiceName.getLong("id"));
    }

    /**
     * java.util.Date.getMonth() is zero-based. For seasonal periods, 3 or more means the start is
     * not in the first quarter, so the quarter three months back is queried. Otherwise the
     * previous month is queried unless the start is in January. When nothing is queried the map
     * stays empty and every lookup returns null.
     */
    Map<String,BigDecimal> getLastTaxMap(EngineModel model, String entityName){
        QFilter q1 = new QFilter("org", "=", Long.parseLong(model.getOrgId()));

        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String,BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate , endDate);
        if("season".equals(taxLimit)){
            if(startDate.getMonth() >=3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1 , 3,entityName);
            }
        }else{
            if(startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1 , 1,entityName);
            }
        }
        return lastTaxMap;
    }

    private Map<String,BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter,int monthcount,String entityName){
        // Shifts both bounds back by monthcount and moves the end to the truncated last day of its
        // month. For example, a quarter spanning month indexes 3 to 5 maps back to 0 to 2.
        Date date = DateUtils.addMonth(startDate, -monthcount);

        QFilter skssqqFilter = new QFilter("skssqq","=", date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);

        QFilter skssqzFilter = new QFilter("skssqz","=", DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,incredtotal", new QFilter[]{skssqqFilter,skssqzFilter, orgFilter});
        // Collectors.toMap throws IllegalStateException if two rows share a taxorg#rule key, and
        // NullPointerException if an incredtotal value is null.
        Map<String,BigDecimal> lastTaxMap = lastCols.stream().collect(Collectors.toMap(e-> e.getLong("taxorg") + "#" + e.getLong("rule"), f->f.getBigDecimal("incredtotal")));
        return lastTaxMap;
    }

    /**
     * Example for type "6": income 8000000 with ratio 0.5 gives (8000000 - 5000000) * 0.5 +
     * 5000000 = 6500000. The two threshold branches use plain BigDecimal arithmetic, while the
     * default branch goes through multiplyObject with the argument 2.
     */
    private BigDecimal getIncredpresent(BigDecimal incredincome, String discounttype, BigDecimal reductreatio) {
        BigDecimal incredpresent;
        if("6".equals(discounttype) && incredincome.compareTo(wbw) > 0){
            incredpresent = (incredincome.subtract( wbw)).multiply(reductreatio).add(wbw);
        }else if("12".equals(discounttype)&& incredincome.compareTo(TWO_THOUSAND_W) > 0){
            incredpresent = (incredincome.subtract(TWO_THOUSAND_W)).multiply(reductreatio).add(TWO_THOUSAND_W);
        }else {
            incredpresent = BigDecimalUtil.multiplyObject(incredincome, reductreatio,2);
        }
        return incredpresent;
    }

    private BigDecimal getReductionRatio(String discounttype, Date startDate, Date datefield) {
        // diff is the start year minus the year of the rule's date field. It is 0 when the date
        // field is null, which puts such rules in the first band of each type.
        int diff = 0,year1,year = DateUtils.getYearOfDate(startDate);
        if(datefield != null){
            year1 =  DateUtils.getYearOfDate(datefield);
            diff = year - year1 ;
        }
        // Discount types not named in the switch keep this rate from DiscountType.getRate.
        BigDecimal redctionRatio = DiscountType.getRate(discounttype);
        switch (discounttype){
            // Bands for "5": diff 0 to 2 gives 1, diff 3 to 5 gives 0.5, and anything else,
            // negative included, gives 0. For example, diff 4 gives 0.5.
            case "5" : {
                if(diff >=0 && diff <3 ){
                    redctionRatio =new BigDecimal("1");
                }else if(diff >= 3 && diff <=5 ){
                    redctionRatio =new BigDecimal("0.5") ;
                }else{
                    redctionRatio =new BigDecimal("0") ;
                }
                break;
            }
            // Bands for "7": diff 0 to 1 gives 1, diff 2 to 4 gives 0.5, and anything else gives
            // 0.
            case "7": {
                if(diff >=0 && diff < 2 ){
                    redctionRatio =new BigDecimal("1") ;
                }else if(diff >= 2 && diff <=4 ){
                    redctionRatio =new BigDecimal("0.5") ;
                }else{
                    redctionRatio =new BigDecimal("0") ;
                }
                break;
            }
            // Bands for "8": diff 0 to 4 gives 1, diff 5 to 9 gives 0.5, and anything else gives
            // 0.
            case "8": {
                if(diff >=0 && diff < 5 ){
                    redctionRatio =new BigDecimal("1") ;
                }else if(diff >= 5 && diff <=9 ){
                    redctionRatio =new BigDecimal("0.5") ;
                }else{
                    redctionRatio =new BigDecimal("0") ;
                }
                break;
            }
            // For "13", diff 0 to 9 gives the full ratio 1, and a negative diff or a diff above 9
            // gives 0.
            case "13":{
                if(diff < 0  ){
                    redctionRatio =new BigDecimal("0") ;
                }else if(diff >=0 && diff <= 9 ){
                    redctionRatio =new BigDecimal("1") ;
                }else{
                    redctionRatio =new BigDecimal("0") ;
                }
                break;
            }
        }
        return redctionRatio;
    }



}
