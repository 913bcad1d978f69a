/*
 * Lists the error outcomes for insurance base validation, each pairing a numeric code with a
 * SITI18NParam built from a Chinese message template, a key of the form
 * SinSurBaseErrorResultEnum_n and the module string sit-hcsi-business. Callers read the pair
 * through getErrorCode and getErrorMessage. Several templates hold {0}, {1} or {2} placeholders,
 * and most of those that name a file put the file number in {0}, so a caller must supply its
 * arguments in that order.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * REPEAT_INSURED, EXISTS_VERSION and PARAM_REPEAT_INSURED take three arguments, and
 * BSED_EXCEED_BUSINESS takes the file number and the two bounding dates. NOT_UNIQUENESS,
 * MUST_INPUT and EXT_PARAMS_EXCEPTION each take two arguments, starting with the file number. Key
 * suffixes do not follow declaration order (REPEAT_SIN_SUR_FILE uses _36, FILE_REPEAT_WELFARE_TYPE
 * uses _30), and together the constants use every suffix from _0 to _40, so a new constant needs
 * _41 or higher. DESCRIPTION_OVER_SIZE and INSURANCE_PROP_VALUE_OVER_SIZE state their limits, 100
 * and 11, inside the message text, so changing either limit means editing the text as well.
 */
public enum SinSurBaseErrorResultEnum {
    /**
     * 引用参保标准不存在
     */
    SIN_SUR_STD_NOT_EXISTS(202,
            new SITI18NParam("未查询到参保标准", "SinSurBaseErrorResultEnum_0", "sit-hcsi-business")),
    /**
     * 险种不能重复
     */
    REPEAT_WELFARE_TYPE(203,
            new SITI18NParam("险种不能重复", "SinSurBaseErrorResultEnum_1", "sit-hcsi-business")),
    /**
     * 险种生效日期要与档案关联参保标准的生效日期一致
     */
    SAME_BSED(204,
            new SITI18NParam("险种的生效日期要与档案关联参保标准的生效日期相同", "SinSurBaseErrorResultEnum_2", "sit-hcsi-business")),
    /**
     * 备注字段超出长度限制
     */
    DESCRIPTION_OVER_SIZE(205,
            new SITI18NParam("备注字段超出长度(100)限制", "SinSurBaseErrorResultEnum_3", "sit-hcsi-business")),

    /**
     * 未匹配到唯一的参保标准数据
     */
    NOT_UNIQUENESS(208,
            new SITI18NParam("档案编号{0}：{1}：无法匹配到唯一的参保标准数据，可能的原因是：1.档案的社保人员信息中未准确维护参保标准中启用的标准维度字段值 2.社保人员信息的生效日期晚于该险种基数分录中的生效日期。", "SinSurBaseErrorResultEnum_4", "sit-hcsi-business")),
    /**
     * 险种属性值长度超出11位
     */
    INSURANCE_PROP_VALUE_OVER_SIZE(211,
            new SITI18NParam("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurBaseErrorResultEnum_5", "sit-hcsi-business")),
    /**
     * 重复参保
     */
    REPEAT_INSURED(212,
            new SITI18NParam("档案编号{0}：同时间段内，{1}在人员社保档案：{2}中已参保，不可重复参保。", "SinSurBaseErrorResultEnum_6", "sit-hcsi-business")),
    /**
     * 险种属性中必填字段赋值为空
     */
    INSURANCE_PROP_MUST_INPUT(213,
            new SITI18NParam("{0}参保时，{1}为必填。", "SinSurBaseErrorResultEnum_7", "sit-hcsi-business")),
    /**
     * 数据丢失
     */
    DATA_EXCEPTION(214,
            new SITI18NParam("档案编号{0}：更新时数据丢失", "SinSurBaseErrorResultEnum_8", "sit-hcsi-business")),
    /**
     * 档案已存在引用参保标准的版本
     */
    EXISTS_VERSION(215,
            new SITI18NParam("档案编号{0}：该档案在{1}已存在引用参保标准{2}的版本。", "SinSurBaseErrorResultEnum_9", "sit-hcsi-business")),

    /**
     * 重复参保异常
     */
    PARAM_REPEAT_INSURED(216,
            new SITI18NParam("档案编号{0}：{1}在社保档案{2}同时间段内已传入参保信息，不可重复参保", "SinSurBaseErrorResultEnum_10", "sit-hcsi-business")),

