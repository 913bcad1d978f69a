// Replacement of the SIT base library (kd.sit.sitbp): how a column shows its value, coded by the
// data type id.
package kd.sit.sitbp.common.enums;

public enum SITShowType {
    TEXT(SitDataTypeEnum.TEXT),
    AMOUNT(SitDataTypeEnum.AMOUNT),
    NUM(SitDataTypeEnum.NUMBER),
    DATE(SitDataTypeEnum.DATE);

    private final String code;

    SITShowType(SitDataTypeEnum dataType) {
        this.code = String.valueOf(dataType.getId());
    }

    public String getCode() {
        return code;
    }
}
