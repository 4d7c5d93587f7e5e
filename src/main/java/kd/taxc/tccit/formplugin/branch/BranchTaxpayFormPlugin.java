/*
 * Fills a three-row profit summary grid (income, jcost, profit) for one organization and tax
 * period. afterCreateNewData drives the flow: getAdjustAmount loads the period's profit adjustment
 * details, mergeSaveData replaces each stored summary amount with the sum of its matching
 * adjustments and saves the records, and the grid rows are then rebuilt from those records.
 * Clicking an amount cell opens a modal detail dialog for that row's item number, reusing this
 * form's custom parameters. The opener is expected to pass orgid, skssqq, skssqz and readonly.
 */
package kd.taxc.tccit.formplugin.branch;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.formplugin.account.AbstractAccountPlugin;

public class BranchTaxpayFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener {

    private static final String ENTITY_SUMMARY = "tccit_profit_summary";

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Maps each grid row type to the item number that adjustment details carry; mergeSaveData and
     * hyperLinkClick both translate through it.
     */
    private final Map<String, String> MAP = new LinkedHashMap<String, String>() {{
        put("income", "011");
        put("jcost", "012");
        put("profit", "013");
    }};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for hyperlink clicks on the entryentity grid so hyperLinkClick
        // receives them.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
//初始化方法
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //组织信息
        Object orgid = customParams.get("orgid");
        // orgid must arrive as a numeric string; the cast and parseLong fail on any other type or
        // text.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        //起始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // Summary records are matched on the exact period start and end, while getAdjustAmount
        // uses an inclusive range.
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        //结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);


        DynamicObject[] adjustAmount = getAdjustAmount(customParams);

        IDataModel model = this.getModel();
        // Rows come back sorted by id and are read by position below, so the first three must be
        // the income, jcost and profit records in that order; fewer than three makes the indexing
        // fail.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_SUMMARY, "id,type,bqfse,bqlje,sqfse,sqlje", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter}, "id");
        // Merging also saves the summary records, so opening the form persists the adjusted
        // amounts; with no adjustments the stored amounts are shown unchanged.
        if (adjustAmount.length>0){
            dynamicObjects = mergeSaveData(dynamicObjects,adjustAmount);
        }

        // Clearing before creating three rows keeps the grid at exactly three rows even if rows
        // were already present.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", 3);
        model.setValue("type", "income", 0);
        model.setValue("type", "jcost", 1);
        model.setValue("type", "profit", 2);

        model.setValue("bqfse", BigDecimalUtil.toBigDecimal(dynamicObjects[0].get("bqfse")), 0);
        model.setValue("bqfse", BigDecimalUtil.toBigDecimal(dynamicObjects[1].get("bqfse")), 1);
        model.setValue("bqfse", BigDecimalUtil.toBigDecimal(dynamicObjects[2].get("bqfse")), 2);

        // readonly must be passed as a Boolean; a missing value fails on unboxing.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");

        if (readonly) this.getView().setEnable(Boolean.FALSE, "entryentity");

    }

    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Translates the row type to its item number, e.g. income becomes 011.
            String type = MAP.get(dynamicObject.getString("type"));
            // Adjustments match on the item number itself or the item number followed by an
            // underscore, so for 011 both 011 and 011_ are collected.
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts)
                    .filter(s -> s.getString("itemnumber").equals(type)
                            || s.getString("itemnumber").equals(type+ "_")).collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (collect.size()>0){
                // The row's bqfse is replaced, not increased, by the sum of totalamount: details
                // of 100 under 011 and 50 under 011_ give bqfse 150. Rows with no matching detail
                // keep their stored value.
                BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    dynamicObject.set("bqfse",adjustAmount);
            }
        }
        // All summary records are saved, whether or not any amount changed.
        SaveServiceHelper.save(dynamicObjects);
        return dynamicObjects;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only bqfse cells lead to the detail dialog.
        if (evt.getFieldName().equals("bqfse")) {
            String key = ((Control) evt.getSource()).getKey();
            EntryGrid itemsEntity = this.getControl(key);
            String type = String.valueOf(itemsEntity.getModel().getValue("type"));
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The keys are added to this form's own parameter map, so the dialog also receives
            // orgid and the period dates, and later clicks overwrite the same keys.
            customParams.put("columnType", evt.getFieldName());
            customParams.put("entrytype", "profits");
            customParams.put("itemnumber", MAP.get(type));
            customParams.put("entryname", "tccit_yj_profits_accdet");
            showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Opens as a modal in add-new status with the given parameters.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams) {
        //组织信息
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        //起始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.large_equals, skssqq);
        //结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The start bound is inclusive and the end bound is taken from getDayLast of skssqz rather
        // than skssqz itself, so the range covers the whole period.
        QFilter endFilter = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(skssqz));
        // Only profits adjustment details count; each returned record carries the itemnumber and
        // totalamount that mergeSaveData reads.
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, "profits");

        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter};

        String selectPrope = "ruleid,entrytype,adjustamount,totalamount,itemnumber";
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load("tccit_adjust_detail", selectPrope, filters);
        return adjustDetails;
    }
}
