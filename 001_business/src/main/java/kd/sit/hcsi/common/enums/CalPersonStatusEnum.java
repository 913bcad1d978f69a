/*
 * Maps each calstatus code of a calculation detail to a localized label. The constant list is the
 * only source of valid codes, and getDescByCode scans it in order.
 */
package kd.sit.hcsi.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * 社保明细（hcsi_calperson）计算状态 calstatus
 */
public enum CalPersonStatusEnum {

    CALCULATED("0", new SITI18NParam("已计算", "CalPersonStatusEnum_0", "sit-hcsi-business")),
    CAL_FAILED("1", new SITI18NParam("计算失败", "CalPersonStatusEnum_1", "sit-hcsi-business")),
    AUDITED("2", new SITI18NParam("已审核", "CalPersonStatusEnum_2", "sit-hcsi-business"));

    private final String code;

    private final SITI18NParam desc;

    CalPersonStatusEnum(String code, SITI18NParam desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * 未知的状态码返回 null
     */
    public static String getDescByCode(String calStatus) {
        // Checks each of the three constants in turn: "2" matches AUDITED and returns its label,
        // while null or "3" matches none and falls through to null.
        for (CalPersonStatusEnum statusEnum : values()) {
            if (statusEnum.code.equals(calStatus)) {
                return statusEnum.getDesc();
            }
        }
        return null;
    }
}
