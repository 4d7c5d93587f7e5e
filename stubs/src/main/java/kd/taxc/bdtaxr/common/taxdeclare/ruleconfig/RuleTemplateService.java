// Replacement of the base tax module: the advanced settings of a rule template's data-source rows.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;

/**
 * The settings dialog is the form {@code bdtaxr_advancedconf}; it gets the row's settings and
 * returns {@code advancedconf} (the description), {@code advancedconfjson}, {@code vatrate} and
 * {@code convert_rate_json} to the plug-in's close callback "setadvancedconf" + entry suffix.
 */
public class RuleTemplateService {

    /** Opens the settings dialog for the focused row; without an amount field it tells the user and cancels. */
    public static void operationConfigClick(AdvanceConfDto conf, BeforeDoOperationEventArgs args, EntryGrid entryGrid, DynamicObject amountField,
                                            long tableEntityId, IFormView view, int focusRow, String entryKey, IFormPlugin plugin) {
        if (amountField == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择取数字段。", "RuleTemplateService_0", "taxc-bdtaxr-common"));
            args.setCancel(true);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_advancedconf");
        parameter.setCustomParam("entityId", tableEntityId);
        parameter.setCustomParam("fieldname", amountField.getString("fieldname"));
        parameter.setCustomParam("advancedconfjson", conf.getAdvancedConfJson());
        parameter.setCustomParam("datatype", conf.getDataType());
        parameter.setCustomParam("vatrate", conf.getVatRate());
        parameter.setCustomParam("convert_rate_json", conf.getConvertExrateJson());
        parameter.setCustomParam("row", focusRow);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "setadvancedconf" + entryKey.replaceFirst("^entryentity", "")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** A newly chosen field starts without advanced settings. */
    public static void setAdvanceConfDefaultValue(IDataModel model, int rowIndex, DynamicObject tableType, DynamicObject amountField,
                                                  String confField, String confJsonField) {
        model.setValue(confField, null, rowIndex);
        model.setValue(confJsonField, null, rowIndex);
    }
}
