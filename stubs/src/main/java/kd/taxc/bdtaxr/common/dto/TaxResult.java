// Replacement of the base tax module: the result of a base-module service: success flag, data and message.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class TaxResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private T data;

    public TaxResult() {
    }

    public TaxResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, null, data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
