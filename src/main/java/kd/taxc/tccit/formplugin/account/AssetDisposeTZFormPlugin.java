/*
 * Rebuilds and displays a per-organization, per-tax-period summary of asset disposal amounts and
 * the tax adjustment derived from them. When new data is created, afterCreateNewData may call
 * calc. calc deletes the tccit_asset_dispose_sum rows for the nine item types, org and period,
 * then computes accounting and tax figures per item type through getCellAmount and saves one row
 * each. initData then reads those rows back into the entryentity grid and adds a totals row.
 * Hyperlink clicks and createParams map a column to an entry type and write detail keys into the
 * form's shared custom params map, which hyperLinkClick passes to a modal dialog.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * calcSummery and deleteData let an outside caller rerun calc or clear the same summary rows;
 * hyperLinkClick handles grid link clicks.
 */
public class AssetDisposeTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer{
    public static final String TCCIT_DETAIL_TZ_DIALOG="tccit_detail_tz_dialog";

    /**
     * The order of this list sets itemno in calc, with the first type numbered 1. The list also
     * limits every delete and query, so rows of other item types for the same org and period are
     * untouched.
     */
    private final List<String> itemTypes = Lists.newArrayList("6010801","6010802","6010803",
            "6010804","6010805","6010806","6010807","6010808","6010809");

    /************************常量定义*********************************************/
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";

