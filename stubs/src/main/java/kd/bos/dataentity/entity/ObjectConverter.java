// Stand-in for the host platform: converts simple values between types.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean nullAsDefault) {
        if (value == null) {
            if (!nullAsDefault) {
                return null;
            }
            value = 0;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        String text = String.valueOf(value).trim();
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(text.isEmpty() ? 0L : new BigDecimal(text).longValue());
        }
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf(text.isEmpty() ? 0 : new BigDecimal(text).intValue());
        }
        if (type == BigDecimal.class) {
            return (T) (text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text));
        }
        if (type == String.class) {
            return (T) text;
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
        }
        return (T) value;
    }
}
