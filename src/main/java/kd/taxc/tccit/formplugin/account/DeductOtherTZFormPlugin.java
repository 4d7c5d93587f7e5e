/*
 * Computes, stores and shows, for one organization and tax period, a per-rule adjustment table
 * with an added-value amount (zzje), a tax amount (ssje) and their difference (nstzje), plus a
 * total row. calc deletes the period's summary rows, loads rules of type REMAJUST for the org
 * list, keeps those whose item number is in itemTypes, and fills each row from the detail entity
 * through getCellAmount. dataMap is shared state: calcAmount writes each rule's amounts to it, the
 * nstzje step reads them back, and appendRow totals them through getSum. initData then reads the
 * saved rows back into the grid as formatted text, and a click on an amount cell opens a modal
 * detail dialog for that rule.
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
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * Runs both as a form plugin (grid events) and as an Observer, whose calcSummery and deleteData
 * recompute or clear the stored rows without touching the view.
 */
public class DeductOtherTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    //明细
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    //序号
    public static final String ITEM_NO = "itemno";
    //项目类型
    public static final String ITEM_TYPE = "itemtype";
    //名称
    public static final String NAME = "name";
    //规则id
    public static final String RULE_ID = "ruleid";
    //增值金额
    public static final String ZZJE = "zzje";
    //税收金额
    public static final String SSJE = "ssje";
    //纳税调整金额
    public static final String NSTZJE = "nstzje";


    // 本页处理的项目类型（含合计行 count）
    public final Set<String> itemTypes = Sets.newHashSet("30110", "count");

    /**
     * The summary entity holds one saved row per rule and one total row for each org and period;
     * the detail entity name is passed to getCellAmount and to the detail dialog.
     */
    private static final String entity_summary = "tccit_deduct_other_sum";
    private static final String entity_summary_detail = "tccit_deduct_other_det";

    /**
     * Keys have the form "ruleid&column", for example "100&zzje"; calc clears the map at its start
     * so totals only cover the current run.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // 注册超链接的点击事件
        entryGrid.addHyperClickListener(this);
    }

    //初始化值
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation runs before initData, so the grid is filled from the rows that were just
        // saved.
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Expects orgid, skssqq and skssqz as strings in the custom params; Long.parseLong throws
        // NumberFormatException if orgid is missing or not numeric.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        String selectFields = "itemno,ruleid,name,zzje,ssje,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query(entity_summary, selectFields,
                new QFilter[]{itemtypeFilter, orgFilter, dateFilter},
                "itemno");
        // When no rows are stored, the method returns here and the grid keeps whatever rows it
        // already had.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        // Clearing the entry and creating exactly query.size() rows makes grid row i line up with
        // query row i.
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
            // Amounts are stored as formatted text, so the grid columns hold strings, not numbers.
            dot.getProperty(ZZJE).setValueFast(data, formatData(dynamicObject, ZZJE, ruleid));
            dot.getProperty(SSJE).setValueFast(data, formatData(dynamicObject, SSJE, ruleid));
            dot.getProperty(NSTZJE).setValueFast(data, formatData(dynamicObject, NSTZJE, ruleid));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Rounds the amount to two decimals (HALF_UP, so 1234.565 becomes 1234.57) before formatting.
     * Rows with a blank or "0" rule id, such as the total row that appendRow saves without a rule
     * id, get a "<nolink>" prefix on zzje and ssje. nstzje and every rule row come back without
     * the prefix.
     */
    private String formatData(DynamicObject dynamicObject, String columnType, String ruleId) {
        StringBuilder link = new StringBuilder("<nolink>");
        BigDecimal amount = dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
        if ("0".equals(ruleId) || StringUtil.isBlank(ruleId)) {
            if (NSTZJE.equals(columnType)) {
                return DataFormat.formatMicrometer(amount.toString());
            } else {
                //合计行 不显示超链接
                return link.append(DataFormat.formatMicrometer(amount.toString())).toString();
            }
        }
        //规则行 保留超链接
        return DataFormat.formatMicrometer(amount.toString());
    }

    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        //先清除本期数据
        clearCurrentPeriod(orgid, skssqq, skssqz);
        DynamicObjectCollection sum = new DynamicObjectCollection();

        // orglist must be a list of numeric strings, because each entry is parsed with
        // Long::parseLong.
        List<String> orglist = (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        // Rules with no item are dropped before number is read, so the later
        // getDynamicObject("item") call in the loop is not null.
        sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemTypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sellRuleList)) {
            // Returns before anything is saved, but the period's old rows were already deleted
            // above, so the period is left with no rows.
            return null;
        }
        // Rule rows are numbered 1..n in rule order, and the total row gets n + 1.
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity_summary);
            String number = rule.getDynamicObject("item").getString("number");
            //序号
            index++;
            dynamicObject.set(ITEM_NO, index);
            //项目类型
            dynamicObject.set(ITEM_TYPE, number);
            //名称
            dynamicObject.set(NAME, rule.getString("name"));
            //规则id
            dynamicObject.set(RULE_ID, rule.getString("id"));
            //增值金额
            dynamicObject.set(ZZJE, calcAmount(rule.getString("id"), ZZJE, customParams, number));
            //税收金额
            dynamicObject.set(SSJE, calcAmount(rule.getString("id"), SSJE, customParams, number));
            // 一般增值-税收  纳税调整
            dynamicObject.set(NSTZJE, calcAmount(rule.getString("id"), NSTZJE, customParams, number));
            //纳税主体
            dynamicObject.set("orgid", orgid);
            //属期起
            dynamicObject.set("skssqq", skssqq);
            //属期止
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }

        //添加合计行
        appendRow(orgid, skssqq, skssqz, sum, index);
        // Rule rows and the total row are saved together in one call.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }

    /**
     * 清除当期数据
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(entity_summary, new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * Builds the total row from what dataMap holds at this point. It sets no rule id.
     */
    private void appendRow(Long orgid, Date skssqq, Date skssqz, DynamicObjectCollection sum, int index) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity_summary);
        //序号
        dynamicObject.set(ITEM_NO, index + 1);
        //项目类型
        dynamicObject.set(ITEM_TYPE, "count");
        //名称
        dynamicObject.set(NAME, ResManager.loadKDString("合计", "DeductOtherTZFormPlugin_0", "taxc-tccit"));
        //增值金额
        dynamicObject.set(ZZJE, getSum(ZZJE));
        //税收金额
        dynamicObject.set(SSJE, getSum(SSJE));
        // 一般增值-税收  纳税调整
        dynamicObject.set(NSTZJE, getSum(NSTZJE));
        //纳税主体
        dynamicObject.set("orgid", orgid);
        //属期起
        dynamicObject.set("skssqq", skssqq);
        //属期止
        dynamicObject.set("skssqz", skssqz);
        sum.add(dynamicObject);
    }

    /**
     * Adds every dataMap value whose key ends with the column name; for example, "100&zzje"=50 and
     * "200&zzje"=30 give 80 for ZZJE.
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
     * rowType carries the rule id. For zzje and ssje the amount is looked up and cached; for
     * nstzje it is zzje minus ssje, so 50 and 20 give 30; any other column gives zero. The nstzje
     * branch needs both amounts for the same rule id to be stored first.
     */
    private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams, String itemNumber) {
        if (ZZJE.equals(columnType) || SSJE.equals(columnType)) {
            BigDecimal amount = getAmount(rowType, customParams, columnType, columnType, itemNumber);
            dataMap.put(getKey(rowType, columnType), amount);
            return amount;
        } else if (NSTZJE.equals(columnType)) {
            //纳税调整 =一般增值-税收
            BigDecimal zzjeAmount = dataMap.get(getKey(rowType, ZZJE));
            BigDecimal ssje = dataMap.get(getKey(rowType, SSJE));
            BigDecimal nstzje = zzjeAmount.subtract(ssje);
            dataMap.put(getKey(rowType, columnType), nstzje);
            return nstzje;
        }
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * itemNumber is unused here; columnType is passed both as the column and as the entry type. A
     * rule id that is not numeric makes Long.valueOf throw.
     */
    private BigDecimal getAmount(String ruleid, Map<String, Object> customParams, String columnType, String entrytype, String itemNumber) {
        return getCellAmount(customParams, columnType, entrytype, null, null, Long.valueOf(ruleid), entity_summary_detail);
    }

    /**
     * For example, rule "100" and SSJE give "100&ssje".
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }


    /**
     * Takes the rule id from the clicked grid's current row; String.valueOf turns a null value
     * into the text "null". The clicked field name is sent as both columnType and entrytype, and
     * the rule id also fills itemnumber.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 获取事件源
        String key = ((Control) evt.getSource()).getKey();
        // 获取到超链接字段的字段标识
        EntryGrid itemsEntity = this.getControl(key);
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        String fieldName = evt.getFieldName();
        String entrytype = fieldName;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("columnType", evt.getFieldName());
        customParams.put("entrytype", entrytype);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", entity_summary_detail);
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the dialog as a modal form in add-new status, carrying the given parameters.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //操作状态:新增态
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Uses the org and dates of the engine model and the same filters as calc, so only this
        // page's item types for that org and period are deleted.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only zzje and ssje are listed, the same two columns that formatData gives the "<nolink>"
        // prefix on the total row.
        return Sets.newHashSet("zzje", "ssje");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same dialog parameters as hyperLinkClick, but takes the rule id from the given
        // row.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", entity_summary_detail);
        customParams.put("entrytype", column);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
