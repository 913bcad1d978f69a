// Replacement of the SIT base library (kd.sit.sitbp): the preset data types of insurance items, by
// the ids of their data type records.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    NUMBER(1010L),
    AMOUNT(1020L),
    TEXT(1030L),
    DATE(1040L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
