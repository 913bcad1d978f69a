/*
 * Maps each social-insurance calculation failure to a numeric code and a localizable message. The
 * 22 constants run from 1100000 to 1100021, and each holds a default text, a resource key and the
 * resource domain "sit-hcsi-business". Callers read the code as a decimal string through
 * getErrCode. They read the message through getErrInfo, filling any {n} markers with arguments in
 * order, or read it as a LocaleString.
 */
package kd.sit.hcsi.business.cal.errInfo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.hcsi.business.caladjust.errinfo.IHCSIErrInfoEnum;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * 社保计算（发起计算、更新人员并计算、重新计算、推送）结果错误码-错误提示集合
 */
public enum CalApiResultErrInfoEnum implements IHCSIErrInfoEnum {

    /**
     * 系统异常，其错误码即为 ApiResult 的失败码
     */
    SYSTEM_ERROR(1100000L, new SITI18NParam("系统异常，请联系管理员。"
    , "CalApiResultErrInfoEnum_0", "sit-hcsi-business")),
    /**
     * 编码规则异常，提示内容由调用方传入
     */
    CODE_RULE_GEN_ERROR(1100001L, new SITI18NParam("编码规则异常，请联系管理员。"
    , "CalApiResultErrInfoEnum_1", "sit-hcsi-business")),
    /**
     * 许可校验结果，提示内容来自许可校验
     */
    CERT_CHECK_ERROR(1100002L, new SITI18NParam("许可校验不通过，无法计算。"
    , "CalApiResultErrInfoEnum_2", "sit-hcsi-business")),
    /**
     * Its text has no placeholders, so the no-argument getErrInfo gives the full message.
     */
    CERT_CHECK_WARN(1100003L, new SITI18NParam("许可校验提示。"
    , "CalApiResultErrInfoEnum_3", "sit-hcsi-business")),
    /**
     * {0} 社保期间名称，{1} 参保单位名称，{2} 重合的险种名称
     */
    EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED(1100004L, new SITI18NParam("社保期间“{0}”、参保单位“{1}”已存在包含险种“{2}”的社保计算任务，请使用“更新人员并计算”功能。"
    , "CalApiResultErrInfoEnum_4", "sit-hcsi-business")),
    /**
     * {0} 参保单位名称，{1} 社保期间名称
     */
    NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED(1100005L, new SITI18NParam("参保单位“{0}”在社保期间“{1}”不存在可计算的社保档案。"
    , "CalApiResultErrInfoEnum_5", "sit-hcsi-business")),
    /**
     * {0} 参保单位名称（以“、”连接），{1} 社保期间名称
     */
    NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED(1100006L, new SITI18NParam("参保单位“{0}”在社保期间“{1}”未关联有效的参保标准，无法计算。"
    , "CalApiResultErrInfoEnum_6", "sit-hcsi-business")),
    /**
     * {0} 任务编码，{1} 参保单位名称，{2} 社保期间名称
     */
    NOT_EXISTS_FILE_FOR_TASK(1100007L, new SITI18NParam("{0}：参保单位“{1}”在社保期间“{2}”不存在可计算的社保档案。"
    , "CalApiResultErrInfoEnum_7", "sit-hcsi-business")),
    /**
     * {0} 任务编码，{1} 参保单位名称（以“、”连接），{2} 社保期间名称
     */
    NOT_EXISTS_STANDARD_FOR_TASK(1100008L, new SITI18NParam("{0}：参保单位“{1}”在社保期间“{2}”未关联有效的参保标准，无法计算。"
    , "CalApiResultErrInfoEnum_8", "sit-hcsi-business")),
    /**
     * {0} 任务编码
     */
    CAL_TASK_CLOSED(1100009L, new SITI18NParam("{0}：社保计算任务已关闭，不能进行计算。"
    , "CalApiResultErrInfoEnum_9", "sit-hcsi-business")),
    /**
     * No placeholders. It covers the case where every selected detail is excluded, while
     * CAL_PERSON_FILE_PARTED_STOPPED covers the case where only some are.
     */
    CAL_PERSON_FILE_STOPPED(1100010L, new SITI18NParam("所选社保明细的社保档案均已停止缴纳或失效，无法计算。"
    , "CalApiResultErrInfoEnum_10", "sit-hcsi-business")),
    /**
     * {0} 所选明细数，{1} 档案已停止缴纳或失效的明细数
     */
    CAL_PERSON_FILE_PARTED_STOPPED(1100011L, new SITI18NParam("共{0}条社保明细，其中{1}条的社保档案已停止缴纳或失效，不参与计算。"
    , "CalApiResultErrInfoEnum_11", "sit-hcsi-business")),
    /**
     * No placeholders. It is the all-excluded counterpart of CAL_PERSON_HAS_EXCLUDE, which takes
     * the two counts.
     */
    CAL_PERSON_HAS_NO_RIGHT(1100012L, new SITI18NParam("所选社保明细均不在权限范围内或状态不为“已计算/计算失败”，无法计算。"
    , "CalApiResultErrInfoEnum_12", "sit-hcsi-business")),
    /**
     * {0} 所选明细数，{1} 排除的明细数
     */
    CAL_PERSON_HAS_EXCLUDE(1100013L, new SITI18NParam("共{0}条社保明细，其中{1}条不在权限范围内或状态不为“已计算/计算失败”，已排除。"
    , "CalApiResultErrInfoEnum_13", "sit-hcsi-business")),
    /**
     * Same wording as CAL_TASK_CLOSED but without the task-code marker, so it needs no arguments.
     */
    CAL_PERSON_CLOSED(1100014L, new SITI18NParam("社保计算任务已关闭，不能进行计算。"
    , "CalApiResultErrInfoEnum_14", "sit-hcsi-business")),
    /**
     * {0} 参保单位名称（以“、”连接）
     */
    CAL_PERSON_STANDARD_ERROR(1100015L, new SITI18NParam("参保单位“{0}”在当前社保期间未关联有效的参保标准，无法计算。"
    , "CalApiResultErrInfoEnum_15", "sit-hcsi-business")),
    /**
     * No placeholders. One message covers an invalid detail list, push type or entity code alike.
     */
    CAL_PERSON_PUSH_PARAMS_ERROR(1100016L, new SITI18NParam("推送参数错误：社保明细、推送类型或实体编码无效。"
    , "CalApiResultErrInfoEnum_16", "sit-hcsi-business")),
    /**
     * {0} 社保期间id
     */
    PERIOD_NOT_EXISTS(1100017L, new SITI18NParam("社保期间“{0}”不存在或不可用。"
    , "CalApiResultErrInfoEnum_17", "sit-hcsi-business")),
    /**
     * {0} 参保单位id
     */
    WELFARE_PAYER_NOT_EXISTS(1100018L, new SITI18NParam("参保单位“{0}”不存在、不可用或不在权限范围内。"
    , "CalApiResultErrInfoEnum_18", "sit-hcsi-business")),
    /**
     * {0} 险种id
     */
    WELFARE_TYPE_NOT_EXISTS(1100019L, new SITI18NParam("险种“{0}”不存在或不可用。"
    , "CalApiResultErrInfoEnum_19", "sit-hcsi-business")),
    /**
     * {0} 社保期间名称，{1} 参保单位名称
     */
    TASK_NOT_EXISTS(1100020L, new SITI18NParam("社保期间“{0}”、参保单位“{1}”不存在社保计算任务，请先发起计算。"
    , "CalApiResultErrInfoEnum_20", "sit-hcsi-business")),
    /**
     * {0} 任务编码，{1} 正在执行的操作名称
     */
    TASK_LOCKED(1100021L, new SITI18NParam("{0}：社保计算任务正在{1}中，请稍后再试。"
    , "CalApiResultErrInfoEnum_21", "sit-hcsi-business")),
    /**
     * The lone semicolon ends the constant list. New constants go above it, continuing the code
     * sequence (next 1100022L) and the resource key suffix (next _22).
     */
    ;

