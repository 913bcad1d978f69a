/*
 * Common contract for operation enums, so one static lookup can search several enum types by
 * operation key.
 */
package kd.sit.hcsi.common.enums;

import java.util.List;

/**
 * 社保操作枚举接口：操作编码与操作名称
 */
public interface ISocialOperationEnum {

    String getOperationKey();

    String getOperationName();

    /**
     * 在给定的枚举类中查找操作编码为 operateKey 的枚举值，找不到返回 null
     */
    static Enum<? extends ISocialOperationEnum> getSocialOperationEnum(
            List<Class<? extends Enum<? extends ISocialOperationEnum>>> enumClasses, String operateKey) {
        if (enumClasses == null || operateKey == null) {
            return null;
        }
        // Classes are searched in list order and the first matching constant wins, so a key
        // defined in two listed enums resolves to the earlier class.
        for (Class<? extends Enum<? extends ISocialOperationEnum>> enumClass : enumClasses) {
            for (Enum<? extends ISocialOperationEnum> operationEnum : enumClass.getEnumConstants()) {
                // The cast holds because every constant's type is bounded by ISocialOperationEnum.
                if (operateKey.equals(((ISocialOperationEnum) operationEnum).getOperationKey())) {
                    return operationEnum;
                }
            }
        }
        return null;
    }
}
