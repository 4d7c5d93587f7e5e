/*
 * Fills the detail grid of one account record. It is opened with a `taxaccountserialno` and reads
 * that record's detail rows. It asks `DeadlineService` whether the org and draft purpose use
 * quarterly filing, and labels each row's tax period as a quarter or as a month to match.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

public class IncredAccdetailFormPlugin extends AbstractFormPlugin  implements IDraftTypeObserver {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object taxaccountserialno = customParams.get("taxaccountserialno");
        Object orgid = customParams.get("orgid");
        // The draft purpose defaults to "nssb" when the opener passes none, which is the same
        // default `IncredFormPlugin.hyperLinkClick` puts into the parameters.
        Boolean isAjflag = DeadlineService.getDeadline((String) orgid, (String) customParams.getOrDefault("draftpurpose", "nssb"));
        // The serial number is the `serialno` of the clicked row in `IncredFormPlugin`, so only
        // the detail rows of that one account record are shown.
        QFilter filter = new QFilter("taxaccountserialno", QCP.equals, taxaccountserialno);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        IDataModel model = this.getModel();
        DynamicObjectCollection dataEntities = QueryServiceHelper.query(draftTypeObjectVo.getYjIncred().getDetail(), "amountfield,skssqq,table,amount,datatype,datadirection,fetchamount,filtercondition", new QFilter[]{filter});
        if (dataEntities.size() > 0) {
            // Rows are created and filled between `beginInit` and `endInit`, and `updateView` then
            // redraws the grid once for the whole batch.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dataEntities.size());
            int i = 0;
            for (DynamicObject entity : dataEntities) {
                int year = DateUtils.getYearOfDate((Date) entity.get("skssqq"));
                int month = DateUtils.getMonthOfDate((Date) entity.get("skssqq"));
                // The quarter number is (month + 2) / 3 in integer division: a month value of 7
                // gives 9 / 3 = 3, and 12 gives 14 / 3 = 4.
                model.setValue("taxperiod", isAjflag ? String.format(ResManager.loadKDString("%1$d年%2$d季度", "IncredAccdetailFormPlugin_0", "taxc-tccit"), year, (month + 2) / 3) : String.format(ResManager.loadKDString("%1$d年%2$d月", "IncredAccdetailFormPlugin_1", "taxc-tccit"), year, month), i);
                model.setValue("table", entity.get("table"), i);
                model.setValue("amountfield", entity.get("amountfield"), i);
                model.setValue("datadirection", entity.get("datadirection"), i);
                // The stored `amount` column goes into the grid's `fetchamount` field, not the
                // stored `fetchamount` column.
                model.setValue("fetchamount", entity.get("amount"), i);
                model.setValue("filtercondition", entity.get("filtercondition"), i);
                i++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }
}
