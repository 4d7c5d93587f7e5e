/*
 * Backs the edit form of a ledger of preferential figures that is kept per organization and year.
 * Paired header fields stay consistent: changing a total zeroes the part under it, and changing a
 * part checks it against its total. An "other indicators" entry is edited row by row in a popup. A
 * click on vectorap opens the popup with the row index in its custom params, and closedCallBack
 * writes the returned name, value and modification date back into that row. Saving a new record is
 * cancelled when the same organization already has one dated in the same calendar year.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 企业优惠台账
 */
public class SoftIcQyyhEdit extends ExtendAbstractBillPlugin {

    /**
     * These keys name model fields and also the custom-parameter and return-map keys shared with
     * SoftIcQyyhQtzbPlugin, so renaming one breaks the round trip between the two forms.
     */
    protected static final String CDTITLE = "cdtitle";
    protected static final String ROW ="row";
    protected static final String ZBNAME="zbname";
    protected static final String ZBZ="zbz";
    protected static final String MODIDY_DATE="modifydate";
    private static final String YEAR = "year";
    private static final String ENTITY_NAME = "tccit_soft_ic_qyyh";
    private static final String VECTORAP = "vectorap";
    private static final String JYDXZKYSXLZGRS = "jydxzkysxlzgrs";
    private static final String BNYPJZGZRS = "bnypjzgzrs";
    private static final String YJKFRYRS = "yjkfryrs";
    private static final String YFFYZE = "yffyze";
    private static final String JNYFFYJE = "jnyffyje";
    private static final String qysrzeQYSRZE = "qysrze";
    private static final String FHTJDXSSR = "fhtjdxssr";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(VECTORAP);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount("entryentity");
        // If the new record already has entry rows, only their titles are renumbered; otherwise
        // three rows are created with value zero. Numbering is 1-based: row 0 gets title "其他指标1",
        // row 2 gets "其他指标3".
        if (count > 0) {
            for(int i = 0; i < count; ++i) {
                model.setValue(CDTITLE,String.format(ResManager.loadKDString("其他指标%s","SoftIcQyyhEdit_0","taxc-tccit",new Object[0]),i+1), i);
            }
        } else {
            for(int i = 0; i < 3; ++i) {
               int newRow= model.createNewEntryRow("entryentity");
               model.setValue(CDTITLE,String.format(ResManager.loadKDString("其他指标%s","SoftIcQyyhEdit_0","taxc-tccit",new Object[0]),i+1), newRow);
               model.setValue(ZBZ, BigDecimal.ZERO,newRow);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Each total/part pair follows one rule: changing the total zeroes its part, and changing
        // the part is checked against the total. Employee count BNYPJZGZRS bounds both
        // JYDXZKYSXLZGRS and YJKFRYRS, YFFYZE bounds JNYFFYJE, and qysrzeQYSRZE bounds FHTJDXSSR.
        switch (name) {
            case JYDXZKYSXLZGRS:{
                // Editing the graduate count also zeroes the R&D staff count before the new value
                // is checked against the employee total.
                this.getModel().setValue(YJKFRYRS,0);
                checkZb(args,BNYPJZGZRS, ResManager.loadKDString("具有大学专科以上学历职工人数不能超过企业本年月平均职工总人数","SoftIcQyyhEdit_1", "taxc-tccit", new Object[0]));
                break;
            }

            case YJKFRYRS:{
                checkZb(args,BNYPJZGZRS, ResManager.loadKDString("研究开发人员人数不能超过企业本年月平均职工总人数","SoftIcQyyhEdit_2", "taxc-tccit", new Object[0]));
                break;
            }
            case BNYPJZGZRS:{
                this.getModel().setValue(JYDXZKYSXLZGRS,0);
                this.getModel().setValue(YJKFRYRS,0);
                break;
            }
            case YFFYZE:{
                this.getModel().setValue(JNYFFYJE,0);
                break;
            }
            case JNYFFYJE:{
                checkZb(args,YFFYZE,ResManager.loadKDString("境内研发费用金额不能超过研发费用总额","SoftIcQyyhEdit_3", "taxc-tccit", new Object[0]));
                break;
            }
            case qysrzeQYSRZE:{
                this.getModel().setValue(FHTJDXSSR,0);
                break;
            }
            case FHTJDXSSR:{
                checkZb(args,qysrzeQYSRZE,ResManager.loadKDString("符合条件的销售（营业）收入不能超过企业收入总额","SoftIcQyyhEdit_4", "taxc-tccit", new Object[0]));
                break;
            }
            // The figures belong to the selected year, so a new year zeroes every header figure
            // and, on every entry row, clears the name and modification date and zeroes the value.
            // The row titles are kept.
            case YEAR:{
                this.getModel().setValue(BNYPJZGZRS,0);
                this.getModel().setValue(JYDXZKYSXLZGRS,0);
                this.getModel().setValue(YJKFRYRS,0);
                this.getModel().setValue(YFFYZE,0);
                this.getModel().setValue(JNYFFYJE,0);
                this.getModel().setValue(qysrzeQYSRZE,0);
                this.getModel().setValue(FHTJDXSSR,0);
                IDataModel model = this.getModel();
                int count = model.getEntryRowCount("entryentity");
                for (int i = 0; i < count; i++) {
                    model.setValue(ZBNAME,null,i);
                    model.setValue(ZBZ,0,i);
                    model.setValue(MODIDY_DATE,null,i);
                }
                break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (VECTORAP.equals(key)) {

            EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            int length = selectRows.length;
            // With no row selected the popup opens for row 0. With several rows selected, only the
            // last index in the selection array is used.
            int selectRow =0;
            if(length>0){
                selectRow = selectRows[length - 1];
            }
            DynamicObject dynObj = this.getModel().getEntryRowEntity("entryentity",selectRow);
            openQtzbForm(dynObj,selectRow);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String key = source.getOperateKey();
        // The duplicate check runs only for "save" while the form is in ADDNEW status; saving an
        // existing record in edit mode skips it.
        int statusValue = this.getView().getFormShowParameter().getStatusValue();
        if("save".equals(key) && OperationStatus.ADDNEW.getValue() == statusValue){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String orgName = org.getString("name");
            Date year = (Date)this.getModel().getValue(YEAR);
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(year);
            Date lastDateOfYear = DateUtils.getLastDateOfYear1(year);
            String yyyy = DateUtils.format(year, "yyyy");
            // The filter matches any record of the same organization whose year lies between the
            // first and last day of the chosen year. A year value in June therefore also collides
            // with a record dated in January of that year.
            boolean exists = QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("org", "=", org.get("id")), new QFilter(YEAR, ">=", firstDateOfYear), new QFilter(YEAR, "<=", lastDateOfYear)});
            if (exists) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s在%2$s年已存在《软件、集成电路企业优惠情况台账》，请勿重复建立台账","SoftIcQyyhEdit_5","taxc-tccit",new Object[0]),orgName,yyyy));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object id = this.getModel().getValue("id");
        // When the record id is not found in the database, the record was never saved, and its
        // entry rows are removed from the model before the form closes.
        boolean exists = QueryServiceHelper.exists(ENTITY_NAME, id);
        if (!exists) {
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        CardEntry entryentity = (CardEntry)this.getControl("entryentity");
        // The card entry view is refreshed first, and then the popup's values are written into the
        // row it reports.
        entryentity.getView().updateView();
        Map<String, Object> returnData = (Map)e.getReturnData();
        // Return data is null when the popup closes without its OK button, and the row is then
        // left unchanged.
        if (returnData != null) {
            Integer row = (Integer)returnData.get(ROW);
            this.getModel().setValue(ZBNAME, returnData.get(ZBNAME),row);
            this.getModel().setValue(ZBZ, returnData.get(ZBZ),row);
            this.getModel().setValue(MODIDY_DATE, returnData.get(MODIDY_DATE),row);
        }
    }
    /**
     * Reads the new value from the first change only and compares it with the current value of
     * compareName. For example, with total 50, entering 60 shows msg and sets the field back to
     * null at that row, while 50 or less is kept.
     */
    private void checkZb(PropertyChangedArgs args,String compareName,String msg) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        Comparable newValue = (Comparable)changeSet[0].getNewValue();
        Comparable compare = (Comparable) this.getModel().getValue(compareName);
        if(newValue != null && newValue.compareTo(compare) > 0){
            this.getView().showTipNotification(msg);
            int rowIndex = changeSet[0].getRowIndex();
            this.getModel().setValue(name,null,rowIndex);
        }
    }
    /**
     * Opens the popup non-modally. A primary key of 0 means the row has not been stored yet, so
     * the popup opens in ADDNEW status; any other key opens it in EDIT status. The formId is
     * reused as the close callback's action id.
     */
    private void openQtzbForm(DynamicObject dynObj,int selectRow) {
        Object pkid = dynObj.getPkValue();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        String formId = "tccit_soft_ic_qyyh_qtzb";
        showParameter.setFormId(formId);
        if(Long.valueOf(0L).equals(pkid)){
           showParameter.setStatus(OperationStatus.ADDNEW);
        }else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        Map<String,Object> customParams = new HashMap<>();
        // The popup reads "name" rather than ZBNAME, so this key has to stay as it is.
        customParams.put(CDTITLE,dynObj.get(CDTITLE));
        customParams.put("name",dynObj.get(ZBNAME));
        customParams.put(ZBZ,dynObj.get(ZBZ));
        customParams.put(ROW,selectRow);
        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }
}
