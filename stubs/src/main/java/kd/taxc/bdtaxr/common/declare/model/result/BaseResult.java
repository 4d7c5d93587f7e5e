// Replacement of the base tax module: the reply of a base-module service called by name: code, message, data.
package kd.taxc.bdtaxr.common.declare.model.result;

import java.io.Serializable;

/** A bean, so a reply travels as JSON; the code {@link #OK} means success. */
public class BaseResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String OK = "200";

    private String code;
    private String message;
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
