/*
 * Builds two levels of draft rows for the real-estate specific business worksheet, for one
 * organisation and one filing period. First, for each tax org in the model's org list and each
 * rule of this engine, it pulls the rule's source accounting rows and sums them into one summary
 * row. Those summary rows are then totalled by item number and combined with last period's
 * cumulative amounts into nine fixed second-level rows, 001 to 009. All three result lists go into
 * the shared engine context, and only the first-level summary list is returned.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 房地产企业特定业务底稿引擎
 */
@Order(0)
public class RealEstateSpeBizEngine extends AbstractSeasonalDraftEngine {

    public static final String NUMBER_001 = "001";

    public static final String NUMBER_002 = "002";

    public static final String NUMBER_003 = "003";

    public static final String NUMBER_004 = "004";

    public static final String NUMBER_005 = "005";

    public static final String NUMBER_006 = "006";

    public static final String NUMBER_007 = "007";

    public static final String NUMBER_008 = "008";

    public static final String NUMBER_009 = "009";

    /**
     * Order matters: doSetEachItemAmount reads this list by index 0 to 8 and gives each position
     * its own formula, so reordering or inserting entries changes which item gets which amount.
     */
    public static final List<String> ITEMS = Arrays.asList(NUMBER_001, NUMBER_002, NUMBER_003, NUMBER_004, NUMBER_005,
            NUMBER_006, NUMBER_007, NUMBER_008, NUMBER_009);

    public RealEstateSpeBizEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public String[] getDelDraftTables(EngineModel model) {
        // Lists the detail, summary and second-level summary entities, so all three tables this
        // engine writes are cleared together.
        return new String[]{this.getAccountEntityType(model),this.getSummaryEntityType(model), this.getSummary1EntityType(model)};
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // The rule type is placed in the model's custom map before delegating, so the inherited
        // lookup gets it along with the model.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.YJ_OTHER);
        return super.getRules(model);

    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywMle().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_OTHER_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywMle().getNumber();
    }
    /**
     * The entity behind the second-level rows built in doSetSummary1; the previous-period query in
     * getLastTaxMap reads this entity too.
     */
    protected String getSummary1EntityType(EngineModel model){
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywNstz().getNumber();
    }

    @Override
    public List<DynamicObject> calDraftData(EngineModel model) {
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summary1List = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // The order inside doSetDraftData is fixed: the second-level rows are derived from the
        // first-level rows, so those must be complete first.
        doSetDraftData(model,summaryList,summary1List,summaryAccountingList);
        doSetDraftEngineContext(summaryList,summary1List,summaryAccountingList);
        // Only the first-level rows are returned; the second-level rows reach later steps only
        // through the engine context.
        return summaryList;
    }

    void doSetDraftEngineContext(List<DynamicObject> summaryList, List<DynamicObject> summary1List, List<DynamicObject> summaryAccountingList) {
        doSetDraftEngineContext(summaryList,summaryAccountingList);
        // Second-level rows are stored under the inherited summary key with "1" appended, next to
        // whatever the inherited overload stores.
        draftEngineContext.getSummaryDataMap().put(getSummaryDataMapKey().concat("1"),summary1List);
    }

    private void doSetDraftData(EngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summary1List, List<DynamicObject> summaryAccountingList) {

        doSetSummary(model,summaryList,summaryAccountingList);
        doSetSummary1(model, summary1List, summaryList);

    }

