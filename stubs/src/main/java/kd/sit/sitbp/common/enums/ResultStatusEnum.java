// Replacement of the SIT base library (kd.sit.sitbp): status codes of service results.
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    INFO(200),
    ERROR(500);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
