// Stand-in of the host platform: the result of a service call (success, message, data).
package kd.bos.entity.api;

public class ApiResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private Object data;

    public boolean getSuccess() {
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