    private void doSetSummary1(EngineModel model, List<DynamicObject> summary1List, List<DynamicObject> summaryList) {
        // Throws NumberFormatException if the model's org id is not a plain long.
        Long orgId = Long.parseLong(model.getOrgId());
        Map<String, BigDecimal> lastTaxMap = getLastTaxMap(model);
        // Always holds both keys for all nine items, so the gets below never miss.
        Map<String, BigDecimal> cellAmountMap = getEachItemAmount(summaryList, orgId, lastTaxMap);
        for (String type : ITEMS) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummary1EntityType(model)));
            summary.set("itemnumber", type);
            summary.set("org", orgId);
            summary.set("taxorg", orgId);
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            summary.set("entrytype", "yjother");
            // The previous cumulative amount is looked up under the model org id and the item
            // number, and is zero when last period has no row or none was queried.
            summary.set("sqbnljje", lastTaxMap.getOrDefault(orgId+ "#" + type,BigDecimal.ZERO));
            summary.set("bqje", cellAmountMap.get(getBqjeKey(type)));
            summary.set("bnljje", cellAmountMap.get(getBnljjeKey(type)));
            summary1List.add(summary);
        }
    }

    private void doSetSummary(EngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        // The "orglist" entry must be present, or the loop below throws NullPointerException.
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        for (Long taxOrgId : orgList) {
            // Set before getRules and getRuleSourceData, so anything reading the model's custom
            // map during those calls sees the tax org now being processed.
            model.addCustom("currentOrg",taxOrgId);
            for (DynamicObject rule : getRules(model)) {

                // A fresh value for each rule and tax org pass: it goes into the model before the
                // source lookup and onto this summary row.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo",serialNo);

                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);
                BigDecimal bqsrje = sumAccountingAmount(accountingList);
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno",serialNo);
                // org is always the model's org, while taxorg is the org from the list, so one org
                // can own rows for several tax orgs.
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                summary.set("ruleid", rule);
                String itemNumber = rule.getDynamicObject("item").getString("number");
                summary.set("itemnumber",itemNumber);
                summary.set("bqsrje",bqsrje);
                summaryList.add(summary);
            }
        }
    }

    private Map<String, BigDecimal> getEachItemAmount(List<DynamicObject> summaryList, Long orgId, Map<String, BigDecimal> lastTaxMap) {
        BigDecimal totalBqsrje = BigDecimal.ZERO, totalBqje = BigDecimal.ZERO, totalEndBqsrje = BigDecimal.ZERO, totalEndBqje = BigDecimal.ZERO;
        for (DynamicObject summary : summaryList) {
            // Only items 30101 to 30104 count. Rows with any other item number are skipped, and a
            // null item number would throw NullPointerException in the string switch.
            switch (summary.getString("itemnumber")) {
                case "30101":
                    totalBqsrje = BigDecimalUtil.addObject(totalBqsrje, summary.getBigDecimal("bqsrje"));
                    break;

                case "30102":
                    totalBqje = BigDecimalUtil.addObject(totalBqje, summary.getBigDecimal("bqsrje"));
                    break;

                case "30103":
                    totalEndBqsrje = BigDecimalUtil.addObject(totalEndBqsrje, summary.getBigDecimal("bqsrje"));
                    break;

                case "30104":
                    totalEndBqje = BigDecimalUtil.addObject(totalEndBqje, summary.getBigDecimal("bqsrje"));
                    break;
            }
        }

        return doSetEachItemAmount(orgId, lastTaxMap, totalBqsrje, totalBqje, totalEndBqsrje, totalEndBqje);
    }

    /**
     * Each item gets a current amount (bqje) and a year-to-date amount (bnljje). Items 001, 003,
     * 005 and 007 take a source total, plus last period's cumulative for bnljje. Items 002 and 006
     * have zero current amounts and carry last period's value. Item 004 is 002 minus 003, 008 is
     * 006 minus 007, and 009 is 004 minus 008. Example: a 30102 total of 50, with last002 at 200
     * and last003 at 30, gives 003 = 50/80 and 004 = -50/120.
     */
    private Map<String, BigDecimal> doSetEachItemAmount(Long orgId, Map<String, BigDecimal> lastTaxMap, BigDecimal totalBqsrje, BigDecimal totalBqje, BigDecimal totalEndBqsrje, BigDecimal totalEndBqje) {
        Map<String, BigDecimal> result = new HashMap<>(32);
        result.put(getBqjeKey(ITEMS.get(0)), totalBqsrje);
        result.put(getBnljjeKey(ITEMS.get(0)), BigDecimalUtil.addObject(totalBqsrje, getLastTaxMapValue(orgId, lastTaxMap, 0)));

        result.put(getBqjeKey(ITEMS.get(1)), BigDecimal.ZERO);
        result.put(getBnljjeKey(ITEMS.get(1)), getLastTaxMapValue(orgId, lastTaxMap, 1));

        result.put(getBqjeKey(ITEMS.get(2)), totalBqje);
        result.put(getBnljjeKey(ITEMS.get(2)), BigDecimalUtil.addObject(totalBqje, getLastTaxMapValue(orgId, lastTaxMap, 2)));

        // Reads values already put above, so items 002 and 003 must be filled before 004. Likewise
        // 005 to 007 come before 008, and 004 and 008 before 009.
        result.put(getBqjeKey(ITEMS.get(3)), BigDecimalUtil.subtractObject(result.get(getBqjeKey(ITEMS.get(1))), result.get(getBqjeKey(ITEMS.get(2)))));
        result.put(getBnljjeKey(ITEMS.get(3)), BigDecimalUtil.subtractObject(result.get(getBnljjeKey(ITEMS.get(1))), result.get(getBnljjeKey(ITEMS.get(2)))));

        result.put(getBqjeKey(ITEMS.get(4)), totalEndBqsrje);
        result.put(getBnljjeKey(ITEMS.get(4)), BigDecimalUtil.addObject(totalEndBqsrje, getLastTaxMapValue(orgId, lastTaxMap, 4)));

        result.put(getBqjeKey(ITEMS.get(5)), BigDecimal.ZERO);
        result.put(getBnljjeKey(ITEMS.get(5)), getLastTaxMapValue(orgId, lastTaxMap, 5));

        result.put(getBqjeKey(ITEMS.get(6)), totalEndBqje);
        result.put(getBnljjeKey(ITEMS.get(6)), BigDecimalUtil.addObject(totalEndBqje, getLastTaxMapValue(orgId, lastTaxMap, 6)));

        result.put(getBqjeKey(ITEMS.get(7)), BigDecimalUtil.subtractObject(result.get(getBqjeKey(ITEMS.get(5))), result.get(getBqjeKey(ITEMS.get(6)))));
        result.put(getBnljjeKey(ITEMS.get(7)), BigDecimalUtil.subtractObject(result.get(getBnljjeKey(ITEMS.get(5))), result.get(getBnljjeKey(ITEMS.get(6)))));

        result.put(getBqjeKey(ITEMS.get(8)), BigDecimalUtil.subtractObject(result.get(getBqjeKey(ITEMS.get(3))), result.get(getBqjeKey(ITEMS.get(7)))));
        result.put(getBnljjeKey(ITEMS.get(8)), BigDecimalUtil.subtractObject(result.get(getBnljjeKey(ITEMS.get(3))), result.get(getBnljjeKey(ITEMS.get(7)))));
        return result;
    }

    private BigDecimal getLastTaxMapValue(Long orgId, Map<String, BigDecimal> lastTaxMap, int i) {
        // Keys have the same "org#item" shape as those built in getLastPeriodBigDecimalMap. A
        // missing key counts as zero.
        return lastTaxMap.getOrDefault(orgId + "#" + ITEMS.get(i), BigDecimal.ZERO);
    }

    private String getBqjeKey(String item) {
        return item.concat("bqje");
    }

    private String getBnljjeKey(String item) {
        return item.concat("bnljje");
    }


    Map<String, BigDecimal> getLastTaxMap(EngineModel model) {
        QFilter q1 = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        // Date.getMonth is zero-based, so for a quarterly period, >= 3 means a start in April or
        // later. A first-quarter period has no earlier quarter in the year, so the map stays
        // empty.
        if ("season".equals(taxLimit)) {
            if (startDate.getMonth() >= 3) {
                // 获取上期申报金额，累计金额合计 之和
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate,q1,3,getSummary1EntityType(model));
            }
        } else {
            // For any other period length, the previous month is used, except when the start falls
            // in January.
            if (startDate.getMonth() >= 1) {
                // 获取上期申报金额，累计金额合计 之和
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate,q1,1,getSummary1EntityType(model));
            }
        }

        return lastTaxMap;
    }
    /**
     * Finds rows of the given entity whose period starts and ends exactly monthcount months
     * earlier. Example: for Apr 1 to Jun 30 with monthcount 3, the start is Jan 1 and the end is
     * Mar 31.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter,int monthcount, String entityName) {
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);
        // Shifting a month-end back can land before the real month-end (Jun 30 minus 3 months is
        // Mar 30), so the end is moved to the last day of that month and truncated to match exact
        // equality.
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName,
                "taxorg,itemnumber,bnljje",
                new QFilter[]{skssqqFilter, skssqzFilter, orgFilter});
        // Collectors.toMap throws IllegalStateException if two rows share a tax org and item
        // number.
        return lastCols.stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getString("itemnumber"), f -> f.getBigDecimal("bnljje")));
    }
}
