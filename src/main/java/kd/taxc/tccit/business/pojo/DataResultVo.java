package kd.taxc.tccit.business.pojo;

/**
 * Result of a check or a batch step: a success flag, a message and an optional data object the
 * caller casts to what the step produced (a TaxableListDto, a map, a bill).
 */
public class DataResultVo {

    /**
     * The flag is a boxed Boolean and the constructor accepts null. Compare it with
     * Boolean.TRUE.equals rather than unboxing it.
     */
    private Boolean success;
    private String message;
    private Object data;

    public DataResultVo(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /** Success without a message: callers read a message on a success as a warning to pass on. */
    public static DataResultVo ok() {
        return new DataResultVo(Boolean.TRUE, null, null);
    }

    public static DataResultVo success(String message) {
        return new DataResultVo(Boolean.TRUE, message, null);
    }

    public static DataResultVo success(String message, Object data) {
        return new DataResultVo(Boolean.TRUE, message, data);
    }

    public static DataResultVo fail(String message) {
        return new DataResultVo(Boolean.FALSE, message, null);
    }

    /**
     * Data is not tied to the flag: a failure may carry it and a success may lack it.
     */
    public static DataResultVo fail(String message, Object data) {
        return new DataResultVo(Boolean.FALSE, message, data);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    /**
     * This is the only setter. Data can be attached after the result is built, but the flag and
     * message cannot be changed.
     */
    public void setData(Object data) {
        this.data = data;
    }
}
