/*
 * Fills the entryentity grid with records queried from the draft type's yjTechtrans detail entity,
 * matched on the taxaccountserialno passed in the show parameters. Each record's skssqq becomes a
 * period label, by quarter or by month as chosen by the DeadlineService result for the org and
 * draft purpose. Its table, amount field, direction, amount and filter condition are copied into
 * the same row.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 技术转让取数明细 plugin
 */
public class TechTransAccdetailFormPlugin extends AbstractFormPlugin implements IDraftTypeObserver {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object taxaccountserialno = customParams.get("taxaccountserialno");

        Object orgid = customParams.get("orgid");
        // draftpurpose defaults to nssb when absent. A true result selects quarterly labels and
        // false selects monthly ones, and the flag is unboxed for every row.
        Boolean isAjflag = DeadlineService.getDeadline((String) orgid, (String) customParams.getOrDefault("draftpurpose","nssb"));

        QFilter serialNoFilter = new QFilter("taxaccountserialno", "=", taxaccountserialno);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        IDataModel model = this.getModel();
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getYjTechtrans().getDetail(),
                "amountfield,skssqq,table,amount,datadirection,fetchamount,filtercondition",
                new QFilter[] {serialNoFilter});
        // With no records the model never enters init mode and the grid is not refreshed.
        if (genericObjects.size() > 0) {
            model.beginInit();
            // 创建entry行
            model.batchCreateNewEntryRow("entryentity", genericObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                int year = DateUtils.getYearOfDate((Date) dynamicObject.get("skssqq"));
                int month = DateUtils.getMonthOfDate((Date) dynamicObject.get("skssqq"));
                // A skssqq in month 8 yields quarter (8 + 2) / 3 = 3 under the quarterly label, or
                // month 8 under the monthly one; the year fills the first placeholder in both.
                model.setValue("taxperiod",
                        isAjflag.booleanValue() ? String.format(ResManager.loadKDString("%1$d年%2$d季度", "TechTransAccdetailFormPlugin_0", "taxc-tccit", new Object[0]),year, (month + 2) / 3)
                                : String.format(ResManager.loadKDString("%1$d年%2$d月", "TechTransAccdetailFormPlugin_1", "taxc-tccit", new Object[0]), year, month), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                // The row's fetchamount cell takes the record's amount column.
                model.setValue("fetchamount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                rowIndex++;
            }
            // Ends init mode, then refreshes the grid so the values set above are displayed.
            model.endInit();
            getView().updateView("entryentity");
        }

    }
}
