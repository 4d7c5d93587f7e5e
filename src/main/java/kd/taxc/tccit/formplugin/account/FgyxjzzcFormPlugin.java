/*
 * Builds and shows a summary grid for one org and tax period, backed by stored rows of
 * tccit_dg_b105019_sum. When the form opens, afterCreateNewData may first rerun calc, which
 * deletes the period's rows and, unless the policy flag deduct11 is false, saves one row per
 * matching REMAJUST rule with zzje taken from the engine's cell amount over tccit_dg_b105019_det.
 * initData then reads the rows back in itemno order, fills the entry grid and appends a total row.
 * The engine reaches the same calc through calcSummery and the same deletion through deleteData,
 * while hyperLinkClick and createParams put the clicked rule into the custom params for the detail
 * dialog.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 *汇总表 tccit_dg_b105019_sum 的表单插件
 */
public class FgyxjzzcFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ITEM_NO = "itemno";
    public static final String NAME = "name";
    public static final String ZZJE = "zzje";
    public static final String SSJE = "ssje";
    public static final String NSTZ = "nstz";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    public static final String RULEID = "ruleid";
    
    public static final String TCCIT_B105019_SUM = "tccit_dg_b105019_sum";
    /**
     * calc keeps only rules whose item number is in this set, which holds a single value.
     */
    private Set<String> itemtypes = Sets.newHashSet("3010403");
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 文本超链接添加点击事件
        EntryGrid entryGrid = this.getControl("entryentity");
        // Registering here routes hyperlink clicks on entryentity cells to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
        
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Receives the same params map that calc later reads "policy" and "orglist" from, so it
        // runs before calc.
        OpenDraftService.getPolicyCustomer(customParams);
        // 计算本期表单数据
        if (this.canReCalc(customParams)) {
            this.calc(customParams);
        }
        // initData runs after any recalculation, so the grid reads back the rows calc has just
        // saved.
        this.initData();
    }
    
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid and the period bounds arrive as strings; a missing or non-numeric orgid makes
        // parseLong throw.
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        
        String selectFields = ITEM_NO + "," + NAME + "," + "ruleid" + "," + ZZJE + "," + SSJE + "," + NSTZ;
        DynamicObjectCollection query = QueryServiceHelper.query(TCCIT_B105019_SUM, selectFields,
            new QFilter[] {orgFilter, dateFilter}, "itemno");
        // With no stored rows the method returns before clearing the grid, and no total row is
        // added.
        if (CollectionUtils.isEmpty(query))
            return;
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One row more than the query returns; the spare last row becomes the total. For example,
        // 3 rules give 4 rows: rows 0 to 2 hold data and row 3 holds the total.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // Values are written straight into the row objects, so the grid is refreshed
            // explicitly with updateView once the loop ends.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty("ruleid").setValueFast(data, dynamicObject.getLong("ruleid"));
            dot.getProperty(NAME).setValueFast(data, dynamicObject.getString(NAME));
            // The amounts go into the grid as formatted text rounded to two decimals, not as
            // numbers.
            dot.getProperty(ZZJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(ZZJE)));
            dot.getProperty(SSJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(SSJE)));
            dot.getProperty(NSTZ).setValueFast(data, formatData(dynamicObject.getBigDecimal(NSTZ)));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
        // After the loop rowIndex equals query.size(), which is the index of the spare row.
        appendCountRow(query, model, rowIndex);
    }
    
    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The total continues the numbering: with 3 data rows it gets item number 4. Its ruleid is
        // 0 because it belongs to no rule.
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue("ruleid", 0L, rowIndex);
        model.setValue(NAME, ResManager.loadKDString("合计", "FgyxjzzcFormPlugin_0", "taxc-tccit", new Object[0]),
            rowIndex);
        // Only the zzje total carries the "<nolink>" prefix, and zzje is the only column that
        // linkAmountCellNames reports as linked.
        model.setValue(ZZJE, "<nolink>" + formatData(getSum(query, ZZJE)), rowIndex);
        model.setValue(SSJE, formatData(getSum(query, SSJE)), rowIndex);
        model.setValue(NSTZ, formatData(getSum(query, NSTZ)), rowIndex);
    }
    
    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Adds the column over all rows, starting from zero.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    
    private String formatData(BigDecimal data) {
        // Rounds half up to two places, so 1234.565 becomes "1234.57", and then passes the text to
        // DataFormat.formatMicrometer for display.
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }
    
    /**
     * Returns the saved rows, or null when the policy turns the calculation off; both callers in
     * this class ignore the result.
     */
    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        // 清空本期数据
        clearCurrentPeriod(orgid, skssqq, skssqz);
        // The period's rows are deleted before this check, so a disabled policy leaves the period
        // with no rows. A null policy lets the calculation go ahead.
        Object policy = customParams.get("policy");
        if (policy != null && !((DynamicObject)policy).getBoolean("deduct11")) {
            return null;
        }
        // 重新计算该税款所属期表单数据
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // orglist must be present and hold numeric strings, which are parsed to Long for the rule
        // lookup.
        List<String> orglist = (List<String>)customParams.get("orglist");
        List<DynamicObject> sellRuleList =
            RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()),
                RuleTypeEnum.REMAJUST);
        // Drops rules that have no item, or whose item number is not in itemtypes.
        sellRuleList = sellRuleList.stream()
            .filter(s -> s.getDynamicObject("item") != null && itemtypes.contains(s.getDynamicObject("item").getString("number")))
            .collect(Collectors.toList());
        
        int index = 0;
        for (DynamicObject rule : sellRuleList) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_B105019_SUM);
            // index is raised before use, so item numbers start at 1 and follow the order of the
            // rule list.
            index++;
            dynamicObject.set(ITEM_NO, index);
            dynamicObject.set(NAME, rule.getString(NAME));
            dynamicObject.set(RULEID, rule.getLong("id"));
            BigDecimal zzje = getAmount(customParams, "zzje", rule.getString("id"));
            dynamicObject.set(ZZJE, zzje);
            // ssje is always zero here, so nstz equals zzje for every calculated row.
            dynamicObject.set(SSJE, BigDecimal.valueOf(0.0));
            dynamicObject.set(NSTZ, zzje);
            
            dynamicObject.set(ORGID, orgid);
            dynamicObject.set(SKSSQQ, skssqq);
            dynamicObject.set(SKSSQZ, skssqz);
            sum.add(dynamicObject);
        }
        // All rows are saved in one call; with no matching rules an empty array is saved and the
        // period stays empty.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
        return sum;
    }
    
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        DeleteServiceHelper.delete(TCCIT_B105019_SUM, new QFilter[] {orgFilter, dateFilter});
    }
    
    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String ruleid) {
        // Looks up the zzje cell amount of one rule in tccit_dg_b105019_det. The id string comes
        // from rule.getLong("id") in calc, so parsing it back to Long succeeds.
        return this.getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid),"tccit_dg_b105019_det");
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // ruleid is read from the grid's model without a row index and passed on as a string.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue("ruleid"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entrytype", "zzje");
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        // The dialog receives the rule id under both "ruleid" and "itemnumber", and the clicked
        // field name as "columnType".
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_dg_b105019_det");
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }
    
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opens the dialog modally in add-new status, carrying the params map built above.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }
    
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The engine's recalculation uses the same calc as form opening; the returned collection
        // is discarded.
        this.calc(customParams);
    }
    
    @Override
    public void deleteData(EngineModel model) {
        // Builds the same org and period filter as calc's clearing step, but from the
        // EngineModel's strings instead of the form params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }
    
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Returns only zzje whatever entryName is passed.
        return Sets.newHashSet("zzje");
    }
    
    
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Fills the same keys as hyperLinkClick, but the rule comes from the given row and the
        // column from the caller; the map is returned and no dialog is opened.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", "tccit_dg_b105019_det");
        customParams.put("entrytype", "zzje");
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
    
}
