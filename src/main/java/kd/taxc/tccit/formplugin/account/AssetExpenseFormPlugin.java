/*
 * Computes, stores and displays per-rule summary rows for one organisation and tax period, plus a
 * closing total row. Each row holds a zzje amount, a tax amount and the difference between them.
 * When the form opens, calc may first delete the period's stored rows and rebuild them from the
 * applicable rules through getCellAmount; initData then reads the stored rows back into the
 * "entryentity" grid. dataMap is shared state: calc and initData fill it keyed by rule id and
 * column, and appendRow sums it for the total row. A click on a zzje or taxamount cell, or the
 * engine calling createParams, passes the row's rule id and amount kind to the
 * tccit_detail_tz_dialog form; the engine can also rerun calc through calcSummery or clear the
 * period through deleteData.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 资产支出表单插件
 */
public class AssetExpenseFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    //弹出页面formid
    public static final String TCCIT_DETAIL_TZ_DIALOG="tccit_detail_tz_dialog";

    //汇总数据分录
    public static final String SUMMARY_ENTRY_NAME ="tccit_zctz_expense_sum";
    //规则明细数据分录
    public static final String RULE_DETAIL_ENTRY_NAME ="tccit_zctz_expense_det";
    public static final String ITEM_NO ="itemno";
    public static final String ITEM_TYPE ="itemtype";
    public static final String ITEM_NAME ="itemname";
    public static final String NAME ="name";
    //税收规则ID
    public static final String RULE_ID ="ruleid";
    public static final String ZZJE ="zzje";
    //税收金额
    public static final String TAX_AMOUNT ="taxamount";
    //纳税调整金额
    public static final String NSTZJE ="nstzje";

    /**
     * Per-calculation cache of cell amounts keyed "ruleId&column". It is cleared at the start of
     * every calc run. The total row sums it by column suffix, so it holds only the values from the
     * latest run or from the rows loaded by initData.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();
    /**
     * Item numbers mapped to the rule detail entry, computed once per plugin instance. The same
     * set restricts the rules calc uses and the rows that clearCurrentPeriod deletes and initData
     * reads back.
     */
    private Set<String> itemTypes= YearAccEngine.getEntityItemMapping()
            .get(RULE_DETAIL_ENTRY_NAME).stream().collect(Collectors.toSet());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the hyperlink handler of the grid, so cell clicks reach
        // hyperLinkClick.
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)){
            calc(customParams,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME,RuleTypeEnum.ASSETS);
        }
        // initData still runs after a skipped recalculation. It fills dataMap from the stored rows,
        // so the total row is built from the amounts shown.
        initData(SUMMARY_ENTRY_NAME,itemTypes);

    }
    /**
     * 初始化表单数据
     * @param summaryEntryName
     * @param itemTypes
     */
    public void initData(String summaryEntryName,Set<String> itemTypes) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // These three filters match clearCurrentPeriod, so initData reads back the same org,
        // period and item-type rows that calc deleted and saved.
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE,QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid",QCP.equals,orgid);
        QFilter dateFilter  = new QFilter("skssqq",QCP.equals,skssqq).and(new QFilter("skssqz",QCP.equals,skssqz));
        String selectFields = ITEM_NO+","+RULE_ID+","+ITEM_NAME+","+NAME+","+ZZJE+","+TAX_AMOUNT+","+NSTZJE;
        // Ordered by itemno, which calc numbers from 1 in rule order, so the grid keeps the order
        // of calculation.
        DynamicObjectCollection list = QueryServiceHelper.query(summaryEntryName, selectFields,
                new QFilter[]{itemtypeFilter,orgFilter,dateFilter}, ITEM_NO);
        // With no stored rows the method returns before the grid is cleared, so no total row is
        // added and whatever rows were there stay.
        if(CollectionUtils.isEmpty(list)){
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One extra row is created for the total; with 3 stored rows, rows 0 to 2 hold rules and
        // row 3 holds the total.
        model.batchCreateNewEntryRow("entryentity", list.size() + 1);
        int printRowNo=0;
        for (int i = 0; i < list.size(); i++) {
            DynamicObject dynamicObject = list.get(i);
            model.setValue(ITEM_NO, dynamicObject.getString(ITEM_NO), printRowNo);
            model.setValue(ITEM_NAME, dynamicObject.getString(ITEM_NAME), printRowNo);
            model.setValue(NAME, dynamicObject.getString(NAME), printRowNo);
            Long ruleId = dynamicObject.getLong(RULE_ID);
            model.setValue(RULE_ID, ruleId, printRowNo);
            // The raw stored amounts go into dataMap, not the formatted text, so the total is
            // summed at full precision and rounded once in formatData.
            dataMap.put(getKey(String.valueOf(ruleId), ZZJE), dynamicObject.getBigDecimal(ZZJE));
            dataMap.put(getKey(String.valueOf(ruleId), TAX_AMOUNT), dynamicObject.getBigDecimal(TAX_AMOUNT));
            dataMap.put(getKey(String.valueOf(ruleId), NSTZJE), dynamicObject.getBigDecimal(NSTZJE));
            model.setValue(ZZJE, formatData(dynamicObject.getBigDecimal(ZZJE), ZZJE, ruleId), printRowNo);
            model.setValue(TAX_AMOUNT, formatData(dynamicObject.getBigDecimal(TAX_AMOUNT), TAX_AMOUNT, ruleId), printRowNo);
            model.setValue(NSTZJE, formatData(dynamicObject.getBigDecimal(NSTZJE), NSTZJE, ruleId), printRowNo);
            printRowNo++;
        }
        // printRowNo now equals list.size(), the index of the spare row created above.
        appendRow(orgid,skssqq,skssqz,model,printRowNo,summaryEntryName);
    }
    /**
     * 格式化表单数据
     *
     * @param data
     * @param columnType
     * @return
     */
    private String formatData(BigDecimal data, String columnType, Long ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        // Rounds half-up to two places before formatting, e.g. 1234.565 becomes 1234.57. Only
        // calls with ruleId 0, which appendRow makes for the total row, prefix "<nolink>", and
        // then only for columns other than nstzje.
        String amount = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if (0L == ruleId) {
            if (columnType.equals(NSTZJE)) {
                return DataFormat.formatMicrometer(amount);
            } else {
                return link.append(DataFormat.formatMicrometer(amount)).toString();
            }
        } else {
            return DataFormat.formatMicrometer(amount);
        }
    }

    /**
     * 计算方法
     * @param customParams
     * @param summaryEntryName
     * @param itemTypes
     * @param ruleDetailEntryName
     * @param typeEnum
     * @return
     */
    public DynamicObjectCollection calc(Map<String, Object> customParams,String summaryEntryName,Set<String> itemTypes,String ruleDetailEntryName,
                                        RuleTypeEnum typeEnum) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The delete runs before the policy check, so when the policy disables assetexpense the
        // period is left with no rows and null is returned. initData then finds nothing and
        // returns early.
        clearCurrentPeriod(orgid, skssqq, skssqz,summaryEntryName,itemTypes);
        Object policy = customParams.get("policy");
        // A missing policy parameter does not stop the calculation; only a policy whose
        // assetexpense flag is false does.
        if (policy!=null&&!((DynamicObject)policy).getBoolean("assetexpense")) {
            return null;
        }
        DynamicObjectCollection sum=new DynamicObjectCollection();//列表数据
        List<String> orglist = (List<String>) customParams.get("orglist");
        // orglist arrives as strings and is parsed to Long; a non-numeric entry throws
        // NumberFormatException before any rule is read.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(
                orglist.stream().map(Long::parseLong).collect(Collectors.toList()), typeEnum);
        // Drops rules with no item and rules whose item number is outside itemTypes, so only this
        // entry's items are summarised.
        sellRuleList=sellRuleList.stream().filter(s->s.getDynamicObject("item")!=null&& itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        int index=0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
            String itemNumber = rule.getDynamicObject("item").getString("number");
            String itemName = rule.getDynamicObject("item").getString("name");
            // itemno starts at 1 and follows the filtered rule order; initData sorts on it.
            index++;
            dynamicObject.set(ITEM_NO,index);
            dynamicObject.set(ITEM_TYPE, itemNumber);
            dynamicObject.set(ITEM_NAME, itemName);
            dynamicObject.set(NAME, rule.getString("name"));
            dynamicObject.set(RULE_ID, rule.getString("id"));
            // The three calls must stay in this order: the NSTZJE branch of calcAmount reads the
            // zzje and taxamount values that the first two calls cache in dataMap.
            dynamicObject.set(ZZJE, calcAmount(rule.getString("id"), ZZJE, customParams,ruleDetailEntryName,itemNumber));
            dynamicObject.set(TAX_AMOUNT, calcAmount(rule.getString("id"), TAX_AMOUNT, customParams,ruleDetailEntryName,itemNumber));
            dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams,ruleDetailEntryName,itemNumber));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // All rows are saved in one call after the loop, so the period's rows are written together
        // at the end of the run.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * 清除当前期间的汇总数据
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param summaryEntryName
     * @param itemTypes
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz,String summaryEntryName,Set<String> itemTypes) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE,QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid",QCP.equals,orgid);
        QFilter dateFilter  = new QFilter("skssqq",QCP.equals,skssqq).and(new QFilter("skssqz",QCP.equals,skssqz));
        DeleteServiceHelper.delete(summaryEntryName, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * 添加合计行数据
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @param model
     * @param printRowNo
     * @param summaryEntryName
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, IDataModel model, int printRowNo, String summaryEntryName) {

        // The total row is numbered one past its index, e.g. index 3 gets itemno 4, continuing the
        // 1-based numbering of the rule rows.
        model.setValue(ITEM_NO, printRowNo + 1, printRowNo);
        model.setValue(ITEM_NAME, "*", printRowNo);
        model.setValue(NAME, ResManager.loadKDString("合计", "AssetExpenseFormPlugin_0", "taxc-tccit"), printRowNo);
        // Passing ruleId 0L makes formatData add the "<nolink>" prefix to the zzje and taxamount
        // totals; nstzje is passed as its own column type and gets no prefix.
        model.setValue(ZZJE, formatData(getSum(ZZJE), "", 0L), printRowNo);
        model.setValue(TAX_AMOUNT, formatData(getSum(TAX_AMOUNT), "", 0L), printRowNo);
        model.setValue(NSTZJE, formatData(getSum(NSTZJE), NSTZJE, 0L), printRowNo);
    }

    /**
     * 获取列和数据
     * @param columnType
     * @return
     */
    private BigDecimal getSum(String columnType) {
        // Sums every dataMap value whose key ends with the column name. This works because none of
        // zzje, taxamount or nstzje ends with another's name; a new column breaking that would mix
        // totals.
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            if (entry.getKey().endsWith(columnType)) {
                sum = sum.add(entry.getValue());
            }
        }
        return sum;
    }

    /**
     * 计算源表数据方法
     * @param rowType
     * @param columnType
     * @param customParams
     * @param ruleDetailEntryName
     * @return
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams,String ruleDetailEntryName,String itemNumber) {
        // rowType is the rule id. zzje and taxamount are read through getAmount with the entry
        // types "zzje" and "ssje"; nstzje is derived from those two cached values. Every branch
        // stores its result in dataMap.
        if (ZZJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType,"zzje", ruleDetailEntryName);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if (TAX_AMOUNT.equals(columnType)) {
            BigDecimal ssje = getAmount(rowType, customParams, columnType,"ssje", ruleDetailEntryName);
            dataMap.put(getKey(rowType, columnType), ssje);
            return ssje;
        } else if (NSTZJE.equals(columnType)) {
            BigDecimal zzje = dataMap.get(getKey(rowType, ZZJE));
            BigDecimal ssje = dataMap.get(getKey(rowType, TAX_AMOUNT));
            BigDecimal nstzje=BigDecimal.ZERO;
            // For item 7010503 the difference is taxamount minus zzje; for every other item it is
            // zzje minus taxamount. Example: zzje 100.00 and taxamount 80.00 give -20.00 for that
            // item and 20.00 otherwise.
            if("7010503".equals(itemNumber)) {
                nstzje = ssje.subtract(zzje).setScale(2, BigDecimal.ROUND_HALF_UP);
            }else{
                nstzje = zzje.subtract(ssje).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        // A column name outside the three known ones yields zero and is cached as zero.
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * 获取单元格数据
     * @param ruleid
     * @param customParams
     * @param columnType
     * @param entrytype
     * @param ruleDetailEntryName
     * @return
     */
    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype,String ruleDetailEntryName) {

        // Converts the rule id string to Long and delegates to getCellAmount; a non-numeric id
        // throws NumberFormatException here.
        return getCellAmount(customParams, columnType, entrytype, null,null, Long.valueOf(ruleid),ruleDetailEntryName);
    }

    private String getKey(String rowType, String columnType) {
        // Builds keys such as "123&zzje"; getSum depends on the column name being the key's
        // suffix.
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = getControl(key);
        // Reads the rule id of the grid's current row; a rule id of "0" ends the handler without
        // opening a form.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
        if (ruleid.equals("0")) {
            return;
        }
        String fieldName = evt.getFieldName();
        // Any clicked field other than zzje is treated as the tax amount and mapped to "ssje".
        String entrytype = fieldName.equals(ZZJE) ? "zzje" : "ssje";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        // itemnumber receives the rule id as well, so the detail form gets the same value under
        // both keys.
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }
    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens the given form as a modal dialog in add-new status, carrying the parameter map
        // built by the caller.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Engine callback that reruns the same calculation as the form open path, with this
        // plugin's entry names, item types and rule type.
        calc(customParams,SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME,RuleTypeEnum.ASSETS);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the stored summary rows for the engine's org and period without recalculating
        // them.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz,SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Returns the two linkable amount columns whatever entryName is passed; nstzje is never a
        // link.
        return Sets.newHashSet(ZZJE,TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Builds the same detail parameters as hyperLinkClick, but from the given row and column
        // rather than the grid's current row.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULE_ID);
        String entrytype = column.equals(ZZJE) ? "zzje" : "ssje";
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
