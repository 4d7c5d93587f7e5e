// Replacement of the base tax module: what happened, in a declaration message.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQEvent {
    SAVE
}
