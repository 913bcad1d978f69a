/*
 * Defines nine list-level operations on calculation details, each pairing an operation key with a
 * localized name. Because it implements ISocialOperationEnum, getSocialOperationEnum can resolve a
 * key such as "donothing_push" to OP_PUSH when this class is among the classes it is given.
 */
package kd.sit.hcsi.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * 社保明细（hcsi_calperson）列表上的操作
 */
public enum SocialOperationEnum implements ISocialOperationEnum {

    OP_ADJUSTDETAIL("donothing_adjustdetail", new SITI18NParam("调整明细", "SocialOperationEnum_0", "sit-hcsi-business")),
    OP_EXPORTDETAIL("donothing_exportdetail", new SITI18NParam("引出明细", "SocialOperationEnum_1", "sit-hcsi-business")),
    /**
     * This is the one key here without the donothing_ prefix. Keys should stay unique within the
     * enum, because a lookup returns the first constant that matches.
     */
    OP_IMPORT_ADJUSTDATA("import_adjustdata", new SITI18NParam("引入调整数据", "SocialOperationEnum_2", "sit-hcsi-business")),
    OP_AUDIT("donothing_audit", new SITI18NParam("审核", "SocialOperationEnum_3", "sit-hcsi-business")),
    OP_UNAUDIT("donothing_unaudit", new SITI18NParam("反审核", "SocialOperationEnum_4", "sit-hcsi-business")),
    OP_DELETE("donothing_delete", new SITI18NParam("删除", "SocialOperationEnum_5", "sit-hcsi-business")),
    OP_PUSH("donothing_push", new SITI18NParam("推送", "SocialOperationEnum_6", "sit-hcsi-business")),
    OP_UNPUSH("donothing_unpush", new SITI18NParam("撤回", "SocialOperationEnum_7", "sit-hcsi-business")),
    OP_CAL_PERSON_RECAL("donothing_calpersonrecal", new SITI18NParam("重新计算", "SocialOperationEnum_8", "sit-hcsi-business"));

    private final String operationKey;

    private final SITI18NParam operationName;

    SocialOperationEnum(String operationKey, SITI18NParam operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    @Override
    public String getOperationKey() {
        return operationKey;
    }

    @Override
    public String getOperationName() {
        // The name is resolved through SITI18NParam on every call rather than stored as fixed
        // text.
        return operationName.loadKDString();
    }
}
