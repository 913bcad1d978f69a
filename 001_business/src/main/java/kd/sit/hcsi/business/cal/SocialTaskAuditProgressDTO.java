/*
 * Serializable progress record for a social-insurance detail audit or unaudit run. It carries a
 * task count, a detail count, success and fail counters, a status code, a start time and an
 * operation key. The class only stores these values, through plain getters and setters.
 */
package kd.sit.hcsi.business.cal;

import java.io.Serializable;
import java.util.Date;

/**
 * 社保明细审核/反审核进度，缓存在 SITAppCache(recordId) 的 "SocialTaskAuditProgress_{recordId}" 下
 */
public class SocialTaskAuditProgressDTO implements Serializable {

    /**
     * Fixed serial version, so the value can be read back after being serialized into a cache.
     */
    private static final long serialVersionUID = 4526930281846517113L;

    /**
     * 任务数
     */
    private int taskNum;

    /**
     * 明细数
     */
    private Integer fileNum = 0;

    /**
     * Boxed, but starts at 0, so reading it before any setter call returns 0 rather than null.
     */
    private Integer success = 0;

    /**
     * Boxed, but starts at 0, so reading it before any setter call returns 0 rather than null.
     */
    private Integer fail = 0;

    /**
     * 0 等待，1 处理中，2 已完成
     */
    private int status;

    /**
     * Stays null until a caller sets it.
     */
    private Date startTime;

    /**
     * donothing_audit / donothing_unaudit
     */
    private String opKey;

    public SocialTaskAuditProgressDTO() {
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public Integer getFileNum() {
        return fileNum;
    }

    public void setFileNum(Integer fileNum) {
        this.fileNum = fileNum;
    }

    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public Integer getFail() {
        return fail;
    }

    public void setFail(Integer fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
