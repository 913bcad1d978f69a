// Replacement of the SIT base library (kd.sit.sitbp): the calculation rules of an insurance type,
// by the value of the "calrule" combo; NONE for any other value.
package kd.sit.sitbp.common.cal.enums;

public enum CalRuleEnum {
    PBASE_PRATE_PFIXED("1"),
    CBASE_CRATE_CFIXED("2"),
    PBASE_PRATE("3"),
    CBASE_CRATE("4"),
    PFIXED("5"),
    CFIXED("6"),
    NONE("");

    private final String seq;

    CalRuleEnum(String seq) {
        this.seq = seq;
    }

    public static CalRuleEnum getEnumBySeq(String seq) {
        for (CalRuleEnum e : values()) {
            if (e.seq.equals(seq)) {
                return e;
            }
        }
        return NONE;
    }
}
