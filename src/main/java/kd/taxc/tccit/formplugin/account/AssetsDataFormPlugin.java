/*
 * Loads the stored asset rows (type, bqamount, bjamount) of one organisation and tax period into
 * the "entryentity" grid, first folding in matching "yjassets" adjustment details. Both entities
 * are resolved from the DraftTypeObjectVo built from the form's parameters. When adjustments
 * exist, mergeSaveData overwrites bqamount with their summed totalamount divided by 10000 and sets
 * bjamount from the deadline flag, the row type and the period's start month. It saves the rows
 * before they are shown. A click on a bqamount cell, or the draft observer calling createParams,
 * passes the row's type to the tccit_detail_tz_dialog form.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 资产数据表单插件
 */
public class AssetsDataFormPlugin  extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {
    /**
     * Serves both as the load select list and as the grid columns copied per row, so each name
     * must exist in both the stored entity and the grid entry.
     */
    private String fields="type,bqamount,bjamount";
    //弹出页面formid
    public static final String TCCIT_DETAIL_TZ_DIALOG="tccit_detail_tz_dialog";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the grid's hyperlink handler so bqamount clicks reach
        // hyperLinkClick.
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        // The flag from DeadlineService, with the draft purpose defaulting to "nssb", decides in
        // mergeSaveData whether bjamount always follows bqamount.
        Boolean isAjflag = DeadlineService.getDeadline(orgid.toString(),(String)customParams.getOrDefault("draftpurpose","nssb"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        // Month of the period start, used only by the type 021 rule in mergeSaveData.
        int month = DateUtils.getMonthOfDate(skssqq);

        DynamicObject[] adjustAmount = getAdjustAmount(customParams);

        IDataModel model = this.getModel();
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(customParams);
        // Rows are ordered by type, and the grid is filled in that order.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeVoObject.getYjAssets().getNumber(),
                fields, new QFilter[]{orgFilter, skssqqFilter, skssqzFilter},"type");
        // Without adjustment details the stored rows are shown unchanged and nothing is saved.
        if(adjustAmount.length>0){
            dynamicObjects = mergeSaveData(dynamicObjects,adjustAmount,isAjflag,month);
        }
        // The grid is cleared even when no rows were found, so an empty period shows an empty
        // grid.
        model.deleteEntryData("entryentity");
        if(dynamicObjects.length>0) {
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.length);
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            DynamicObjectType dot = entryentity.getDynamicObjectType();
            int printRowNo=0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject dataEntity = entryentity.get(printRowNo); //拿到对应分录行
                for (String field : fields.split(",")) {
                    // Writes each value straight into the entry row through its property, and
                    // updateView then refreshes the grid once after all rows are filled.
                    dot.getProperty(field).setValueFast(dataEntity,dynamicObject.get(field)); //对应分录行列表数据填充
                    getView().setEnable(Boolean.TRUE,printRowNo,new String[]{field});
                }
                printRowNo++;
            }
            getView().updateView("entryentity");
        }

        // Applied last, so a read-only form disables the whole grid even though each cell was
        // enabled above.
        boolean readonly = (boolean) getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    private DynamicObject[] mergeSaveData(DynamicObject[] dynamicObjects, DynamicObject[] adjustAmounts, Boolean isAjflag, int month) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String type = dynamicObject.getString("type");

            // Matches adjustments whose itemnumber is the row type or the type followed by "_", so
            // both kinds count toward the same row.
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(type)||s.getString("itemnumber").equals(type+"_")).collect(Collectors.toCollection(DynamicObjectCollection::new));

            if(CollectionUtils.isEmpty(collect)){ continue;}

            BigDecimal adjustAmount = collect.stream().map(s->s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
            // Sums totalamount and divides by 10000, rounding half-up to two places. Example:
            // 123456 plus 654 gives 124110, which becomes 12.41.
            BigDecimal bqamount = adjustAmount.divide(new BigDecimal("10000"), 2, BigDecimal.ROUND_HALF_UP);
            dynamicObject.set("bqamount",bqamount);
            // When the flag is false, bjamount changes only for type 022, or for type 021 when the
            // month is 1, 4, 7 or 10; otherwise it keeps its stored value.
            if(isAjflag){
                dynamicObject.set("bjamount",bqamount);
            }else{
                if("021".equals(type)&& Lists.newArrayList(1,4,7,10).contains(month)) {
                    dynamicObject.set("bjamount",bqamount);
                }else if("022".equals(type)){
                    dynamicObject.set("bjamount",bqamount);
                }
            }
        }

        // Saves every loaded row, including rows that had no matching adjustment, before the array
        // is returned for display.
        SaveServiceHelper.save(dynamicObjects);

        return dynamicObjects;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only bqamount cells open the detail form; clicks on other linked fields are ignored.
        if(evt.getFieldName().equals("bqamount")) {
            String key = ((Control) evt.getSource()).getKey();
            EntryGrid itemsEntity = getControl(key);
            String type = String.valueOf(itemsEntity.getModel().getValue("type"));
            String fieldName = evt.getFieldName();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("columnType", evt.getFieldName());
            customParams.put("entrytype", "yjassets");
            customParams.put("itemnumber", type);
            DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(customParams);
            // The detail entity name comes from the draft type, so the dialog reads the detail
            // entity that belongs to this draft.
            customParams.put("entryname",draftTypeVoObject.getYjAssets().getDetail());
            showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }
    }
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Loads the adjustment details of this org and period whose entrytype is "yjassets", from the
     * adjust detail entity of the draft type.
     */
    private DynamicObject[] getAdjustAmount(Map<String, Object> customParams) {
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, "yjassets");
        QFilter[] filters={orgFilter,startFilter,endFilter,entrytypeFilter};
        String selectPrope="ruleid,entrytype,adjustamount,totalamount,itemnumber";
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(customParams);
        DynamicObject[] adjustDetails = BusinessDataServiceHelper.load(draftTypeVoObject.getAdjustDetail().getNumber(), selectPrope, filters);
        return adjustDetails;
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // Only bqamount is reported as a linkable draft cell, whatever row set is passed in.
        return Collections.singleton("bqamount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject obj) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Copies the form parameters into a new map, so the values added below do not change the
        // form's own parameter map.
        Map<String, Object> params=new HashMap<>(customParams);
        params.put("entrytype", "yjassets");
        params.put("itemnumber", obj.get("type"));
        return params;
    }
}
