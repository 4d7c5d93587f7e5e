/*
 * Lists the detail rows recorded under one tax account serial number when the form is created.
 * getDraftTypeObjectVo picks the detail entity to read from the custom parameters. The flag from
 * DeadlineService decides whether each row's period is labelled as a quarter or a month.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class TreducedAccdetailFormPlugin extends AbstractBillPlugIn implements IDraftTypeObserver {
    /**
     * The empty override means nothing from the superclass's initialize runs for this form.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object taxaccountserialno = customParams.get("taxaccountserialno");
        Object orgid = customParams.get("orgid");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // draftpurpose defaults to nssb when absent, and orgid is cast to a string.
        Boolean isAjflag = DeadlineService.getDeadline((String) orgid, (String) customParams.getOrDefault("draftpurpose", "nssb"));
        QFilter serialnoFilter = new QFilter("taxaccountserialno", "=", taxaccountserialno);
        IDataModel model = this.getModel();
        // Rows are matched only by serial number, with no period or org filter.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getYjTreduced().getDetail(), "taxaccountserialno,skssqq,skssqz,amount,amountfield,table,datatype,datadirection,fetchamount,filtercondition", new QFilter[]{serialnoFilter});
        // With no matching rows the grid stays empty.
        if (genericObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                int year = DateUtils.getYearOfDate((Date) dynamicObject.get("skssqq"));

                int month = DateUtils.getMonthOfDate((Date) dynamicObject.get("skssqq"));
                // A true flag labels the period by quarter, computed as (month + 2) / 3, e.g. May
                // (5) gives 7 / 3 = 2; otherwise year and month are shown. Both labels come from
                // the start date skssqq.
                model.setValue("taxperiod", isAjflag ? String.format(ResManager.loadKDString("%1$d年%2$d季度", "TreducedAccdetailFormPlugin_0", "taxc-tccit", new Object[0]), year, (month + 2) / 3)
                        : String.format(ResManager.loadKDString("%1$s年%2$s月", "TreducedAccdetailFormPlugin_1", "taxc-tccit", new Object[0]), year, month), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                // The stored amount fills the fetchamount column.
                model.setValue("fetchamount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

}
