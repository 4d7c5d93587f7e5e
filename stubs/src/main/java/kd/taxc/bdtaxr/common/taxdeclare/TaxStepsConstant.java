// Replacement of the base tax module: the steps of the draft wizards: step number -> the form shown at that step.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quarterly wizard: policy, the accounts the engines drafted (the engines run on leaving the
 * policy; leaving the accounts checks their adjustments), calculation (a tab page that holds the
 * calculation page "tccit_seasonal_calc_page" and the apportion page). The annual wizard: policy
 * confirmation, the three draft steps (profit, adjustments, tax), the declaration, the branch
 * policy and the branch profit step. The form ids are those the application names for them; the
 * account tree's ("tccit_account_select", of NewAccountSelectFormPlugin) is a plain choice.
 */
public class TaxStepsConstant {
    private static final Map<String, String> TCCIT_SEASONAL = new LinkedHashMap<>();
    private static final Map<String, String> TCCIT_YEAR = new LinkedHashMap<>();

    static {
        TCCIT_SEASONAL.put("1", "tccit_seasonal_policy");
        TCCIT_SEASONAL.put("2", "tccit_account_select");
        TCCIT_SEASONAL.put("3", "tccit_seasonal_calc_select");

        TCCIT_YEAR.put("1", "tccit_policy_confirm");
        TCCIT_YEAR.put("2", "tccit_draft_edit");
        TCCIT_YEAR.put("3", "tccit_draft_edit");
        TCCIT_YEAR.put("4", "tccit_draft_edit");
        TCCIT_YEAR.put("5", "tccit_declare_show");
        TCCIT_YEAR.put("6", "tccit_branch_confpolicy");
        TCCIT_YEAR.put("7", "tccit_branch_year_profit");
    }

    public static Map<String, String> getTccitSeasonal() {
        return Collections.unmodifiableMap(TCCIT_SEASONAL);
    }

    public static Map<String, String> getTccitYear() {
        return Collections.unmodifiableMap(TCCIT_YEAR);
    }
}
