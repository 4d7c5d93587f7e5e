/*
 * Builds and shows a per-rule tax adjustment summary for one organization and period, shared by
 * subclasses that supply their own summary bill, rule-detail bill, item codes and rule type. calc
 * deletes the period's stored rows and loads the shared and organization rules for orglist whose
 * item number is among the item codes. It saves one row per rule with book amount (zzje), tax
 * amount and adjustment (nstzje), then a closing "count" total row. initData reads those saved
 * rows back into the entryentity grid as formatted text, and hyperLinkClick opens a modal detail
 * dialog for a clicked amount. The dataMap field carries each rule's amounts from calcAmount to
 * the total row, so its contents only belong to the calc call that filled them.
 */
package kd.taxc.tccit.formplugin.account;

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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public abstract class InComeZcCommTZFormPlugin extends AbstractEngine implements HyperLinkClickListener {
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ITEM_NAME = "itemname";
    public static final String RULE_ID = "ruleid";
    public static final String ZZJE = "zzje";
    public static final String TAX_AMOUNT = "taxamount";
    public static final String NSTZJE = "nstzje";
    /**
     * Keyed by rule id, "&" and column name (e.g. "1001&zzje"). calc clears it and calcAmount
     * fills it, so getSum can total a column.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Sends clicks on entryentity hyperlink cells to hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }


    /**
     * Expects orgid, skssqq and skssqz as strings in the form's custom params; Long.parseLong
     * throws NumberFormatException if orgid is missing or not numeric.
     */
    public void initData(String summaryEntryName,Set<String> itemTypes){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        // Matches the exact period start and end, not an overlapping period.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));

        String selectFields = ITEM_NO + "," + RULE_ID + "," + ITEM_NAME + "," + ZZJE + "," + TAX_AMOUNT + "," + NSTZJE;
        // Sorted by itemno, so rule rows come in the order calc numbered them and the total row,
        // numbered last, comes last.
        DynamicObjectCollection query = QueryServiceHelper.query(summaryEntryName,
                selectFields,
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // When nothing is stored, returns before clearing the grid, so rows already bound stay as
        // they are.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // Clears the grid and then creates exactly as many blank rows as there are query results,
        // so entryentity.get(rowIndex) below always finds a row.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();

        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {

            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_NAME).setValueFast(data,dynamicObject.getString(ITEM_NAME));
            String ruleid = dynamicObject.getString(RULE_ID);
            dot.getProperty(RULE_ID).setValueFast(data,ruleid);
            // Amount columns receive the formatted strings built by formatData.
            dot.getProperty(ZZJE).setValueFast(data,this.formatData(dynamicObject,ZZJE,ruleid));
            dot.getProperty(TAX_AMOUNT).setValueFast(data,this.formatData(dynamicObject,TAX_AMOUNT,ruleid));
            dot.getProperty(NSTZJE).setValueFast(data,this.formatData(dynamicObject,NSTZJE,ruleid));

            rowIndex++;

        }
        // The values written with setValueFast are shown only after this refresh.
        this.getView().updateView("entryentity");
    }

    /**
     * Rounds the amount half-up to two decimals and passes it to DataFormat.formatMicrometer; a
     * leading "<nolink>" marks a cell that should not act as a link. Rows with a rule (ruleId
     * neither blank nor "0") keep links in every column, and rows without one get the marker
     * except in nstzje. Example: 1234.5 in zzje on a row with ruleid "0" becomes "<nolink>"
     * followed by the formatted 1234.50.
     */
    private String formatData(DynamicObject dynamicObject,String columnType,String ruleId){
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal  amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);

        //有规则的行保留超链接
        if(!"0".equals(ruleId) && !StringUtil.isBlank(ruleId) ){
            return   DataFormat.formatMicrometer(amount.toString());
        }

        //计算结果列不加<nolink>前缀
        if(columnType.equals("nstzje")){
            return   DataFormat.formatMicrometer(amount.toString());
        }

        return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
    }

    /**
     * 按规则计算并保存当期汇总数据，itemTypes 为项目编码集合（含合计行 count）
     * @param customParams
     * @param summaryEntryName
     * @param itemTypes
     * @param ruleDetailEntryName
     * @param typeEnum
     * @return
     */
    public DynamicObjectCollection calc(Map<String, Object> customParams,String summaryEntryName,Set<String> itemTypes,String ruleDetailEntryName,RuleTypeEnum typeEnum) {
        // Cleared first so amounts from an earlier call never reach this call's total row.
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

        // The period's stored rows are deleted before any rule is checked, so if no rule matches,
        // the method returns null with the period left empty.
        clearCurrentPeriod(orgid,skssqq,skssqz,summaryEntryName,itemTypes);

        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        //规则
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), typeEnum);

        // Keeps only rules whose linked item exists and whose item number is one of the item
        // codes.
        sellRuleList = sellRuleList.stream().filter(s-> s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(sellRuleList)) {
            return null;
        }

        // index becomes itemno, numbering rule rows 1..n in rule-list order; appendRow gives the
        // total row n+1.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
            index++;

            dynamicObject.set(ITEM_NO, index);
            // Each rule row gets the first item code other than "count" (with {"60107","count"}
            // that is "60107"); get() throws if the set has no other code.
            dynamicObject.set(ITEM_TYPE, itemTypes.stream().filter(s->!s.equals("count")).findFirst().get() );
            dynamicObject.set(ITEM_NAME, rule.getString("name"));
            dynamicObject.set(RULE_ID, rule.getString("id"));
            // Order matters: the nstzje call reads the zzje and taxamount values that the two
            // calls before it stored in dataMap for the same rule.
            dynamicObject.set(ZZJE, calcAmount(rule.getString("id"),ZZJE,customParams,ruleDetailEntryName));
            dynamicObject.set(TAX_AMOUNT, calcAmount(rule.getString("id"),TAX_AMOUNT,customParams,ruleDetailEntryName));
            dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"),NSTZJE,customParams,ruleDetailEntryName));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);

        }

        // Adds the total row only after the loop has filled dataMap, then saves rule rows and the
        // total in one call.
        appendRow(orgid,skssqq,skssqz,sum,index,summaryEntryName);
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

        return sum;
    }

    /**
     * Deletes each stored row of the bill whose item type is one of the codes, with this org and
     * exactly this start and end date; subclasses also call it from deleteData.
     */
    protected void clearCurrentPeriod(Long orgid,Date skssqq,Date skssqz,String summaryEntryName,Set<String> itemTypes){
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(summaryEntryName, new QFilter[]{itemtypeFilter, orgFilter,dateFilter});
    }

    /**
     * The total row gets no rule id; its itemno is one past the last rule row, so with three rules
     * it is 4.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz,DynamicObjectCollection sum,int index,String summaryEntryName) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
        index++;

        dynamicObject.set(ITEM_NO, index);
        dynamicObject.set(ITEM_TYPE, "count");
        dynamicObject.set(ITEM_NAME, ResManager.loadKDString("合计", "InComeZcCommTZFormPlugin_0", "taxc-tccit"));

        dynamicObject.set(ZZJE, getSum(ZZJE));
        dynamicObject.set(TAX_AMOUNT, getSum(TAX_AMOUNT));
        dynamicObject.set(NSTZJE, getSum(NSTZJE));
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }

    /**
     * Adds every dataMap value whose key ends with the column name. Example: "11&zzje"=100 and
     * "12&zzje"=50 give 150 for zzje, while keys ending in "taxamount" or "nstzje" don't match
     * "zzje".
     */
    private Object getSum(String columnType) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            if (entry.getKey().endsWith(columnType)) {
                sum = sum.add(entry.getValue());
            }
        }
        return sum;
    }



    /**
     * rowType is the rule id. zzje and taxamount come from the rule-detail bill, taxamount through
     * its "ssje" entry type, and nstzje is derived from the two already in dataMap. Any other
     * column is recorded and returned as zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams,String ruleDetailEntryName) {
        if (ZZJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams,columnType,ZZJE,ruleDetailEntryName);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }

        if (TAX_AMOUNT.equals(columnType)) {
            BigDecimal taxAmount = getAmount(rowType, customParams,columnType,"ssje",ruleDetailEntryName);
            dataMap.put(getKey(rowType, columnType), taxAmount);
            return taxAmount;
        }
        if (NSTZJE.equals(columnType)) {
            BigDecimal zzjeAmount = dataMap.get(getKey(rowType, ZZJE));
            BigDecimal taxAmount = dataMap.get(getKey(rowType, TAX_AMOUNT));
            BigDecimal taxIncome = BigDecimal.ZERO;

            // Example: zzje 1000.00 and taxamount 800.00 give 200.00 for tccit_zctz_other_det and
            // -200.00 for any other detail bill.
            if("tccit_zctz_other_det".equals(ruleDetailEntryName)){//账载金额减税收金额，其余为税收金额减账载金额
                taxIncome = zzjeAmount.subtract(taxAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }else {
                taxIncome = taxAmount.subtract(zzjeAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }

            dataMap.put(getKey(rowType, columnType), taxIncome);
            return taxIncome;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype, String ruleDetailEntryName) {
        // The rule id is passed as a Long, and Long.valueOf throws NumberFormatException for a
        // non-numeric id; the two other filter arguments stay null.
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid), ruleDetailEntryName);
    }

    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    /**
     * Reads ruleid through the model of the grid that raised the event; "0" means the row has no
     * rule, so no dialog opens.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = (EntryGrid) this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        if(ruleid.equals("0")){
            return;
        }
        String fieldName = evt.getFieldName();
        // The zzje column maps to entry type "zzje"; any other clicked field, such as taxamount or
        // nstzje, maps to "ssje".
        String entrytype = fieldName.equals("zzje") ? "zzje" : "ssje";
        // The values go into the map taken from the form's show parameter, and that map is then
        // passed to the dialog.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        // itemnumber carries the rule id as well.
        customParams.put("itemnumber",ruleid);
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The detail dialog opens as a modal in ADDNEW status.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }
}
