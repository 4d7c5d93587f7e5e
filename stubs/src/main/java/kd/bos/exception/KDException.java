// Stand-in of the host platform: the host's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    /**
     * The args are dropped in this stub, while the host exception fills them into the code's
     * message.
     */
    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage());
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
