// Replacement of the base tax module: the step reached by a draft wizard, read from and written to its draft bill.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;

/**
 * The draft bill is found from the page parameters: "templatetype" (a draft template such as
 * "qysdsnb_dg" means the "draft_qysdsnb" bill; "qysdsnb" by default) and "draftpurpose" ("nssb"
 * by default); "focuspage" is the step being opened.
 */
public class DeclareStepsUtils {

    /** The step the period's draft bill has reached; 0 when there is no bill. */
    public static Integer getStatus(Map<String, Object> params, String orgId, String startDate, String endDate) {
        DynamicObject bill = StatusUtils.queryOne(templateType(params), orgId, startDate, endDate, purpose(params));
        return bill == null || bill.getString("status").isEmpty() ? 0 : Integer.valueOf(bill.getString("status"));
    }

    /** Records the step being opened as reached, on the bill and in the parent wizard's page cache. */
    public static void updateStatus(Map<String, Object> params, String orgId, String startDate, String endDate, IFormView view) {
        String focusPage = String.valueOf(params.get("focuspage"));
        StatusUtils.updateStatus(templateType(params), orgId, startDate, endDate, focusPage, purpose(params));
        params.put("status", focusPage);
        if (view.getParentView() != null) {
            view.getParentView().getPageCache().put("status", focusPage);
        }
    }

    /** Moves the parent wizard (of {@code size} steps) back to the reached step and shown step. */
    public static void resetParentSteps(int size, String status, String focusPage, IFormView view) {
        DraftStepsUtils.resetSteps(size, status, focusPage, view.getParentView() != null ? view.getParentView() : view);
    }

    private static String templateType(Map<String, Object> params) {
        String type = String.valueOf(params.getOrDefault("templatetype", "qysdsnb"));
        return type.startsWith("draft_") ? type : "draft_" + type.replace("_dg", "");
    }

    private static String purpose(Map<String, Object> params) {
        Object purpose = params.get("draftpurpose");
        return purpose == null ? "nssb" : purpose.toString();
    }
}
