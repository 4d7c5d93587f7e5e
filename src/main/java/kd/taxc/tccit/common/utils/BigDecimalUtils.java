/*
 * Checks amounts against a fixed upper bound for amounts.
 */
package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {


    /**
     * 金额的最大值
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");

    /**
     * 金额过大
     * @param amount 金额
     * @return true=超过 false=未超过
     */
    public static boolean largeMaxValue(BigDecimal amount){
        // A null amount counts as within bounds, and compareTo ignores scale, so the bound itself
        // passes at any scale.
        if (amount == null) {
            return false;
        }
        return amount.compareTo(MAX_VALUE) > 0;
    }
}
