// Replacement of the SIT base library (kd.sit.sitbp): the preset rounding modes of insurance
// items, by the ids of their rounding records.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;

public enum DataRoundEnum {
    ROUND_HALF_UP(1010L, BigDecimal.ROUND_HALF_UP),
    ROUND_UP(1020L, BigDecimal.ROUND_UP),
    ROUND_DOWN(1030L, BigDecimal.ROUND_DOWN);

    private final long id;
    private final int round;

    DataRoundEnum(long id, int round) {
        this.id = id;
        this.round = round;
    }

    /** The BigDecimal rounding mode of the record; half up when it is not a preset one. */
    public static Integer roundById(long id) {
        for (DataRoundEnum e : values()) {
            if (e.id == id) {
                return e.round;
            }
        }
        return BigDecimal.ROUND_HALF_UP;
    }
}
