// Replacement of the base tax module: the rule kinds of the rule templates and the entity of each kind's rules.
package kd.taxc.bdtaxr.common.constant;

/** Entity numbers chosen here: tccit_reduce_rule and tccit_income_rule. */
public enum RuleTypeEnum {
    REDUCE("tccit_reduce_rule"),
    INCOME("tccit_income_rule");

    private final String entry;

    RuleTypeEnum(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }
}
