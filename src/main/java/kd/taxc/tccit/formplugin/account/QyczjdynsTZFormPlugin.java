/*
 * Computes, stores and shows one summary row per matching TSSX rule for an organisation and tax
 * period, plus a closing total row. calc deletes the period's stored rows and picks rules whose
 * item number maps to the detail entity. It fills each row's amounts through calcAmount and saves
 * everything to the summary entity. initData then reads those stored rows back into the grid.
 * calcAmount and getSum share dataMap, so amounts must be calculated before the total row is
 * built. Clicking an amount cell opens a modal detail dialog with the row's rule id and column.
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * @Description 企业重组纳税调整
 */
public class QyczjdynsTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    /**
     * Form id of the modal dialog that hyperLinkClick opens for an amount cell.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String RULE_ID = "ruleid";
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_NAME = "itemname";
    public static final String TSCZLX = "tsczlx";
    public static final String TSCZLXNUMBER = "tsczlxnumber";
    /**
     * YBSWCLZZJE, YBSWCLSSJE, TSSWCLZZJE and TSSWCLSSJE are fetched per rule; YBSWCLNSTZJE,
     * TSSWCLNSTZJE and NSTZHJJE are derived from them in calcAmount.
     */
    public static final String YBSWCLZZJE = "ybswclzzje";
    public static final String YBSWCLSSJE = "ybswclssje";
    public static final String YBSWCLNSTZJE = "ybswclnstzje";
    public static final String TSSWCLZZJE = "tsswclzzje";
    public static final String TSSWCLSSJE = "tsswclssje";
    public static final String TSSWCLNSTZJE = "tsswclnstzje";
    public static final String NSTZHJJE = "nstzhjje";
    
    /**
     * The summary entity holds the computed rows per org and period; the detail entity name
     * selects both the allowed item numbers and the source of cell amounts.
     */
    private static final String TCCIT_QYCZJDYNS_SUMMARY = "tccit_qyczjdyns_summary";
    private static final String TCCIT_QYCZJDYNS_TZ_DETAIL = "tccit_qyczjdyns_tz_detail";

    /**
     * Keys are "ruleId&column", for example "101&ybswclzzje". calc clears the map, calcAmount
     * fills it and getSum reads it, so the total row reflects only the rules of the latest calc.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();


    @Override
    public void registerListener(EventObject e) {
        // Routes hyperlink clicks on the entryentity grid to hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    /**
     * Loads the stored summary rows for the org and period in the form's custom parameters,
     * ordered by id, and writes them as formatted strings into the grid.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Long.parseLong throws if "orgid" is missing or not numeric.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        DynamicObjectCollection query = QueryServiceHelper.query(
                TCCIT_QYCZJDYNS_SUMMARY,
                "id,itemno,itemname,ybswclzzje,tsczlx,ybswclssje,ybswclnstzje,tsswclzzje,tsswclssje,tsswclnstzje,nstzhjje,orgid,skssqq,skssqz,ruleid,tsczlxnumber",
                new QFilter[]{orgFilter, dateFilter}, "id");
        // With no stored rows the method returns early, so any rows already in the grid are kept.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        IDataModel model = this.getModel();
        // The grid is emptied and refilled with exactly query.size() rows, so rowIndex lines up
        // with the query order.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (DynamicObject dynamicObject : query) {
            DynamicObject data = entryentity.get(rowIndex);
            // setValueFast writes values without firing change events; the single updateView at
            // the end refreshes the grid.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_NAME).setValueFast(data, dynamicObject.getString(ITEM_NAME));
            String ruleid = dynamicObject.getString("ruleid");
            dot.getProperty("ruleid").setValueFast(data, ruleid);
            dot.getProperty(TSCZLX).setValueFast(data, dynamicObject.getString(TSCZLX));
            dot.getProperty(TSCZLXNUMBER).setValueFast(data, dynamicObject.getString(TSCZLXNUMBER));
            // The fetched columns get the rule-aware format, which can suppress the link; the
            // derived columns always use the plain format.
            dot.getProperty(YBSWCLZZJE).setValueFast(data, formatData(dynamicObject, YBSWCLZZJE, ruleid));
            dot.getProperty(YBSWCLSSJE).setValueFast(data, formatData(dynamicObject, YBSWCLSSJE, ruleid));
            dot.getProperty(YBSWCLNSTZJE).setValueFast(data, formatData(dynamicObject, YBSWCLNSTZJE));
            dot.getProperty(TSSWCLZZJE).setValueFast(data, formatData(dynamicObject, TSSWCLZZJE, ruleid));
            dot.getProperty(TSSWCLSSJE).setValueFast(data, formatData(dynamicObject, TSSWCLSSJE, ruleid));
            dot.getProperty(TSSWCLNSTZJE).setValueFast(data, formatData(dynamicObject, TSSWCLNSTZJE));
            dot.getProperty(NSTZHJJE).setValueFast(data, formatData(dynamicObject, NSTZHJJE));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }
    
    /**
     * Rounds the column to two decimals half up (1234.565 becomes 1234.57) and passes it through
     * DataFormat.formatMicrometer. When the rule id is "0" or blank, the text is prefixed with
     * "<nolink>" so the cell shows no link. A null amount throws on setScale.
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
        if ("0".equals(ruleId) || StringUtil.isBlank(ruleId)) {
            return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
        }
        return DataFormat.formatMicrometer(amount.toString());
    }
    
    /**
     * Same rounding and formatting, never with the "<nolink>" prefix.
     */
    private String formatData(DynamicObject dynamicObject, String columnType) {
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
        return DataFormat.formatMicrometer(amount.toString());
    }

    /**
     * The order of steps is fixed: reset dataMap, delete the period's stored rows, gather rules,
     * build one row per rule, append the total row, then save. When no rule matches it returns
     * null after the deletion, leaving the period with no stored rows.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        clearCurrentPeriod(orgid, skssqq, skssqz);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> itemNumbers = YearAccEngine.getEntityItemMapping().get(TCCIT_QYCZJDYNS_TZ_DETAIL);
        @SuppressWarnings("unchecked")
        List<String> orglist = (List<String>) customParams.get("orglist");
        // Organisation ids arrive as strings and are parsed to Long before shared and org rules of
        // type TSSX are fetched.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.TSSX);
        // Keeps only rules that have an item whose number is one of the detail entity's mapped
        // item numbers.
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemNumbers.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sellRuleList)) {
            return null;
        }
        // Rows are numbered from 1 in rule order. With three rules the rows get 1, 2 and 3, and
        // appendRow gives the total row 4.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_QYCZJDYNS_SUMMARY);
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(ITEM_NAME, rule.getString("name"));
            String ruleId = rule.getString("id");
            dynamicObject.set(RULE_ID, ruleId);
            if (rule.get("item") != null) {
                DynamicObject item = rule.getDynamicObject("item");
                String itemName = item.getString("name");
                String itemNumber = item.getString("number");
                dynamicObject.set(TSCZLX, itemName);
                dynamicObject.set(TSCZLXNUMBER, itemNumber);
                // The call order matters. The derived columns read dataMap entries written by the
                // earlier calls, and a missing entry would throw a NullPointerException in
                // calcAmount.
                dynamicObject.set(YBSWCLZZJE, calcAmount(ruleId, YBSWCLZZJE, customParams, itemNumber));
                dynamicObject.set(YBSWCLSSJE, calcAmount(ruleId, YBSWCLSSJE, customParams, itemNumber));
                dynamicObject.set(YBSWCLNSTZJE, calcAmount(ruleId, YBSWCLNSTZJE, customParams, itemNumber));
                dynamicObject.set(TSSWCLZZJE, calcAmount(ruleId, TSSWCLZZJE, customParams, itemNumber));
                dynamicObject.set(TSSWCLSSJE, calcAmount(ruleId, TSSWCLSSJE, customParams, itemNumber));
                dynamicObject.set(TSSWCLNSTZJE, calcAmount(ruleId, TSSWCLNSTZJE, customParams, itemNumber));
                dynamicObject.set(NSTZHJJE, calcAmount(ruleId, NSTZHJJE, customParams, itemNumber));

                dynamicObject.set("orgid", orgid);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
                sum.add(dynamicObject);
            }

        }
        appendRow(orgid, skssqq, skssqz, sum, index);
        // Saves the per-rule rows and the total row together.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * Removes every summary row stored for exactly this org, start date and end date.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(TCCIT_QYCZJDYNS_SUMMARY, new QFilter[]{orgFilter, dateFilter});
    }

    /**
     * Builds the total row from a localised label, "*" as the type and the column sums in dataMap.
     * It sets no rule id.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_QYCZJDYNS_SUMMARY);
        index++;
        dynamicObject.set(ITEM_NO, index);
        dynamicObject.set(ITEM_NAME, ResManager.loadKDString("合计", "QyczjdynsTZFormPlugin_0", "taxc-tccit", new Object[0]));
        dynamicObject.set(TSCZLX, "*");

        dynamicObject.set(YBSWCLZZJE, getSum(YBSWCLZZJE));
        dynamicObject.set(YBSWCLSSJE, getSum(YBSWCLSSJE));
        dynamicObject.set(YBSWCLNSTZJE, getSum(YBSWCLNSTZJE));
        dynamicObject.set(TSSWCLZZJE, getSum(TSSWCLZZJE));
        dynamicObject.set(TSSWCLSSJE, getSum(TSSWCLSSJE));
        dynamicObject.set(TSSWCLNSTZJE, getSum(TSSWCLNSTZJE));
        dynamicObject.set(NSTZHJJE, getSum(NSTZHJJE));

        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }

    /**
     * Adds every dataMap value whose key ends with the column name. No column name is a suffix of
     * another, so only that column is summed. For example, "101&ybswclzzje" = 10 and
     * "102&ybswclzzje" = 5 give 15.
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
     * Recalculates and saves only when the inherited canReCalc allows it, then always loads the
     * stored rows into the grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (this.canReCalc(customParams)) {
            this.calc(customParams);
        }
        this.initData();
    }

    /**
     * Fetched columns are read through getAmount and recorded. The two NSTZJE columns are SSJE
     * minus ZZJE, and NSTZHJJE adds both NSTZJE results. For example, YB 100 and 120 give 20, TS
     * 50 and 80 give 30, and the total is 50. Any other column records and returns zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String itemNumber) {
        if (YBSWCLZZJE.equals(columnType) || YBSWCLSSJE.equals(columnType)
                || TSSWCLZZJE.equals(columnType) || TSSWCLSSJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, itemNumber);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if (YBSWCLNSTZJE.equals(columnType)) {
            BigDecimal zzje = dataMap.get(getKey(rowType, YBSWCLZZJE));
            BigDecimal ssje = dataMap.get(getKey(rowType, YBSWCLSSJE));
            BigDecimal nstzje = ssje.subtract(zzje);
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        if (TSSWCLNSTZJE.equals(columnType)) {
            BigDecimal zzje = dataMap.get(getKey(rowType, TSSWCLZZJE));
            BigDecimal ssje = dataMap.get(getKey(rowType, TSSWCLSSJE));
            BigDecimal nstzje = ssje.subtract(zzje);
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        if (NSTZHJJE.equals(columnType)) {
            BigDecimal ybswcl = dataMap.get(getKey(rowType, YBSWCLNSTZJE));
            BigDecimal tsswcl = dataMap.get(getKey(rowType, TSSWCLNSTZJE));
            BigDecimal nstzhjje = tsswcl.add(ybswcl);
            dataMap.put(getKey(rowType, columnType), nstzhjje);
            return nstzhjje;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String entrytype, String itemNumber) {
        // Delegates to the inherited getCellAmount with the column, the rule id as a Long and the
        // detail entity name; Long.valueOf throws for a non-numeric rule id.
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), TCCIT_QYCZJDYNS_TZ_DETAIL);
    }

    private String getKey(String rowType, String columnType) {
        // Builds the dataMap key that getSum matches by suffix.
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // Rows whose rule id is "0" open nothing.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULE_ID));
        if (ruleid.equals("0")) {
            return;
        }
        String fieldName = evt.getFieldName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The clicked field name is passed as both columnType and entrytype, and the rule id is
        // also passed as itemnumber.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", fieldName);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", TCCIT_QYCZJDYNS_TZ_DETAIL);
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        // Opens the given form as a modal dialog in add-new status with the supplied parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        this.calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Six amount columns are offered as linked cells; NSTZHJJE is not among them.
        return Sets.newHashSet(YBSWCLZZJE, YBSWCLSSJE, YBSWCLNSTZJE, TSSWCLZZJE, TSSWCLSSJE, TSSWCLNSTZJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", TCCIT_QYCZJDYNS_TZ_DETAIL);
        customParams.put("entrytype", column);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
