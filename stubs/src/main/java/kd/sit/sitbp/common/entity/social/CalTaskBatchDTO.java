// Replacement of the SIT base library (kd.sit.sitbp): one batch of files of a calculation task.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class CalTaskBatchDTO implements Serializable {
    private String batchId;
    private long insuredPeriodId;
    private Date periodEndDate;
    private Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap;
    private Map<Long, Set<Long>> welfarePayerToFileMap;
    private long socialTaskId;
    private Long reportId;

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public long getInsuredPeriodId() {
        return insuredPeriodId;
    }

    public void setInsuredPeriodId(long insuredPeriodId) {
        this.insuredPeriodId = insuredPeriodId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Map<Long, CalSocialDetailDTO> getInsuredFileIdDetailMap() {
        return insuredFileIdDetailMap;
    }

    public void setInsuredFileIdDetailMap(Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap) {
        this.insuredFileIdDetailMap = insuredFileIdDetailMap;
    }

    public void setWelfarePayerToFileMap(Map<Long, Set<Long>> welfarePayerToFileMap) {
        this.welfarePayerToFileMap = welfarePayerToFileMap;
    }

    public long getSocialTaskId() {
        return socialTaskId;
    }

    public void setSocialTaskId(long socialTaskId) {
        this.socialTaskId = socialTaskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
