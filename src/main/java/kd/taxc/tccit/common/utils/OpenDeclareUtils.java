package kd.taxc.tccit.common.utils;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens a sheet of the annual declaration (申报表) inside the declaration page, the way
 * OpenDraftService opens a draft sheet.
 */
public class OpenDeclareUtils {

    /**
     * Id of the declaration page that the sheet opens in.
     */
    private static final String DECLARE_FORM = "bdtaxr_declare_old";
    /**
     * The panel of the current view that the page is shown in.
     */
    private static final String TARGET_KEY = "flexpanelap2";

    /**
     * The view's own custom params (orgid, skssqq, skssqz, ...) are passed on, with the sheet
     * number or name in "sheetname" and whether the sheet is to be recalculated in "refresh".
     */
    public static void openDeclarePage(IFormView view, String number, String refresh) {
        // The opened page receives the caller's orgid, skssqq and skssqz from these params.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        params.put("sheetname", number);
        params.put("refresh", refresh);
        // Selects the annual enterprise income tax return template.
        params.put("templatetype", "qysdsnb");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParams(params);
        formShowParameter.setFormId(DECLARE_FORM);
        // InContainer shows the page inside TARGET_KEY of the current view rather than as a new
        // window.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        view.showForm(formShowParameter);
    }
}
