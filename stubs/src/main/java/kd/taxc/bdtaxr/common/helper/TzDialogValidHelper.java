// Replacement of the base tax module: checks of the adjustment dialogs.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TzDialogValidHelper {
    /**
     * Every row of the entry whose adjusted total differs from its original amount needs an
     * adjustment explanation; the first row without one is reported and false returned.
     */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String entryKey, String explainField, String totalField, String amountField) {
        IDataModel model = plugin.getModel();
        int row = 0;
        for (DynamicObject entry : model.getEntryEntity(entryKey)) {
            row++;
            BigDecimal total = entry.getBigDecimal(totalField);
            BigDecimal amount = entry.getBigDecimal(amountField);
            String explain = entry.getString(explainField);
            if (total.compareTo(amount) != 0 && explain.trim().isEmpty()) {
                plugin.getView().showErrorNotification(String.format("第%s行已调整，请填写调整说明。", row));
                return false;
            }
        }
        return true;
    }
}
