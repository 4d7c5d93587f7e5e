// Replacement of the base tax module: the preferential project types (tpo_discount_tree.projtype) and their rates.
package kd.taxc.bdtaxr.common.enums;

import java.math.BigDecimal;

/**
 * Codes and rates chosen here from how the engines use them: the rate is the share of the amount
 * that the preference covers in the first year; the engines work out the later years of the
 * staged types (5, 7, 8, 13) themselves.
 */
public enum DiscountType {
    EXEMPT("1", "1"),
    INCOME_REDUCED("2", "0.1"),
    ADD_DEDUCTION("3", "1"),
    HALVED("4", "0.5"),
    THREE_FREE_THREE_HALVED("5", "1"),
    TECH_TRANSFER("6", "0.5"),
    TWO_FREE_THREE_HALVED("7", "1"),
    FIVE_FREE_FIVE_HALVED("8", "1"),
    HALF_OR_FULL("9", "0.5"),
    ADD_DEDUCTION_75("10", "0.75"),
    TECH_TRANSFER_20M("12", "0.5"),
    TEN_YEARS_FREE("13", "1");

    private final String code;
    private final BigDecimal rate;

    DiscountType(String code, String rate) {
        this.code = code;
        this.rate = new BigDecimal(rate);
    }

    /** The rate of a project type; zero for an unknown type. */
    public static BigDecimal getRate(String code) {
        for (DiscountType t : values()) {
            if (t.code.equals(code)) {
                return t.rate;
            }
        }
        return BigDecimal.ZERO;
    }
}
