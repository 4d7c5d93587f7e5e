// Replacement of the base tax module: the outcome of a check on a declaration change: the message and whether it passes.
package kd.taxc.bdtaxr.common.refactor.formula.verify;

import java.io.Serializable;

public class CheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String message;
    private final boolean pass;

    public CheckResult(String message, boolean pass) {
        this.message = message;
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public boolean isPass() {
        return pass;
    }
}
