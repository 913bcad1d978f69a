// Replacement of the SIT base library (kd.sit.sitbp): the progress of calculation tasks, kept in the app cache.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;

public class CalTaskProgressInfoDTO implements Serializable {
    private int taskNum;
    private int total;
    private int status;
    private Date startTime;
    private int success;
    private int fail;

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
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

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }
}
