// Replacement of the SIT base library (kd.sit.sitbp): text to double and number formatting.
package kd.sit.sitbp.common.util.datatype;

import java.text.DecimalFormat;

public class DoubleConverter {
    /** The value as a Double; null when it is empty or not a number. */
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? null : Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value in a DecimalFormat pattern such as "###,##0.00"; "" for null. */
    public String format(Object value, String pattern) {
        return value == null ? "" : new DecimalFormat(pattern).format(value);
    }
}
