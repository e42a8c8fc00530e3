// Stand-in for the host platform's business exception (kd.bos); not the platform's code.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(null, new ErrorCode("bos.bizerror", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
