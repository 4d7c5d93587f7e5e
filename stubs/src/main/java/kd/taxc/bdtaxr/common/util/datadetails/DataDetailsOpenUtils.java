// Replacement of the base tax module: opens the data-details page that shows the source data
// behind a fetched amount (the rule's table, amount field and conditions, for an org and period).
// The page's form id is the stand-in's choice: bdtaxr_datadetails.
package kd.taxc.bdtaxr.common.util.datadetails;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class DataDetailsOpenUtils {
    public static final String FORM_ID = "bdtaxr_datadetails";

    public static void openDataDetailsPage(boolean viewDetails, Long taxCategory, long orgId, long taxOrgId, Date startDate, Date endDate,
                                           long tableId, String fieldName, String conditionJson, String advancedConfJson, IFormView view) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("viewdetails", viewDetails);
        parameter.setCustomParam("taxcategory", taxCategory);
        parameter.setCustomParam("orgid", orgId);
        parameter.setCustomParam("taxorgid", taxOrgId);
        parameter.setCustomParam("skssqq", startDate == null ? null : format.format(startDate));
        parameter.setCustomParam("skssqz", endDate == null ? null : format.format(endDate));
        parameter.setCustomParam("tableid", tableId);
        parameter.setCustomParam("fieldname", fieldName);
        parameter.setCustomParam("conditionjson", conditionJson);
        parameter.setCustomParam("advancedconfjson", advancedConfJson);
        view.showForm(parameter);
    }
}
