/*
 * Computes and shows a non-insurance adjustment summary. It keeps each REMAJUST rule whose item
 * number is in itemTypes and derives a book amount, a tax amount and their difference for it. It
 * adds a total row and saves all rows in "tccit_non_insurance_sum" for the org and period. On new
 * data it recalculates when the inherited canReCalc allows, then reads the stored rows back into
 * the grid. A shared dataMap keyed "ruleid&column" lets each difference and the total reuse values
 * from the same pass. Hyperlink clicks and createParams fill the custom params for the detail
 * dialog of one rule and column.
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
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * <p>
 * 非保险企业调整报表页面
 * </p>
 *
  */
public class NonInsuranceTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    /**
     * Form id of the modal detail dialog opened by hyperLinkClick.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * 项目序号
     */
    public static final String ITEM_NO = "itemno";
    /**
     * 项目类型
     */
    public static final String ITEM_TYPE = "itemtype";
    /**
     * 项目名称
     */
    public static final String NAME = "name";
    /**
     * 规则id
     */
    public static final String RULE_ID = "ruleid";
    /**
     * 账载金额
     */
    public static final String ZZJE = "zzje";
    /**
     * 不允许扣除调增金额
     */
    public static final String NON_ALLOW_AMOUNT = "nonallowamount";
    /**
     * 计算基数
     */
    public static final String LIMIT_BASE = "limitbase";
    /**
     * 比例
     */
    public static final String RATE = "rate";
    /**
     * 扣除限额调增金额
     */
    public static final String DEDUCT_AMOUNT = "deductamount";
    /**
     * 税收金额
     */
    public static final String TAX_AMOUNT = "taxincome";
    /**
     * 纳税调整金额=账载金额-税收金额
     */
    public static final String NSTZJE = "nstzje";
    /**
     * "count" is the total row's item type, so the period filters in initData and
     * clearCurrentPeriod cover rule rows and the total alike. dataMap below holds
     * "<ruleid>&<column>" keys; calc clears it and getSum adds entries by key suffix.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("3010602", "3010603", "count");
    /**
     * 缓存数据map（确保行数据和合计一致）
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Hyperlinks in the "entryentity" grid open the detail dialog through hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Recalculating first means the grid is loaded from freshly saved rows; if canReCalc
        // refuses, whatever is already stored is shown.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    /**
     * Loads the saved rows for the org and the exact period start and end, ordered by item number.
     * If none are found, the grid is left as it was.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = ITEM_NO + "," + ITEM_TYPE + "," + RULE_ID + "," + NAME + ","
                + ZZJE + "," + NON_ALLOW_AMOUNT + "," + LIMIT_BASE + "," + RATE + "," + DEDUCT_AMOUNT + "," + TAX_AMOUNT + "," + NSTZJE;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_non_insurance_sum", selectFields,
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        // Existing entries are deleted and one row is created per stored row, so the grid mirrors
        // the query one to one and rowIndex always equals i.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(NAME).setValueFast(data, dynamicObject.getString(NAME));
            String ruleid = dynamicObject.getString(RULE_ID);
            dot.getProperty(RULE_ID).setValueFast(data, ruleid);
            // Each amount column receives the string from formatData rather than the stored
            // decimal.
            dot.getProperty(ZZJE).setValueFast(data, formatData(dynamicObject, ZZJE, ruleid));
            dot.getProperty(TAX_AMOUNT).setValueFast(data, formatData(dynamicObject, TAX_AMOUNT, ruleid));
            dot.getProperty(NSTZJE).setValueFast(data, formatData(dynamicObject, NSTZJE, ruleid));
            rowIndex++;
        }
        getView().updateView("entryentity");
    }

    /**
     * The value is first rounded to two places half-up, so 1234.565 becomes 1234.57 before
     * DataFormat.formatMicrometer. On the total row only the ZZJE and TAX_AMOUNT cells get the
     * literal "<nolink>" prefix. The total's NSTZJE cell and every cell of rule rows are returned
     * without it.
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
        String itemtype = dynamicObject.getString(ITEM_TYPE);
        if ("count".equals(itemtype)) {
            if (NSTZJE.equals(columnType)) {
                return DataFormat.formatMicrometer(amount.toString());
            }
            return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
        }
        return DataFormat.formatMicrometer(amount.toString());
    }

    /**
     * The stored rows for the period are deleted before any rule is read. So when no rule matches,
     * the method returns null with the period's data already gone, and nothing is saved. Rules are
     * numbered 1..n in list order and the total becomes n+1; for example, two rules give item
     * numbers 1, 2 and 3.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        clearCurrentPeriod(orgid, skssqq, skssqz);
        DynamicObjectCollection sum = new DynamicObjectCollection();
        List<String> orglist = (List<String>) customParams.get("orglist");
        // "orglist" must be a list of numeric strings; each one is parsed to Long for the rule
        // lookup.
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        sellRuleList = sellRuleList.stream()
                .filter(s -> s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sellRuleList)) {
            return null;
        }
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_non_insurance_sum");
            String number = rule.getDynamicObject("item").getString("number");
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(ITEM_TYPE, number);
            dynamicObject.set(NAME, rule.getString(NAME));
            dynamicObject.set(RULE_ID, rule.getString("id"));
            // The order of these three calls must stay: NSTZJE reads the ZZJE and TAX_AMOUNT map
            // entries written just before it, and subtracting a missing entry would throw.
            dynamicObject.set(ZZJE, calcAmount(rule.getString("id"), ZZJE, customParams, number));
            dynamicObject.set(TAX_AMOUNT, calcAmount(rule.getString("id"), TAX_AMOUNT, customParams, number));
            dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams, number));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        appendRow(orgid, skssqq, skssqz, sum, index);

        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * Uses the same item-type, org and exact-date filter as initData, so it removes exactly the
     * rows that initData would load.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_non_insurance_sum", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * The total row has item type "count" and a localized name but no rule id. Its sums come from
     * dataMap, so they match the rule rows computed in the same calc pass.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index) {
        DynamicObject dynamicObject;
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_non_insurance_sum");
        index++;
        dynamicObject.set(ITEM_NO, index);
        dynamicObject.set(ITEM_TYPE, "count");
        dynamicObject.set(NAME, ResManager.loadKDString("合计", "NonInsuranceTZFormPlugin_0", "taxc-tccit"));
        dynamicObject.set(ZZJE, getSum(ZZJE));
        dynamicObject.set(TAX_AMOUNT, getSum(TAX_AMOUNT));
        dynamicObject.set(NSTZJE, getSum(NSTZJE));
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }

    /**
     * Adds every entry whose key ends with the column name. For example, "101&zzje"=100 and
     * "102&zzje"=50 give 150. None of the three column names is a suffix of another, so the
     * columns never mix.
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
     * Despite its name, rowType holds the rule id. ZZJE is read with entry type "zzjeqs" and
     * TAX_AMOUNT with "ssjeqs". NSTZJE is ZZJE minus TAX_AMOUNT, for example 1000 − 800 = 200. Any
     * other column stores and returns zero.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String itemNumber) {
        if (ZZJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, "zzjeqs");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if (TAX_AMOUNT.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, "ssjeqs");
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        }
        if (NSTZJE.equals(columnType)) {
            BigDecimal zzjeAmount = dataMap.get(getKey(rowType, ZZJE));
            BigDecimal taxIncome = dataMap.get(getKey(rowType, TAX_AMOUNT));
            BigDecimal nstzje = zzjeAmount.subtract(taxIncome);
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams,
                                 String columnType, String entrytype) {
        // Delegates to the inherited getCellAmount against the "tccit_non_insurance_det" detail
        // entity; ruleid must parse as a Long.
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid),
                        "tccit_non_insurance_det");
    }

    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The rule id is read from the grid's model without a row index and is also passed as
        // "itemnumber".
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        String fieldName = evt.getFieldName();
        String entrytype = getEntryType(fieldName);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The entries are written into the map returned by getCustomParams, and that same map is
        // handed to the dialog.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put(RULE_ID, ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_non_insurance_det");
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Uses the same entry-type codes as calcAmount; any column other than ZZJE or TAX_AMOUNT
     * yields an empty string.
     */
    private String getEntryType(String fieldName) {
        String entrytype = "";
        if (ZZJE.equals(fieldName)) {
            entrytype = "zzjeqs";
        } else if (TAX_AMOUNT.equals(fieldName)) {
            entrytype = "ssjeqs";
        }
        return entrytype;
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The detail dialog opens modally in ADDNEW status.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves the period for the engine caller without refreshing this form's
        // grid.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Clears the same period rows as calc does, taking org and dates from the engine model
        // instead of custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the book and tax amount columns are linkable, whatever entryName is passed.
        return Sets.newHashSet(ZZJE, TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys as hyperLinkClick, but reads ruleid from the given row and derives
        // entrytype from the given column.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_non_insurance_det");
        customParams.put("entrytype", getEntryType(column));
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
