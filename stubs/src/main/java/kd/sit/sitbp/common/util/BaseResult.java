// Replacement of the SIT base library (kd.sit.sitbp): a result with its data or message, and the
// map form of a service result.
package kd.sit.sitbp.common.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BaseResult<T> implements Serializable {
    private final boolean success;
    private final String message;
    private final T data;

    private BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /** A new map with "success", "status", "message" and "data". */
    public static Map<String, Object> packageResult(boolean success, int status, String message, Object data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("status", status);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
