// Replacement of the base tax module: the base of the rule-template bill plug-ins. A new rule
// takes the org and the rule type it is opened for (custom parameters orgid and ruletype,
// "private" when none is given). The bill's "do nothing" operation "setting" + <prefix> opens the
// filter dialog bdtaxr_filtercondition for the current row of the entry <prefix>entryentity, on
// the entity of the row's data source (<prefix>table); the condition the dialog returns
// ("filterdescription", "filtervalue") goes into the row's <prefix>filtercondition and
// <prefix>conditionjson.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class RuleTemplateNewPlugin extends AbstractBillPlugIn {
    private static final String SETTING = "setting";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("org", params.get("orgid"));
        getModel().setValue("ruletype", params.get("ruletype") == null ? "private" : params.get("ruletype"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = args.getSource() instanceof Donothing ? ((Donothing) args.getSource()).getOperateKey() : "";
        if (!key.startsWith(SETTING)) {
            return;
        }
        String prefix = key.substring(SETTING.length());
        int row = getModel().getEntryCurrentRowIndex(prefix + "entryentity");
        DynamicObject table = (DynamicObject) getModel().getValue(prefix + "table", row);
        if (table == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewPlugin_0", "taxc-bdtaxr-common"));
            args.setCancel(true);
            return;
        }
        String entity = table.getString("entityname").isEmpty() ? table.getString("name") : table.getString("entityname");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_filtercondition");
        parameter.setCustomParam("entityId", table.getLong("id"));
        parameter.setCustomParam("entityNumber", entity);
        parameter.setCustomParam("filterJson", getModel().getValue(prefix + "conditionjson", row));
        parameter.setCustomParam("description", getModel().getValue(prefix + "filtercondition", row));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        getView().showForm(parameter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().startsWith(SETTING) && evt.getReturnData() instanceof Map) {
            String prefix = evt.getActionId().substring(SETTING.length());
            Map<String, Object> filter = (Map<String, Object>) evt.getReturnData();
            int row = getModel().getEntryCurrentRowIndex(prefix + "entryentity");
            getModel().setValue(prefix + "filtercondition", filter.get("filterdescription"), row);
            getModel().setValue(prefix + "conditionjson", filter.get("filtervalue"), row);
        }
    }
}
