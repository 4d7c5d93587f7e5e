// Replacement of the base tax module: amount arithmetic where a missing value counts as zero.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

public class BigDecimalUtil {
    /** A number or numeric text as a BigDecimal; null and anything not numeric give zero. */
    public static BigDecimal toBigDecimal(Object value) {
        return DynamicObject.toBigDecimal(value);
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal addObjects(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            sum = sum.add(toBigDecimal(v));
        }
        return sum;
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    /** The product rounded half up to {@code scale} decimals. */
    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** The amount in a {@link DecimalFormat} pattern such as "0.00#". */
    public static String format(BigDecimal value, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(toBigDecimal(value));
    }
}