    /**
     * 传入生效日期与关联参保标准不符
     */
    MIS_MATCH_SIN_SUR_STD(217,
            new SITI18NParam("此生效日期对应的参保标准与参保单位关联参保标准中的不一致", "SinSurBaseErrorResultEnum_11", "sit-hcsi-business")),
    /**
     * 档案不存在或不存在特定状态档案
     */
    SIN_SUR_FILE_NO_STATUS(218,
            new SITI18NParam("未匹配到档案，可能的原因是：档案不存在或档案非已审核状态", "SinSurBaseErrorResultEnum_12", "sit-hcsi-business")),
    /**
     * 查询不到险种
     */
    WELFARE_TYPE_NOT_EXISTS(219, new SITI18NParam("未查询到险种", "SinSurBaseErrorResultEnum_13", "sit-hcsi-business")),
    /**
     * 生效日期不能超出2999-12-31
     */
    BSED_EXCEED(220, new SITI18NParam("生效日期超出限制2999-12-31", "SinSurBaseErrorResultEnum_14", "sit-hcsi-business")),
    /**
     * 生效日期设置时不能早于档案可参保该险种的最早生效日期
     */
    BSED_BEFORE_FIRST_BSED(221, new SITI18NParam("填入的生效日期不能早于档案可参保该险种的最早生效日期{0}", "SinSurBaseErrorResultEnum_15", "sit-hcsi-business")),

    /**
     * 参保标准无险种
     */
    SIN_SUR_STD_NO_MATCH_WELFARE(222, new SITI18NParam("档案编号{0}：在填入的生效时间点使用的参保标准中无{1}，不能进行更新险种基数操作。", "SinSurBaseErrorResultEnum_16", "sit-hcsi-business")),
    /**
     * 险种不在匹配的参保标准中
     */
    SIN_SUR_FILE_BASE_NOT_EXISTS(223, new SITI18NParam("险种不在生效日期匹配到的参保标准中", "SinSurBaseErrorResultEnum_17", "sit-hcsi-business")),

    /**
     * 变更险种基数里险种数据不存在
     */
    HIS_SIN_SUR_FILE_BASE_NOT_EXISTS(224, new SITI18NParam("变更险种基数设置时数据不存在", "SinSurBaseErrorResultEnum_18", "sit-hcsi-business")),

    /**
     * 引用参保标准
     */
    SIN_SUR_FILE_STD(227, new SITI18NParam("请填写档案关联参保标准信息", "SinSurBaseErrorResultEnum_19", "sit-hcsi-business")),
    /**
     * 参保档案id
     */
    SIN_SUR_FILE_ID(228, new SITI18NParam("请填写社保档案ID字段", "SinSurBaseErrorResultEnum_20", "sit-hcsi-business")),
    /**
     * 参保标准id
     */
    SIN_SUR_STD_ID(229, new SITI18NParam("请填写参保标准ID字段", "SinSurBaseErrorResultEnum_21", "sit-hcsi-business")),
    /**
     * 生效日期
     */
    BSED(229, new SITI18NParam("请填写生效日期字段", "SinSurBaseErrorResultEnum_22", "sit-hcsi-business")),
    /**
     * 社保档案基数设置
     */
    SIN_SUR_FILE_BASES(231, new SITI18NParam("请填写社保基数设置信息", "SinSurBaseErrorResultEnum_23", "sit-hcsi-business")),

    /**
     * 险种id
     */
    WELFARE_TYPE_ID(232, new SITI18NParam("请填写险种字段", "SinSurBaseErrorResultEnum_24", "sit-hcsi-business")),

    /**
     * 是否参保
     */
    INSURED(233, new SITI18NParam("请填写是否参保字段", "SinSurBaseErrorResultEnum_25", "sit-hcsi-business")),

    /**
     * 险种项目信息
     */
    INSURANCE_ITEM(234, new SITI18NParam("请填写险种项目信息字段", "SinSurBaseErrorResultEnum_26", "sit-hcsi-business")),

    /**
     * 险种属性id
     */
    IN_SUR_ANCE_PROP_ID(235, new SITI18NParam("请填写险种属性ID字段", "SinSurBaseErrorResultEnum_27", "sit-hcsi-business")),
    /**
     * 险种未匹配到
     */
    NOT_CONTAINS_WELFARE_TYPE(236, new SITI18NParam("不能传递参保标准中不存在的险种", "SinSurBaseErrorResultEnum_28", "sit-hcsi-business")),


