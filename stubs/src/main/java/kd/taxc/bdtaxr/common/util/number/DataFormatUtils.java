// Replacement of the base tax module: amounts as display text.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DataFormatUtils {
    /** An amount with thousands separators and two decimals ("1234567.5" gives "1,234,567.50"); blank gives "". */
    public static String formatMicrometer(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return "";
        }
        DecimalFormat df = new DecimalFormat("#,##0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(new BigDecimal(amount.trim()));
    }
}
