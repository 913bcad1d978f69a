// Replacement of the SIT base library (kd.sit.sitbp): how a pay base is rounded or truncated, by
// the code kept on the insurance standard ("roundtype").
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum TruncationEnum {
    ROUND_YUAN("1", 0, RoundingMode.HALF_UP),
    UP_YUAN("2", 0, RoundingMode.UP),
    DOWN_YUAN("3", 0, RoundingMode.DOWN),
    ROUND_JIAO("4", 1, RoundingMode.HALF_UP),
    UP_JIAO("5", 1, RoundingMode.UP),
    DOWN_JIAO("6", 1, RoundingMode.DOWN);

    private final String code;
    private final int scale;
    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    /** The value rounded by the code; unchanged for an unknown code or a null value. */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        for (TruncationEnum e : values()) {
            if (value != null && e.code.equals(code)) {
                return value.setScale(e.scale, e.mode);
            }
        }
        return value;
    }
}
