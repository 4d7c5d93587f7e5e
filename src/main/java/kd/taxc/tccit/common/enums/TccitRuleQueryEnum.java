package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Rule types shown by the rule sharing screens. code is the share type a sharing screen is opened
 * for (custom param "shareMeType": "yj" quarterly, "hj" annual, "tz" tax books); name is the rule
 * type code stored on the sharing plan's rule rows (same as RuleTypeEnum's names) and, with
 * "list"/"tab" appended, the key of its list and tab. Declaration order is the tab order.
 */
public enum TccitRuleQueryEnum {

    /**
     * Each name must equal a RuleTypeEnum name, because it is the type code stored on the sharing
     * plan rows. Renaming it also renames its list and tab keys.
     */
    PROFITS("yj", "profits"),
    INCOME("yj", "income"),
    DEPRECIATE("yj", "depreciate"),
    YJOTHER("yj", "yjother"),
    /**
     * The annual types start here. They appear in this order as tabs.
     */
    REMINCOME("hj", "remincome"),
    REMPERIOD("hj", "remperiod"),
    REMAJUST("hj", "remajust"),
    SRAJUST("hj", "srajust"),
    ZCAJUST("hj", "zcajust"),
    DSALE("hj", "dsale"),
    OTHER("hj", "other"),
    SSYH("hj", "ssyh"),
    TSSX("hj", "tssx"),
    STANDBOOK("tz", "standbook");

    private String code;
    private String name;

    TccitRuleQueryEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The types of one share type, in declaration order; an unknown code gives an empty list.
     */
    public static List<TccitRuleQueryEnum> getByCode(String code) {
        // A null or unknown code gives an empty list, since no constant has a null code.
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).collect(Collectors.toList());
    }
}
