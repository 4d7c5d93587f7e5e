// Replacement of the base tax module: the returns that tax provisions are created from.
package kd.taxc.bdtaxr.common.enums;

public enum AccrualListEnum {
    /** The quarterly enterprise income tax return. */
    QYSDSJB
}
