// Replacement of the SIT base library (kd.sit.sitbp): the numeric data types of calculation items
// (the same ids as SitDataTypeEnum).
package kd.sit.sitbp.common.enums;

public enum CalDataTypeEnum {
    NUMBER(SitDataTypeEnum.NUMBER.getId()),
    AMOUNT(SitDataTypeEnum.AMOUNT.getId());

    private final long id;

    CalDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
