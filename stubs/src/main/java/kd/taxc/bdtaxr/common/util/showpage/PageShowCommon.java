// Replacement of the base tax module: opens forms, bills and bill lists from a plug-in. A form
// opened with a plug-in reports its closing back to that plug-in under the form id as action id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class PageShowCommon {
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        showForm(OperationStatus.ADDNEW, showType, formId, view, customParams, plugin);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(parameter);
    }

    /** Shows the form inside the container targetKey of the view. */
    public static void showForm(String targetKey, String formId, IFormView view, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    public static void showBill(ShowType showType, String formId, Long pkId, IFormView view, Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /** Shows the list of the entity's bills inside the container targetKey; returns the list's page id. */
    public static String showBillList(String targetKey, String entity, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
        return parameter.getPageId();
    }
}
