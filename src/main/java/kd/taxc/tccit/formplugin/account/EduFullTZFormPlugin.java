/*
 * Builds and shows a per-organization, per-period summary of the tccit_edufull_summary rows, one
 * row for each item type. On new data, when canReCalc returns true, calc deletes the period's
 * saved rows and, unless the policy turns off deduct3, saves a fresh set; initData then reads them
 * back into the grid. calcAmount depends on itemTypes order, since later rows read earlier results
 * from the shared dataMap. Hyperlink clicks and createParams put detail-query values into the
 * custom params for a modal detail dialog. calcSummery and deleteData let outside callers rebuild
 * or clear the same rows.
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

public class EduFullTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    /**
     * Order matters: calc numbers the rows 1 to 5 in this order, and ssje and tze read the zzje
     * and sjfsje values that calcAmount has already stored.
     */
    private static final List<String> itemTypes = Lists.newArrayList("zzje","sjfsje","ssje","tze","kcbl");
    private static final String ITEM_NO = "itemno";
    private static final String ITEM_TYPE = "itemtype";
    private static final String AMOUNT = "amount";

    /**
     * Holds the results of one calc run, keyed "rowType&columnType" (for example "zzje&amount");
     * calc clears it first so values from an earlier period cannot leak in.
     */
    private Map<String,BigDecimal> dataMap = new HashMap<>();

    /**
     * Maps a column key to the item number passed to getCellAmount and to the detail dialog; only
     * amount is mapped, so any other column gives null.
     */
    private static Map<String,String> projects = new HashMap<>();
    static {
        projects.put(AMOUNT, "3010107");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs on the same custom params map that calc later reads, and before the recalculation
        // check.
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)){
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so rows saved earlier are still shown.
        initData();
    }

    private void initData(){
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid must be stored as a String: any other type throws ClassCastException, and a
        // missing value makes parseLong throw NumberFormatException.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = (new QFilter("skssqq","=",skssqq)).and(new QFilter("skssqz","=",skssqz));
        String selectFields = "itemtype,amount";
        // Sorted by itemno so the rows come back in calc's numbering.
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_edufull_summary", selectFields, new QFilter[]{itemtypeFilter, orgFilter, dateFilter},ITEM_NO);
        // With nothing saved for the period, the existing entry rows are left as they are rather
        // than cleared.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        // the "kcbl" row is not shown in the entry
        model.batchCreateNewEntryRow("entryentity",query.size()-1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (DynamicObject object : query) {
            String itemType = object.getString("itemtype");
            if("kcbl".equals(itemType)){
                continue;
            }
            DynamicObject data = entryentity.get(rowIndex);
            // Display numbers are counted again from 1 over the shown rows, not copied from the
            // stored itemno.
            dot.getProperty(ITEM_NO).setValueFast(data,rowIndex+1);
            dot.getProperty(ITEM_TYPE).setValueFast(data,itemType);
            dot.getProperty(AMOUNT).setValueFast(data,formatData(object.getBigDecimal(AMOUNT),itemType,AMOUNT));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Returns display text. zzje and sjfsje values get no "<nolink>" prefix; every other row type
     * gets it. For example, 1234.567 under ssje becomes "<nolink>" followed by the
     * micrometer-formatted "1234.57". kcbl is rounded to a whole number before rate formatting.
     */
    private String formatData(BigDecimal data,String rowtype,String columnType){
        StringBuilder link = new StringBuilder("<nolink>");
        String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        if("kcbl".equals(rowtype)){
            return link.append(DataFormat.formatRate(data.setScale(0, BigDecimal.ROUND_HALF_UP).toString())).toString();
        }
        if ("zzje".equals(rowtype) || "sjfsje".equals(rowtype)){
            return DataFormat.formatMicrometer(text);
        }else {
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
    }

    private void calc(Map<String,Object> customParams){
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The deletion happens before the policy check. When deduct3 is false, the period is left
        // with no rows; a null policy still goes on to calculate.
        clearCurrentPeriod(orgid,skssqq,skssqz);
        Object policy = customParams.get("policy");
        if(policy != null && !((DynamicObject)policy).getBoolean("deduct3")){
            return;
        }
        DynamicObjectCollection sum = new DynamicObjectCollection();
        int itemNo = 0;
        for(String itemType : itemTypes){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_edufull_summary");
            itemNo++;
            dynamicObject.set(ITEM_NO,itemNo);
            dynamicObject.set(ITEM_TYPE,itemType);
            dynamicObject.set(AMOUNT,calcAmount(itemType,AMOUNT,customParams));
            dynamicObject.set("orgid",orgid);
            dynamicObject.set("skssqq",skssqq);
            dynamicObject.set("skssqz",skssqz);
            sum.add(dynamicObject);
        }
        // All five records are saved in one call.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
    }

    private void clearCurrentPeriod(Long orgid,Date skssqq,Date skssqz){
        QFilter itemtypeFilter = new QFilter(ITEM_TYPE, "in", itemTypes);
        QFilter orgFilter = new QFilter("orgid", "=", orgid);
        QFilter dateFilter = (new QFilter("skssqq","=",skssqq)).and(new QFilter("skssqz","=",skssqz));
        DeleteServiceHelper.delete("tccit_edufull_summary", new QFilter[]{itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * Derives each row from the detail data or from earlier rows. For example, zzje 1000 and
     * sjfsje 300 give ssje 300 and tze 1000 − 300 = 700. kcbl comes from the assist parameter. Any
     * unknown type stores and returns zero.
     */
    private BigDecimal calcAmount(String rowType,String columnType,Map<String,Object> customParams){

        if("zzje".equals(rowType)){
            BigDecimal amount = getAmount(customParams, columnType,"zzje");
            dataMap.put(getKey(rowType,columnType),amount);
            return amount;
        }
        if("sjfsje".equals(rowType)){
            BigDecimal amount = getAmount(customParams,columnType,"sjfsje");
            dataMap.put(getKey(rowType,columnType),amount);
            return amount;
        }
        if("ssje".equals(rowType)){
            BigDecimal amount = dataMap.getOrDefault(getKey("sjfsje",columnType), BigDecimal.ZERO);
            dataMap.put(getKey(rowType,columnType),amount);
            return amount;
        }
        if("tze".equals(rowType)){
            BigDecimal zzje =  dataMap.getOrDefault(getKey("zzje",columnType),BigDecimal.ZERO);
            BigDecimal ssje =  dataMap.getOrDefault(getKey("ssje",columnType),BigDecimal.ZERO);
            BigDecimal tze = zzje.subtract(ssje);
            dataMap.put(getKey(rowType,columnType),tze);
            return tze;
        }
        if("kcbl".equals(rowType)){
            BigDecimal rate = getRate(customParams);
            dataMap.put(getKey(rowType,columnType),rate);
            return rate;
        }
        dataMap.put(getKey(rowType,columnType),BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String columnType,String entrytype) {
        // For any column other than amount, itemnumber is null.
        String itemnumber = projects.get(columnType);
        return getCellAmount(customParams, null, entrytype, null, itemnumber, null, "tccit_edufull_detail");
    }

    private String getKey(String rowType,String columnType){
        return rowType + "&" + columnType;
    }

    /**
     * 费率
     * @param customParams
     * @return
     */
    private BigDecimal getRate(Map<String, Object> customParams) {
        // String.valueOf turns a missing entry into the text "null" rather than failing.
        String orgId = String.valueOf(customParams.get("orgid"));
        String skssqq = String.valueOf(customParams.get("skssqq"));
        String skssqz = String.valueOf(customParams.get("skssqz"));
        List<String> deductionRateList = AssistService.queryAssistParams("ZGJYJFQEKC",orgId,skssqq,skssqz);
        // Only the first value is used; text that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO:new BigDecimal(deductionRateList.get(0));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // Reads itemtype without a row index, so the value comes from the model's current row.
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The dialog receives the clicked field as columnType, the row type as entrytype, the
        // mapped item number and the detail entity name.
        customParams.put("columnType",evt.getFieldName());
        customParams.put("entrytype",itemtype);
        customParams.put("itemnumber",projects.get(evt.getFieldName()));
        customParams.put("entryname","tccit_edufull_detail");
        showForm(customParams,TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opened as a modal dialog in add-new status.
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
        // The engine model supplies the org and dates as strings, in the same form initData parses
        // from the custom params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid,skssqq,skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column has linked amount cells, whatever entryName is passed.
        return Sets.newHashSet(AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        customParams.put("entryname","tccit_edufull_detail");
        customParams.put("entrytype",itemtype);
        customParams.put("columnType",column);
        customParams.put("itemnumber",projects.get(column));
        return customParams;
    }
}
