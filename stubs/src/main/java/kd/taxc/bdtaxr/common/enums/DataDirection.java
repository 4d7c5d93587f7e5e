// Replacement of the base tax module: the direction a rule reads a ledger amount in.
package kd.taxc.bdtaxr.common.enums;

/** Codes chosen here: "1" debit, "2" credit. */
public enum DataDirection {
    DEBIT("1", "借方"),
    CREDIT("2", "贷方");

    private final String code;
    private final String description;

    DataDirection(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /** The description of a direction code; empty for an unknown code. */
    public static String getDescription(String code) {
        for (DataDirection d : values()) {
            if (d.code.equals(code)) {
                return d.description;
            }
        }
        return "";
    }
}
