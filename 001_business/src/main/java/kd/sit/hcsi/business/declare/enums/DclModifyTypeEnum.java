/*
 * Maps each declaration change type code, A to D, to the HCSIErrInfoEnum entry that supplies its
 * display text. getCodeAndDescMap builds a new map on every call, so callers may change the result
 * without affecting the enum. The codes are distinct, so no entry overwrites another. Callers look
 * up a code's text through this map, and an unknown code gives null.
 */
package kd.sit.hcsi.business.declare.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * <p>申报名单规则-申报变更类型（hcsi_sinsurdclrule.entryentity.modifytype）</p>
 */
public enum DclModifyTypeEnum {

    /**
     * 增员
     */
    ADD_NUMBER("A", HCSIErrInfoEnum.DCL_ADD_NUMBER),
    /**
     * 减员
     */
    SUBTRACT_NUMBER("B", HCSIErrInfoEnum.DCL_SUBTRACT_NUMBER),
    /**
     * 基数调整
     */
    ADJUST_BASE("C", HCSIErrInfoEnum.DCL_ADJUST_BASE),
    /**
     * 参保险种变更
     */
    MODIFY_INSURE_TYPE("D", HCSIErrInfoEnum.DCL_MODIFY_INSURE_TYPE);

    private final String code;

    private final HCSIErrInfoEnum desc;

    DclModifyTypeEnum(String code, HCSIErrInfoEnum desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public HCSIErrInfoEnum getDesc() {
        return desc;
    }

    /**
     * 申报变更类型代码与描述的映射，按声明顺序
     */
    public static Map<String, HCSIErrInfoEnum> getCodeAndDescMap() {
        // A LinkedHashMap sized to the number of constants keeps iteration in declaration order,
        // A, B, C, D.
        Map<String, HCSIErrInfoEnum> codeAndDescMap = new LinkedHashMap<>(values().length);
        for (DclModifyTypeEnum modifyType : values()) {
            codeAndDescMap.put(modifyType.getCode(), modifyType.getDesc());
        }
        return codeAndDescMap;
    }
}
