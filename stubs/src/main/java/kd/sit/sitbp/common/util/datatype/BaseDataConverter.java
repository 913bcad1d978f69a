// Replacement of the SIT base library (kd.sit.sitbp): converts imported or API values to the
// type a field needs. Null or blank gives null.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.util.Date;

import stubs.platform.Values;

public class BaseDataConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        Object result;
        if (type == String.class) {
            result = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        } else if (type == Long.class) {
            result = Values.toLong(value);
        } else if (type == Integer.class) {
            result = (int) Values.toLong(value);
        } else if (type == Boolean.class) {
            result = Values.toBoolean(value);
        } else if (type == Date.class) {
            result = Values.toDate(value);
        } else {
            result = type.cast(value);
        }
        return (T) result;
    }
}
