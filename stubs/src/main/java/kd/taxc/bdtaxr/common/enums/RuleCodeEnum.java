// Replacement of the base tax module: the data-source rule (tctb_datasource_pkrules basedataid.billno) of each prepayment rule form.
package kd.taxc.bdtaxr.common.enums;

/** Rule codes chosen here. */
public enum RuleCodeEnum {
    PROFITS("tccit_profits_rule", "TCCIT_YJ_PROFITS"),
    DEPRECIATE("tccit_depreciate_rule", "TCCIT_YJ_DEPRECIATE"),
    OTHER("tccit_other_rule", "TCCIT_YJ_OTHER");

    private final String formId;
    private final String ruleType;

    RuleCodeEnum(String formId, String ruleType) {
        this.formId = formId;
        this.ruleType = ruleType;
    }

    /** The rule code of a form, or null when the form has none. */
    public static String getRuleType(String formId) {
        for (RuleCodeEnum e : values()) {
            if (e.formId.equals(formId)) {
                return e.ruleType;
            }
        }
        return null;
    }
}
