// Replacement of the SIT base library (kd.sit.sitbp): the result of a task run in batches.
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class BatchResult<T> implements Serializable {
    private final boolean success;
    private final String message;
    private final T data;

    private BatchResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BatchResult<T> success(T data) {
        return new BatchResult<>(true, null, data);
    }

    public static <T> BatchResult<T> fail(String message) {
        return new BatchResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
