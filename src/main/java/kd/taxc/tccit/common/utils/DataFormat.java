package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Display formats of the draft grids.
 */
public class DataFormat {

    /**
     * Adds thousands separators and keeps the decimals as given, e.g. "1234567.50" gives
     * "1,234,567.50" and "-1234" gives "-1,234". Blank text is returned as it is.
     */
    public static String formatMicrometer(String text) {
        // Null, "" and whitespace-only text are returned unchanged.
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // Text that is not a number throws NumberFormatException. Surrounding spaces are trimmed
        // first.
        BigDecimal value = new BigDecimal(text.trim());
        // A negative scale is counted as zero decimals, e.g. "1E+3" gives "1,000".
        int scale = Math.max(value.scale(), 0);
        // The pattern is given as many decimal places as the value has, e.g. "12.345" gives
        // "#,##0.000".
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Shows a percentage value with a percent sign, e.g. "15" gives "15%" and "12.34" gives
     * "12.34%"; callers pass the value already multiplied by 100. Blank text is returned as it is.
     */
    public static String formatRate(String text) {
        // Blank text is returned unchanged, so an empty cell shows no bare "%".
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // Does not multiply, e.g. "0.15" gives "0.15%".
        return text.trim() + "%";
    }
}
