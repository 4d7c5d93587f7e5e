package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * Computes the amount of one cell of a summary: the row code and the column (period) type, for
 * the org and period in the custom parameters.
 */
public interface CalAmount {

    /**
     * The result is an Object, so each caller must know the type of the cell it asks for.
     */
    Object calcAmount(String code, String periodType, Map<String, Object> customParams);
}
