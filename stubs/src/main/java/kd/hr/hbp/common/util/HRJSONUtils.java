// Stand-in for the host platform: JSON helpers of the HR base library.
package kd.hr.hbp.common.util;

public class HRJSONUtils {
    /** A custom parameter's value as a Long (numbers and numeric text), else null. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        try {
            return text.isEmpty() ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
