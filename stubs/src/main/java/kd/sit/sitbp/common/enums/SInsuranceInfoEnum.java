// Replacement of the SIT base library (kd.sit.sitbp): common social insurance texts.
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;

public enum SInsuranceInfoEnum {
    COMMON_QUOTES(new SITI18NParam("“{0}”", "SInsuranceInfoEnum_0", "sit-sitbp-common"));

    private final SITI18NParam text;

    SInsuranceInfoEnum(SITI18NParam text) {
        this.text = text;
    }

    public String getErrInfo(Object... args) {
        return text.loadKDString(args);
    }
}