    public static final String KJQRCZSR = "kjqrczsr";
    public static final String CZZCZMJZ = "czzczmjz";
    public static final String KJQRCZSDSS = "kjqrczsdss";
    public static final String SSJSCZSR = "ssjsczsr";
    public static final String CZZCJSJC = "czzcjsjc";
    public static final String SWJSCZSDSS = "swjsczsdss";
    public static final String NSTZJE = "nstzje";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes clicks on the entryentity grid's hyperlink cells to
        // hyperLinkClick.
        EntryGrid  entryGrid= this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // getPolicyCustomer runs before canReCalc and calc, which reads "policy" from this same
        // map.
        OpenDraftService.getPolicyCustomer(customParams);
        if(canReCalc(customParams)){
            calc(customParams);
        }
        // initData runs whether or not calc ran, so when no recalculation happens the previously
        // saved rows are still shown.
        initData();
    }

    private void initData(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid must be a String holding a long; a missing or non-numeric value throws here.
        Long orgid=Long.parseLong((String)customParams.get("orgid"));
        Date skssqq=DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz=DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE, QCP.in,itemTypes);
        QFilter orgFilter=new QFilter("orgid", QCP.equals,orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        String selectFields = "itemno,itemtype,kjqrczsr,czzczmjz,kjqrczsdss,"
                + "ssjsczsr,czzcjsjc,swjsczsdss,nstzje";
        // These filters match exactly what calc deletes and writes, and sorting by itemno keeps
        // the grid in item-type order.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_asset_dispose_sum", selectFields, new QFilter[]{itemtypeFilter,orgFilter,dateFilter},"itemno");
        // With no saved rows, the grid is left as it was and no totals row is added.
        if(CollectionUtils.isEmpty(query)){
            return;
        }
        //填充分录数据
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // The grid is cleared and then given one extra row for totals; nine result rows give ten
        // grid rows.
        int rowCount = query.size() + 1;//多一行合计金额行
        model.batchCreateNewEntryRow("entryentity", rowCount);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        // rowIndex advances in step with i, so query row k fills grid row k and itemno is
        // renumbered k+1 instead of being copied.
        for (int i = 0; i < query.size(); i++) {
            DynamicObject dynamicObject = query.get(rowIndex);
            DynamicObject dataEntity = entryentity.get(rowIndex);
            dot.getProperty(ITEM_NO).setValueFast(dataEntity,  rowIndex + 1);
            dot.getProperty(ITEM_TYPE).setValueFast(dataEntity, dynamicObject.getString(ITEM_TYPE));
            dot.getProperty(KJQRCZSR).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(KJQRCZSR)));
            dot.getProperty(CZZCZMJZ).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(CZZCZMJZ)));
            dot.getProperty(KJQRCZSDSS).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(KJQRCZSDSS)));
            dot.getProperty(SSJSCZSR).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(SSJSCZSR)));
            dot.getProperty(CZZCJSJC).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(CZZCJSJC)));
            dot.getProperty(SWJSCZSDSS).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(SWJSCZSDSS)));
            dot.getProperty(NSTZJE).setValueFast(dataEntity, formatData(dynamicObject.getBigDecimal(NSTZJE)));
            rowIndex++;
        }
        // After the loop, rowIndex equals query.size(), which is the index of the extra last row
        // that appendCountRow fills.
        this.getView().updateView("entryentity");
        appendCountRow(query,model,rowIndex);
    }
    /**
     * 数据格式化
     */
    private String formatData(BigDecimal amount) {
        // The amount is rounded half up to two places before DataFormat adds grouping, so 1234.565
        // becomes 1234.57 first.
        String text = DataFormat.formatMicrometer(amount.setScale(2, RoundingMode.HALF_UP).toString());
        return text;
    }
    private void appendCountRow(DynamicObjectCollection query,IDataModel model,int rowIndex) {
        // The totals row is numbered query.size()+1, which is 10 for nine items, and its label is
        // loaded through ResManager.
        model.setValue(ITEM_NO, query.size() + 1, rowIndex);
        model.setValue(ITEM_TYPE,
                ResManager.loadKDString("合计", "AssetDisposeTZFormPlugin_0", "taxc-tccit"), rowIndex);
        model.setValue(KJQRCZSR, getSum(query,KJQRCZSR), rowIndex);
        model.setValue(CZZCZMJZ, getSum(query,CZZCZMJZ), rowIndex);
        model.setValue(KJQRCZSDSS, getSum(query,KJQRCZSDSS), rowIndex);
        model.setValue(SSJSCZSR, getSum(query,SSJSCZSR), rowIndex);
        model.setValue(CZZCJSJC, getSum(query,CZZCJSJC), rowIndex);
        model.setValue(SWJSCZSDSS, getSum(query,SWJSCZSDSS), rowIndex);
        model.setValue(NSTZJE, getSum(query,NSTZJE), rowIndex);
    }
    public String getSum(DynamicObjectCollection query,String columnType){
        // The column is summed over all query rows starting from zero and then rounded, so 100.005
        // plus 0 gives 100.01.
        BigDecimal sum=query.stream().map(item->item.getBigDecimal(columnType)).reduce(BigDecimal.ZERO,BigDecimal::add).setScale(2,RoundingMode.HALF_UP);
        StringBuilder link = new StringBuilder("<nolink>");
        List<String> noLinkColump = Lists.newArrayList(KJQRCZSDSS,SWJSCZSDSS,NSTZJE);
        // The three computed difference columns get plain formatted text. The four source columns
        // get the "<nolink>" prefix; these are the columns listed in linkAmountCellNames.
        if (noLinkColump.contains(columnType)){
            return formatData(sum);
        }
        return link.append(formatData(sum)).toString();
    }

    private void calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String)customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        //清空原数据
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE, QCP.in,itemTypes);
        QFilter orgFilter=new QFilter("orgid", QCP.equals,orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        // The delete runs before the policy check. When income8 is false, the period's rows are
        // removed, none are recreated, and initData then finds nothing.
        DeleteServiceHelper.delete("tccit_asset_dispose_sum", new QFilter[]{itemtypeFilter,orgFilter,dateFilter});
        Object policy=customParams.get("policy");
        // A null policy is treated like an enabled one, so the calculation goes ahead.
        if(policy!=null){
            if(!((DynamicObject) policy).getBoolean("income8")){
                return;
            }
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int itemNo = 0;
        // One new row is built per item type, and all nine are saved together in a single call at
        // the end.
        for (String itemType : itemTypes) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_asset_dispose_sum");
            //序号
            itemNo = itemNo + 1;
            dynamicObject.set(ITEM_NO, itemNo);
            //项目
            dynamicObject.set(ITEM_TYPE, itemType);
            //会计确认处置收入
            BigDecimal kjqrczsr = getAmount(customParams, DynamicYearRuleEnum.CJQRCZ.getProjecttype(),itemType);
            dynamicObject.set("kjqrczsr", kjqrczsr);
            //处置资产账面价值
            BigDecimal ssjsczsr = getAmount(customParams, DynamicYearRuleEnum.TZZCZMJZ.getProjecttype(),itemType);
            // The local ssjsczsr holds the book value stored in czzczmjz, and further down
            // czzczmjz holds the tax income stored in ssjsczsr.
            dynamicObject.set(CZZCZMJZ, ssjsczsr);
            //会计确认处置所得=处置收入-处置资产账面价值
            BigDecimal kjqrczsdss = BigDecimalUtil.subtractObject(kjqrczsr,ssjsczsr);
            dynamicObject.set(KJQRCZSDSS, kjqrczsdss);

            //税务确认处置收入
            BigDecimal czzczmjz = getAmount(customParams, DynamicYearRuleEnum.SWQRCZ.getProjecttype(),itemType);
            dynamicObject.set(SSJSCZSR, czzczmjz);
            //处置资产计税基础
            BigDecimal czzcjsjc = getAmount(customParams, DynamicYearRuleEnum.TZZCJSJC.getProjecttype(),itemType);
            dynamicObject.set(CZZCJSJC, czzcjsjc);
            //税务确认处置所得=税务确认处置收入-处置资产计税基础
            BigDecimal swjsczsdss = BigDecimalUtil.subtractObject(czzczmjz,czzcjsjc);
            dynamicObject.set(SWJSCZSDSS, swjsczsdss);
            //纳税调增金额=税务确认处置所得-会计确认处置所得
            BigDecimal nstzje = BigDecimalUtil.subtractObject(swjsczsdss, kjqrczsdss);
            dynamicObject.set(NSTZJE, nstzje);

            dynamicObject.set("orgid", orgid);
            dynamicObject.set("skssqq", skssqq);
            dynamicObject.set("skssqz", skssqz);
            sum.add(dynamicObject);
        }
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype,String itemnumber) {
        // Only the entry type and item number are passed; the other three selectors are given as
        // null.
        return getCellAmount(customParams,null,entrytype,null,itemnumber,null,"tccit_asset_dispose_det");
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The item type is read without a row index, so it comes from the model's current row; the
        // clicked field name chooses the entry type.
        String key=((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity =this.getControl(key);
        String itemtype = (String) itemsEntity.getModel().getValue(ITEM_TYPE);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These puts change the form's own custom params map, and the same map instance is handed
        // to the dialog, so the keys remain after it closes.
        customParams.put("columnType",evt.getFieldName());
        String entrytype = getEntryType(evt.getFieldName());
        customParams.put("entrytype",entrytype);
        customParams.put("itemnumber",itemtype);
        customParams.put("entryname","tccit_asset_dispose_det");
        showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);
    }
    /**
     * Only the four source amount columns map to an entry type; computed columns and any other
     * name return null.
     */
    private String getEntryType(String column){
        String entrytype = null;
        if (KJQRCZSR.equals(column)) {
            entrytype = DynamicYearRuleEnum.CJQRCZ.getProjecttype();
        } else if (CZZCZMJZ.equals(column)) {
            entrytype = DynamicYearRuleEnum.TZZCZMJZ.getProjecttype();
        } else if (SSJSCZSR.equals(column)) {
            entrytype = DynamicYearRuleEnum.SWQRCZ.getProjecttype();
        } else if (CZZCJSJC.equals(column)) {
            entrytype = DynamicYearRuleEnum.TZZCJSJC.getProjecttype();
        }
        return entrytype;
    }

    private void showForm(Map<String, Object> customParams,String formId) {
        FormShowParameter parameter = new FormShowParameter();
        //动态表单标识
        parameter.setFormId(formId);
        // The dialog opens modally in ADDNEW status and receives the caller's map instance.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // calcSummery only rewrites the stored rows; it does not call initData, so an open grid is
        // not refreshed by this call.
        calc(customParams);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Uses the same delete scope as calc, but takes org and dates from the EngineModel strings
        // instead of the custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        QFilter itemtypeFilter=new QFilter(ITEM_TYPE, QCP.in,itemTypes);
        QFilter orgFilter=new QFilter("orgid", QCP.equals,orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_asset_dispose_sum", new QFilter[]{itemtypeFilter,orgFilter,dateFilter});
    }
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // These are the four columns that getEntryType can map to an entry type.
        return Sets.newHashSet(new String[]{KJQRCZSR,CZZCZMJZ,SSJSCZSR,CZZCJSJC});
    }
    @Override
    public Map<String, Object> createParams(DynamicObject row,String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        customParams.put("entryname","tccit_asset_dispose_det");
        customParams.put("entrytype", getEntryType(column));
        customParams.put("columnType",column);
        customParams.put("itemnumber", itemtype);
        return customParams;
    }
}
