/*
 * Drives the popup that edits one "other indicators" row for SoftIcQyyhEdit. The caption comes
 * from the row title passed in custom params, and the name and value fields are prefilled from
 * those params. On OK it returns the name, the value (zero when empty), the current time and the
 * original row index to the parent and then closes. Only the OK click returns data.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 软件、集成电路企业优惠情况-其他指标弹窗
 */
public class SoftIcQyyhQtzbPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // preOpenForm runs before the form is shown, so the caption is set on the show parameter
        // itself rather than on the view.
        FormShowParameter fsp =e.getFormShowParameter();
        String title = (String)fsp.getCustomParam(SoftIcQyyhEdit.CDTITLE);
        fsp.setCaption(title);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp =this.getView().getFormShowParameter();
        String name = (String)fsp.getCustomParam("name");
        BigDecimal zbz = (BigDecimal)fsp.getCustomParam(SoftIcQyyhEdit.ZBZ);
        this.getModel().setValue("name",name);
        this.getModel().setValue(SoftIcQyyhEdit.ZBZ,zbz);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(BTN_OK.equals(key)){
            String name = (String) this.getModel().getValue("name");
            BigDecimal zbz =(BigDecimal) this.getModel().getValue(SoftIcQyyhEdit.ZBZ);
            Date modifyDate = new Date();
            FormShowParameter fsp =this.getView().getFormShowParameter();
            // The parent puts the row as an Integer, which is unboxed here and sent back unchanged
            // so the parent updates the same row.
            int row = (int)fsp.getCustomParam(SoftIcQyyhEdit.ROW);

            Map<String,Object> ret= new HashMap<>();
            ret.put(SoftIcQyyhEdit.ZBNAME,name);
            // A cleared value comes back as zero, so the parent row's value never becomes null
            // through this popup.
            ret.put(SoftIcQyyhEdit.ZBZ,zbz ==null ? BigDecimal.ZERO:zbz);
            ret.put(SoftIcQyyhEdit.MODIDY_DATE,modifyDate);
            ret.put(SoftIcQyyhEdit.ROW,row);
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }

    }
}