    /**
     * Stored as a Long but only exposed as a decimal string, for example 1100004L becomes
     * "1100004".
     */
    private final Long errCode;

    /**
     * Default text, resource key and resource domain given to each constant. Both getErrInfo forms
     * and getErrInfoLocaleString read from it.
     */
    private final SITI18NParam errInfo;

    CalApiResultErrInfoEnum(Long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    @Override
    public String getErrInfo() {
        // No-argument form, for constants whose text has no {n} markers, such as SYSTEM_ERROR or
        // CAL_PERSON_CLOSED.
        return this.errInfo.loadKDString();
    }

    @Override
    public String getErrInfo(Object... objects) {
        // Pass one argument per {n} marker, in index order. For NOT_EXISTS_FILE_FOR_TASK that is
        // the task code, then the payer name, then the period name.
        return this.errInfo.loadKDString(objects);
    }

    @Override
    public LocaleString getErrInfoLocaleString() {
        // Builds a LocaleString with per-language values from the same description, resource key
        // and domain. No placeholder arguments are applied here.
        return ResManager.getLocaleString(errInfo.getDescription(), errInfo.getResourceID(), errInfo.getSystemType());
    }

    @Override
    public String getErrCode() {
        // Converts the stored Long on every call, for example 1100021L gives "1100021".
        return String.valueOf(this.errCode);
    }
}
