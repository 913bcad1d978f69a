package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.List;

/**
 * <p>生成申报名单记录的参数：按批次缓存后由消息消费者读取</p>
 */
public class DclRecordDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 申报记录ID
     */
    private Long dclRecordId;

    /**
     * 申报记录名称，仅用于生成时的提示信息
     */
    private String dclRecordName;

    /**
     * 参保单位ID（welfarepayer）
     */
    private Long companyId;

    /**
     * 参保单位名称，仅用于生成时的提示信息
     */
    private String companyName;

    /**
     * 社保期间ID
     */
    private Long periodId;

    /**
     * 申报名单规则（boid）
     */
    private Long dclRuleId;

    /**
     * 申报业务名称
     */
    private String dclBusinessName;

    /**
     * 申报变更类型
     */
    private String modifyType;

    /**
     * 是否指定险种
     */
    private String hasWelfareType;

    /**
     * 指定的险种（待遇类型）ID
     */
    private List<Long> welfareTypeIds;

    /**
     * 申报展示方案版本ID
     */
    private Long dclDisplayScmVId;

    /**
     * 生成类型：1 申报记录视图，2 申报名单视图
     */
    private String recordType;

    /**
     * 清除缓存前不再需要的数据
     */
    public void clearUnusedData() {
        this.dclRecordName = null;
        this.companyName = null;
    }

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public String getDclRecordName() {
        return dclRecordName;
    }

    public void setDclRecordName(String dclRecordName) {
        this.dclRecordName = dclRecordName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDclRuleId() {
        return dclRuleId;
    }

    public void setDclRuleId(Long dclRuleId) {
        this.dclRuleId = dclRuleId;
    }

    public String getDclBusinessName() {
        return dclBusinessName;
    }

    public void setDclBusinessName(String dclBusinessName) {
        this.dclBusinessName = dclBusinessName;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public String getHasWelfareType() {
        return hasWelfareType;
    }

    public void setHasWelfareType(String hasWelfareType) {
        this.hasWelfareType = hasWelfareType;
    }

    public List<Long> getWelfareTypeIds() {
        return welfareTypeIds;
    }

    public void setWelfareTypeIds(List<Long> welfareTypeIds) {
        this.welfareTypeIds = welfareTypeIds;
    }

    public Long getDclDisplayScmVId() {
        return dclDisplayScmVId;
    }

    public void setDclDisplayScmVId(Long dclDisplayScmVId) {
        this.dclDisplayScmVId = dclDisplayScmVId;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }
}
