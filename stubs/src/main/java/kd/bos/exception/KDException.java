package kd.bos.exception;

/**
 * Stand-in of the platform's base exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        // Unlike the platform's KDException, this stub keeps no error code, only the message.
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
    }
}
