// Replacement of the SIT base library (kd.sit.sitbp): string helpers.
package kd.sit.sitbp.common.util;

public class SITStringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null or "" (blanks are text). */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
