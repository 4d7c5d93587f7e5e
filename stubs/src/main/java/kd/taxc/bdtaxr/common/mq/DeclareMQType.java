// Replacement of the base tax module: what a declaration message is about.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DRAFT
}
