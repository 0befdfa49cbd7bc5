package kd.bos.exception;

/**
 * Stand-in of the platform's error code: the message pattern of a code.
 */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        // The platform's ErrorCode keeps the code for getCode; this stub drops it.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
