/*
 * Builds the first part of a profit working sheet. Rows 001, 001_01, 001_03 to 001_05, 002_01 and
 * 002_02 are summed from other sheets' summary entities for the org and period, and each then gets
 * an adjustment read from tccit_adjust_detail. Rows 002 and 003 are derived from the formulas in
 * CALC_RELATION, and other rows are left to the parent's getAmount. An income rule with item
 * number 110 decides whether row 002 keeps its formula, and which item number is sent to the
 * detail page. getAdjustAmount caches each pre-adjustment total in cacheLevel1Map, and
 * hyperLinkClick reads that cache back.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.formplugin.account.ProfitCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitFeesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeCostCommFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeTZFormPlugin;

/**
 * 	表A100000和核表第一部分数据引用
 */
public class A100000_1_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {
    public  static final String SUMMARY_ENTRY_NAME="tccit_dg_a100000_1_sum";
    public  static final String RULE_DETAIL_ENTRY_NAME="tccit_dg_a100000_1_det";

    /**
     * Row order used by calc, initData and clearCurrentPeriod. Rows 106, 107, 108 and 109 have no
     * branch in getAmount, so their values come from the parent.
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01","106","001_03","001_04","001_05",
            "107","108","109","002", "002_01", "002_02",
            "003"
    );

    /**
     * Row formulas, where {Q[x]} refers to row x. Example: with 001=1000, 001_01=600, 108=50 and
     * the rest 0, row 002 = 1000-600+50 = 450. With 002_01=20 and 002_02=5, row 003 = 450+20-5 =
     * 465.
     */
    private final Map<String,String> CALC_RELATION= new HashMap<String, String>(){{
        put("002","{Q[001]}-{Q[001_01]}-{Q[106]}-{Q[001_03]}-{Q[001_04]}-{Q[001_05]}-{Q[107]}+{Q[108]}+{Q[109]}");
        put("003","{Q[002]}+{Q[002_01]}-{Q[002_02]}");
    }};


    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation runs only when canReCalc allows it, but initData always runs, so the grid
        // is still filled from the stored summary rows.
        if(canReCalc(customParams)){
            calc(customParams,itemTypes,SUMMARY_ENTRY_NAME,RULE_DETAIL_ENTRY_NAME);
        }
        initData(SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = getControl(key);
        // The clicked row's item type selects which cached original amount is handed to the detail
        // page.
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        // 将缓存的原始金额（保留两位小数）传给明细页面
        String originalamount = cacheLevel1Map.getOrDefault("originalamount_" + itemtype, "0");
        // A missing cache entry gives "0", and an empty string is also read as 0. The amount is
        // rounded half-up to two places, e.g. "1234.565" becomes 1234.57.
        BigDecimal amount = new BigDecimal(StringUtil.isEmpty(originalamount) ? "0" : originalamount).setScale(2, BigDecimal.ROUND_HALF_UP);
        customParams.put("originalamount_" + itemtype, amount);
        // Lets the detail page know whether row 002 is treated as item 110, using the same rule
        // check as createParams.
        customParams.put("isExists110Rules",isExistsRules(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        if("002".equals(rowType)){
            // When a 110 income rule exists, row 002 gets no formula (null) and so is not derived
            // from rows 001 to 109. Otherwise it uses the formula above.
            return !isExistsRules(customParams) ? CALC_RELATION.get(rowType):null;
        }
        return CALC_RELATION.get(rowType);
    }

    /**
     * Queries the shared and org-level REMINCOME rules on every call. orgid must be a numeric
     * String in the params, or the parse or cast throws. An empty or absent rule list gives false.
     */
    public boolean isExistsRules(Map<String, Object> customParams){
        // 检查是否存在项目编号为110的收入规则
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Map<RuleTypeEnum, List<DynamicObject>> allLRuleList = RuleService.getSharingAndOrgRules(orgid, RuleTypeEnum.REMINCOME, null);
        return !CollectionUtils.isEmpty(allLRuleList.get(RuleTypeEnum.REMINCOME))
                && allLRuleList.get(RuleTypeEnum.REMINCOME).stream().anyMatch(s -> "110".equals(s.getDynamicObject("item").getString("number")));
    }


    /**
     * Reads adjustments matching the org, the exact period start and end, and the entry type. Item
     * number matches either the row number or that number with a trailing underscore. Row 002 also
     * matches 110 and 110_, so its adjustments are found under either number.
     */
    @Override
    protected DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams,String itemnumber, String entrytype) {
        List<QFilter> qFilters = new ArrayList<>(8);
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        qFilters.add(new QFilter("org", "=", Long.parseLong((String) orgid)));
        qFilters.add(new QFilter("skssqq", "=", skssqq));
        qFilters.add(new QFilter("skssqz", "=", skssqz));
        if("002".equals(itemnumber)){
            qFilters.add(new QFilter("itemnumber", "in", Lists.newArrayList("110","002","110_","002_")));
        }else{
            qFilters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_")));
        }
        qFilters.add(new QFilter("entrytype", "=",entrytype));
        return QueryServiceHelper.query("tccit_adjust_detail", "id,amount,totalamount,adjustamount", qFilters.toArray(new QFilter[qFilters.size()]));
    }

    @Override
    public Set<String> getTitles() {
        // Row set given to the parent as titles. It leaves out 106 to 109 and 002, which are in
        // itemTypes.
        return Sets.newHashSet("001", "001_01","001_03","001_04","001_05", "002_01", "002_02","003");
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        // No precondition here, so this sheet's calculation is never blocked by checkCalData.
        return true;
    }

    /**
     * Each branch sums fixed rows of source summaries, caches the sum, and adds the adjustment.
     * columnType is only used by the parent fallback. Example for 001: income summary row 1 = 500,
     * A101020 row 1 = 300, A103000 listed rows = 200, so the original is 1000, and with an
     * adjustment of 20 the result is 1020.
     */
    @Override
    protected BigDecimal getAmount(Map<String, Object> customParams, String columnType, String rowType, String ruleDetailEntryName) {
        // 行次001  营业收入 金额 = 收入汇总第1行 + A101020第1行 + A103000第2+3+4+5+6+11+12+13+14+15行 + 调整金额
        if("001".equals(rowType)){
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_income_sum","amount", Collections.singletonList(1));
            BigDecimal amount2 = queryDgAmount(customParams,"tccit_dg_a101020_sum","amount", Collections.singletonList(1));
            BigDecimal amount3 = queryDgAmount(customParams,"tccit_dg_a103000_sum","amount", Arrays.asList(2, 3, 4, 5, 6, 11, 12, 13, 14, 15));
            BigDecimal originalamount = BigDecimalUtil.addObjects(amount1, amount2, amount3);
            // Must follow the sum, because getAdjustAmount caches originalamount before querying.
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
        // 行次001_01  营业成本 金额 = 成本汇总第1行 + A102020第1行 + A103000第19+20+21+22+25+26+27行 + 调整金额
        if("001_01".equals(rowType)){
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_cost_summary","amount", Collections.singletonList(1));
            BigDecimal amount2 = queryDgAmount(customParams,"tccit_dg_a102020_sum","amount", Collections.singletonList(1));
            BigDecimal amount3 = queryDgAmount(customParams,"tccit_dg_a103000_sum","amount", Arrays.asList(19, 20, 21, 22, 25, 26, 27));
            BigDecimal originalamount = BigDecimalUtil.addObjects(amount1, amount2, amount3);
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
        // 行号001_03  销售费用 金额 = 费用汇总第26行销售费用 + 调整金额
        if("001_03".equals(rowType)){
            // The fee rows read different columns (sellcost, managecost, financecost) of the same
            // row 26 in the fees summary.
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_fees_summary","sellcost",Collections.singletonList(26));
            BigDecimal originalamount = amount1;
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
        //行号001_04  管理费用 同上
        if("001_04".equals(rowType)){
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_fees_summary","managecost",Collections.singletonList(26));
            BigDecimal originalamount = amount1;
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
        //行号001_05  财务费用 同上
        if("001_05".equals(rowType)){
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_fees_summary","financecost",Collections.singletonList(26));
            BigDecimal originalamount = amount1;
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
        // 行号002_01  金额 = 收入汇总第16行 + A101020第35行 + A103000第9+17行 + 调整金额
        if("002_01".equals(rowType)){
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_income_sum","amount", Collections.singletonList(16));
            BigDecimal amount2 = queryDgAmount(customParams,"tccit_dg_a101020_sum","amount", Collections.singletonList(35));
            BigDecimal amount3 = queryDgAmount(customParams,"tccit_dg_a103000_sum","amount", Arrays.asList(9, 17));
            BigDecimal originalamount = BigDecimalUtil.addObjects(amount1, amount2, amount3);
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
        // 行号002_02  金额 = 成本汇总第16行 + A102020第33行 + A103000第23+28行 + 调整金额
        if("002_02".equals(rowType)){
            BigDecimal amount1 = queryDgAmount(customParams,"tccit_profit_cost_summary","amount", Collections.singletonList(16));
            BigDecimal amount2 = queryDgAmount(customParams,"tccit_dg_a102020_sum","amount", Collections.singletonList(33));
            BigDecimal amount3 = queryDgAmount(customParams,"tccit_dg_a103000_sum","amount", Arrays.asList(23, 28));
            BigDecimal originalamount = BigDecimalUtil.addObjects(amount1, amount2, amount3);
            BigDecimal adjustamount=getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount,adjustamount);
        }else
            return super.getAmount(customParams,columnType,rowType,ruleDetailEntryName);
    }

    /**
     * Stores the original total as a string under "originalamount_<row>" for hyperLinkClick. Only
     * the first matching adjustment record is used, and no match gives zero.
     */
    private BigDecimal getAdjustAmount(Map<String, Object> customParams, String rowType, BigDecimal originalamount) {
        cacheLevel1Map.put("originalamount_"+rowType,originalamount.toString());
        DynamicObjectCollection results = getSDTZOriginalAmount(customParams, rowType, getEntrytype(customParams));
        return CollectionUtils.isEmpty(results) ? BigDecimal.ZERO : results.get(0).getBigDecimal("adjustamount");

    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Reruns the same calculation as beforeBindData without checking canReCalc.
        calc(customParams,itemTypes, SUMMARY_ENTRY_NAME,RULE_DETAIL_ENTRY_NAME);
    }

    /**
     * 查询底稿中指定行次的金额合计
     * @param customParams 参数
     * @param entityentity 实体名
     * @param field 金额字段
     * @param itemno 行次
     * @return 金额合计
     */
    private BigDecimal queryDgAmount(Map<String, Object> customParams,String entityentity,String field,List<Integer> itemno){
        // Filters on "orgid", the exact period start and end dates, and itemno in the given list.
        // Sums the requested field over every matching record, starting from zero, so no matches
        // gives 0. Example: rows 9 and 17 holding 100 and 50 give 150.
        String orgid = (String) customParams.get("orgid");
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        String skssqq = (String) customParams.get("skssqq");
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        String skssqz = (String) customParams.get("skssqz");
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        QFilter q4 = new QFilter("itemno", "in", itemno);
        BigDecimal total= BigDecimal.ZERO;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityentity, field, new QFilter[]{q1, q2, q3,q4});
        for (DynamicObject dynamicObject : dynamicObjects) {
            BigDecimal bigDecimal = dynamicObject.getBigDecimal(field);
            total = BigDecimalUtil.addObject(total, bigDecimal);
        }
        return total;
    }


    /**
     * 删除当期计算结果
     * @param model 模型
     */
    @Override
    public void deleteData(EngineModel model) {
        // The model's org id must be a numeric string. The period dates come from the model rather
        // than from form params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // 清理当期计算结果
        clearCurrentPeriod(orgid, skssqq, skssqz, itemTypes, SUMMARY_ENTRY_NAME);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        // Fixed entry type, used both as the adjustment-query filter and as the value passed to
        // the detail page.
        return "profits-ack";
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is offered as a linked cell.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Writes into the map returned by getCustomParams and returns that same map.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean existsRules = isExistsRules(customParams);
        String itemtype = row.getString("itemtype");
        customParams.put("entryname",RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype",getEntrytype(customParams));
        customParams.put("columnType",column);
        // Row 002 becomes "110" when a 110 income rule exists and "002" otherwise. Every other row
        // passes its own item type.
        customParams.put("itemnumber",itemtype.equals("002") ? existsRules ? "110":"002" :itemtype);
        customParams.put("isExists110Rules",existsRules);
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Maps this plugin's simple class name to the six plugins whose summary entities getAmount
        // reads.
        return new HashMap<String, List<String>>(){{
            put(A100000_1_DGFormPlugin.class.getSimpleName(), Lists.newArrayList(ProfitIncomeTZFormPlugin.class.getSimpleName(),
                    A101020_DGFormPlugin.class.getSimpleName(), ProfitCostTZFormPlugin.class.getSimpleName(),
                    A102020_DGFormPlugin.class.getSimpleName(),A103000_DGFormPlugin.class.getSimpleName(),
                    ProfitFeesTZFormPlugin.class.getSimpleName())
            );
        }};
    }

}
