// Replacement of the base tax module: moves a draft wizard back to a step.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;

/** The wizard's reached step and shown step are kept in its page cache as "status" and "focuspage". */
public class DraftStepsUtils {

    /** Sets the wizard of {@code size} steps to the reached step {@code status}, showing step {@code focusPage}. */
    public static void resetSteps(int size, String status, String focusPage, IFormView view) {
        view.getPageCache().put("status", status);
        view.getPageCache().put("focuspage", focusPage);
    }
}
