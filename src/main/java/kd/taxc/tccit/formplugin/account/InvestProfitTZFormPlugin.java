/*
 * Builds a per-period summary of investment-income items for one organization and shows it in the
 * entryentity grid. For each item type in itemTypes, calc computes a book amount and a tax amount
 * from tccit_invest_profit_det through the inherited getCellAmount, derives the adjustment as
 * their difference, and saves the rows to tccit_invest_profit_sum after deleting that org and
 * period's old rows. On opening, the form recalculates when canReCalc allows, then initData reads
 * the stored rows back and appends a totals row. Clicking a book or tax amount opens a modal
 * detail dialog, and the Observer methods let outside callers recalculate, delete or build link
 * parameters.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.taxc.tccit.common.utils.DataFormat;

public class InvestProfitTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";  //详情汇总模板

    /**
     * Each code becomes one summary row, numbered in this order, and the same list scopes every
     * query and delete below.
     */
    public static final List<String> itemTypes = Lists.newArrayList("6010401","6010402","6010403","6010404","6010405","6010406","6010407","6010408","6010409");
    public static final String ITEM_NO = "itemno";  //款项编号
    public static final String ITEM_TYPE = "itemtype";  //款项类型
    public static final String ZZJE = "zzje";  //账载金额
    public static final String TAXINCOME = "taxincome";  //税收金额
    public static final String NSTZJE = "nstzje";  //纳税调整金额

    /**
     * Per-calculation cache keyed by getKey; calc clears it so the adjustment column only sees
     * this run's book and tax values.
     */
    private Map<String, BigDecimal> dataMap = new HashMap<>();

    //注册链接事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes hyperlink clicks on the grid cells to hyperLinkClick.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {//需要重新计算时先计算汇总数据
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so previously saved rows still show.
        initData();
    }

    private void initData() {
        dataMap.clear();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // customParams must carry orgid, skssqq and skssqz as strings; parseLong throws if orgid
        // is missing or not numeric.
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid",QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq",QCP.equals, skssqq).and(new QFilter("skssqz",QCP.equals, skssqz));
        String selectFields = ITEM_NO + "," + ITEM_TYPE + "," + ZZJE + "," + TAXINCOME + "," + NSTZJE;
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_invest_profit_sum", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, ITEM_NO);
        // With no stored rows the grid is left untouched rather than cleared.
        if(CollectionUtils.isEmpty(query)){
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One extra row holds the totals; nine queried rows give ten grid rows, with the totals at
        // index 9.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(i);
            DynamicObject data = entryentity.get(rowIndex);
            // Amounts are written as formatted strings, not numbers, and setValueFast needs the
            // updateView call below before the grid shows them.
            dot.getProperty(ITEM_NO).setValueFast(data, dynamicObject.getString(ITEM_NO));
            dot.getProperty(ITEM_TYPE).setValueFast(data, dynamicObject.getString(ITEM_TYPE));
            dot.getProperty(ZZJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(ZZJE)));
            dot.getProperty(TAXINCOME).setValueFast(data, formatData(dynamicObject.getBigDecimal(TAXINCOME)));
            dot.getProperty(NSTZJE).setValueFast(data, formatData(dynamicObject.getBigDecimal(NSTZJE)));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
        // rowIndex now equals query.size(), the spare row created above.
        appendCountRow(query, model, rowIndex);
    }

    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // The totals row is numbered one past the last item, e.g. 10 for nine items, and marked by
        // the item type "count".
        model.setValue(ITEM_NO,  query.size() + 1, rowIndex);
        model.setValue(ITEM_TYPE,  "count",  rowIndex);
        model.setValue(ZZJE,  getSum(query, ZZJE),  rowIndex);
        model.setValue(TAXINCOME,  getSum(query, TAXINCOME),  rowIndex);
        model.setValue(NSTZJE,  getSum(query, NSTZJE),  rowIndex);
    }


    private String formatData(BigDecimal amount) {
        // Rounds half-up to two places, e.g. 1234.565 becomes "1234.57", before
        // DataFormat.formatMicrometer; a null amount throws here.
        String text = amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }


    private void calc(Map<String, Object> customParams) {
        dataMap.clear();
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid",QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq",QCP.equals, skssqq).and(new QFilter("skssqz",QCP.equals, skssqz));
        // The delete happens before the policy check, so when income3 is unticked the period is
        // left with no rows and initData shows nothing new.
        DeleteServiceHelper.delete("tccit_invest_profit_sum", new QFilter[]{itemtypeFilter,orgFilter, dateFilter});
        //政策未勾选income3时不统计
        Object policy = customParams.get("policy");
        // Without a policy parameter the calculation always goes ahead.
        if(policy!=null){
            DynamicObject policyCustomer = (DynamicObject)policy;
            if(!policyCustomer.getBoolean("income3")){
                return;
            }
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        // itemNo runs 1 to 9 in itemTypes order.
        int itemNo = 0;
        for (String itemType : itemTypes){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_invest_profit_sum");
            dynamicObject.set(ITEM_NO, ++itemNo);
            dynamicObject.set(ITEM_TYPE, itemType);
            // The order matters: the adjustment call reads the book and tax values these two calls
            // just cached, and would otherwise fall back to zero; book uses entry type zzje, tax
            // uses "ssje", and the adjustment needs none.
            dynamicObject.set(ZZJE, calcAmount(itemType, ZZJE, ZZJE, customParams));
            dynamicObject.set(TAXINCOME, calcAmount(itemType, TAXINCOME, "ssje", customParams));
            dynamicObject.set(NSTZJE, calcAmount(itemType, NSTZJE, null, customParams));
            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        // All nine rows are saved in a single call.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    private BigDecimal calcAmount(String rowType, String columnType, String entrytype, Map<String, Object> customParams){
        if(NSTZJE.equals(columnType)){
            // Adjustment = tax amount minus book amount, e.g. 150.00 - 100.00 = 50.00; a value not
            // yet cached counts as zero.
            BigDecimal taxIncome = dataMap.getOrDefault(getKey(rowType, TAXINCOME), BigDecimal.ZERO);
            BigDecimal zzje = dataMap.getOrDefault(getKey(rowType, ZZJE), BigDecimal.ZERO);
            //税收金额 - 账载金额
            BigDecimal decimal = taxIncome.subtract(zzje).setScale(2, BigDecimal.ROUND_HALF_UP);
            dataMap.put(getKey(rowType, columnType), decimal);
            return decimal;
        }
        BigDecimal amount = getAmount(customParams, columnType, entrytype, rowType);
        dataMap.put(getKey(rowType, columnType), amount);
        return amount;
    }


    public String getSum(DynamicObjectCollection query, String columnType){
        // Sums the raw stored decimals rather than the formatted grid text, so the total is
        // rounded only once.
        BigDecimal sum = query.stream().map((s) -> s.getBigDecimal(columnType)).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP);
        String text = formatData(sum);
        StringBuilder link = new StringBuilder("<nolink>");
        // The adjustment total is returned bare, while the book and tax totals get the "<nolink>"
        // prefix.
        if (NSTZJE.equals(columnType)){
            return text;
        }
        return link.append(text).toString();
    }


    private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype, String rowType) {
        //年度汇算表单列编号对应项目编号
        String itemnumber = rowType;
        // The row's item type doubles as the item number; the null argument and the detail entity
        // name are passed through to getCellAmount.
        return getCellAmount(customParams, columnType, entrytype, rowType, itemnumber, null, "tccit_invest_profit_det");
    }

    private String getKey(String rowType, String columnType){
        // e.g. "6010401&zzje".
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // getValue without a row index reads the grid model's current row.
        String itemtype = (String)itemsEntity.getModel().getValue("itemtype");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The form's own parameter map is modified in place and handed to the dialog; fields other
        // than zzje and taxincome leave entrytype null.
        customParams.put("columnType", evt.getFieldName());
        String entrytype = null;
        if(ZZJE.equals(evt.getFieldName())){
            entrytype = ZZJE;
        }else if(TAXINCOME.equals(evt.getFieldName())){
            entrytype = "ssje";
        }
        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", itemtype);
        customParams.put("entryname", "tccit_invest_profit_det");
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG );
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opened modal in ADDNEW status with the parameters set by the caller.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        getView().showForm(parameter);
    }



    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recomputes and saves the summary but does not reload this form's grid.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Uses the same org, period and item-type filter as calc, but taken from the EngineModel's
        // string fields.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, QCP.in, itemTypes);
        QFilter orgFilter = new QFilter("orgid",QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq",QCP.equals, skssqq).and(new QFilter("skssqz",QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_invest_profit_sum", new QFilter[]{itemtypeFilter,orgFilter, dateFilter});
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only book and tax amounts are drillable; the adjustment is derived, not read from
        // detail.
        return Sets.newHashSet(ZZJE, TAXINCOME);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        customParams.put("entryname", "tccit_invest_profit_det");
        // Unlike hyperLinkClick, any column other than zzje maps to "ssje", and columnType holds
        // the item type instead of the field name.
        customParams.put("entrytype", ZZJE.equals(column)?ZZJE:"ssje");
        customParams.put("columnType",itemtype);
        customParams.put("itemnumber", itemtype);
        return customParams;
    }
}
