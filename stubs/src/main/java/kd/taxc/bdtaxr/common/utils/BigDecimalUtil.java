// Replacement of the base tax module: small BigDecimal helpers where null counts as zero.
package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : a;
        BigDecimal y = b == null ? BigDecimal.ZERO : b;
        return x.compareTo(y) <= 0 ? x : y;
    }

    /** Rounded half up to {@code scale} decimals. */
    public static BigDecimal setScale(BigDecimal value, int scale) {
        return (value == null ? BigDecimal.ZERO : value).setScale(scale, RoundingMode.HALF_UP);
    }
}
