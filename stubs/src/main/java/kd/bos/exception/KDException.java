// Stand-in for the host platform: the platform's unchecked exception.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        return args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