    /**
     * No constant uses codes 237 to 239; this one reports that the insurance type properties were
     * passed incompletely.
     */
    PARAMS_DEFICIENCY(240, new SITI18NParam("险种属性未传递完整", "SinSurBaseErrorResultEnum_29", "sit-hcsi-business")),

    /**
     * 重复引入同一档案
     */
    REPEAT_SIN_SUR_FILE(241,
            new SITI18NParam("本次已引入过当前档案，不能重复引入。", "SinSurBaseErrorResultEnum_36", "sit-hcsi-business")),

    /**
     * 同份档案下险种不能重复
     */
    FILE_REPEAT_WELFARE_TYPE(242, new SITI18NParam("档案下的险种不能重复", "SinSurBaseErrorResultEnum_30", "sit-hcsi-business")),

    /**
     * 非法的数字转换异常
     */
    NUMBER_FORMAT_EXCEPTION(245, new SITI18NParam("无效的数值", "SinSurBaseErrorResultEnum_31", "sit-hcsi-business")),

    /**
     * 社保档案编号为空
     */
    SIN_SUR_FILE_NUMBER_EMPTY(246, new SITI18NParam("档案编号为空", "SinSurBaseErrorResultEnum_32", "sit-hcsi-business")),

    /**
     * 数据库中未找到当前档案信息
     */
    SIN_SUR_FILE_NOT_EXISTS(247, new SITI18NParam("未查询到档案", "SinSurBaseErrorResultEnum_33", "sit-hcsi-business")),

    /**
     * 档案为非暂存状态
     */
    SIN_SUR_FILE_NO_SAVE(248, new SITI18NParam("档案不存在或不为暂存状态", "SinSurBaseErrorResultEnum_34", "sit-hcsi-business")),


    /**
     * 必填字段为空
     */
    MUST_INPUT(249, new SITI18NParam("档案编号{0}：{1}为空", "SinSurBaseErrorResultEnum_35", "sit-hcsi-business")),

    /**
     * 当前档案不存在社保基数设置
     */
    DATA_NOT_EXISTS_EXCEPTION(250, new SITI18NParam("当前档案不存在社保基数设置无法变更", "SinSurBaseErrorResultEnum_40", "sit-hcsi-business")),

    /**
     * 生效日期必须在参保单位关联参保标准的生失效日期之间
     */
    BSED_EXCEED_BUSINESS(300, new SITI18NParam("档案编号{0}：填入的生效日期必须在选择的参保单位关联参保标准的生失效日期之间【{1},{2}】",
            "SinSurBaseErrorResultEnum_37", "sit-hcsi-business")),
    /**
     * 扩展属性值异常
     */
    EXT_PARAMS_EXCEPTION(301, new SITI18NParam("档案编号{0}：{1}", "SinSurBaseErrorResultEnum_38", "sit-hcsi-business")),
    /**
     * 该时间段档案使用的参保标准不存在此险种
     */
    SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE(301, new SITI18NParam("该时间段内档案使用的参保标准不存在此险种。", "SinSurBaseErrorResultEnum_39", "sit-hcsi-business")),

    /**
     * Code 500 sits outside the 2xx and 3xx ranges used by every other constant.
     */
    EXCEPTION(500, new SITI18NParam("", "", "sit-hcsi-business")),
    /**
     * The lone semicolon closes the constant list; new constants go above it, each followed by a
     * comma, and the comma left after EXCEPTION is legal Java.
     */
    ;

    /**
     * 错误码
     */
    private int errorCode;
    /**
     * 错误信息
     */
    private SITI18NParam errorMessage;


    /**
     * Each constant builds its SITI18NParam once, when the enum class is initialised, and keeps
     * that instance; with no setters in the enum, code and message stay as declared.
     */
    private SinSurBaseErrorResultEnum(int errorCode, SITI18NParam errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the numeric code declared beside the constant, for example 212 for REPEAT_INSURED or
     * 249 for MUST_INPUT.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the stored SITI18NParam instance itself on every call, so all callers share one
     * object per constant, and any placeholders in its template still need the caller's arguments.
     */
    public SITI18NParam getErrorMessage() {
        return errorMessage;
    }
}
