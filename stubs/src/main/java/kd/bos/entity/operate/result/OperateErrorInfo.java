// Stand-in of the host platform: one error of an operation (level, the object's pk, message).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private ErrorLevel level;
    private Object pkValue;
    private String message;

    public OperateErrorInfo() {
    }

    /**
     * This stub drops the errorCode argument, while the host class keeps it as the error's code.
     */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.level = level;
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
