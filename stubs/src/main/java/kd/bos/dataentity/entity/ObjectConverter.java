// Stand-in for the host platform: converts simple values between types.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

import stubs.platform.Values;

/**
 * Null yields null, or 0 converted under nullAsDefault; records convert as their key; unlisted
 * target types return the value unchanged.
 */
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
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(Values.toLong(value));
        }
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf((int) Values.toLong(value));
        }
        if (type == BigDecimal.class) {
            BigDecimal decimal = Values.toDecimal(value);
            return (T) (decimal == null ? BigDecimal.ZERO : decimal);
        }
        if (type == String.class) {
            return (T) String.valueOf(value).trim();
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) Boolean.valueOf(Values.toBoolean(value));
        }
        return (T) value;
    }
}
