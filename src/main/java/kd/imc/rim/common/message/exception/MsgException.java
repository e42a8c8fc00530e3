package kd.imc.rim.common.message.exception;

/**
 * A business failure of the message API: its code and message go back to the caller as the result.
 */
public class MsgException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String errorCode;
    private final Object data;

    public MsgException(String errorCode, String msg) {
        // Without data, getData gives null.
        this(errorCode, msg, null);
    }

    public MsgException(String errorCode, String msg, Object data) {
        super(msg);
        this.errorCode = errorCode;
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
