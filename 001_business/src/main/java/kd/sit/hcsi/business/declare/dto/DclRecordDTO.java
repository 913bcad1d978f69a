/*
 * Holds one declaration record's parameters for the batch consumer. That consumer reads it from
 * the app cache by the record ID as a string. It uses dclRecordId to filter and link new list
 * entries, and periodId and companyId to fill in each new entry's period and insured company. The
 * no-op clear method lets callers strip data before caching without later changes to their code.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;

/**
 * <p>生成申报名单记录的参数：按批次缓存后由消息消费者读取</p>
 */
public class DclRecordDTO implements Serializable {

    /**
     * Fixed at 1, so cached serialized instances stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 申报记录ID
     */
    private Long dclRecordId;

    /**
     * 参保单位ID（welfarepayer）
     */
    private Long companyId;

    /**
     * 社保期间ID
     */
    private Long periodId;

    /**
     * 清除缓存前不再需要的数据：所留字段消费者都要读取，无可清除
     */
    public void clearUnusedData() {
    }

    public Long getDclRecordId() {
        return dclRecordId;
    }

    public void setDclRecordId(Long dclRecordId) {
        this.dclRecordId = dclRecordId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
