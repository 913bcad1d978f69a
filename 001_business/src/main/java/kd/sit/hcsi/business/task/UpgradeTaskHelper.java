/*
 * Stops a scheduled task by looking up its task info and disabling both its job and its schedule;
 * the upgrade tasks call it once their repair is done.
 */
package kd.sit.hcsi.business.task;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * @description 升级任务辅助类
 */
public final class UpgradeTaskHelper {

    /**
     * 停用任务
     * @param taskId 要禁用的任务ID
     */
    public static void disableTask(String taskId){
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // If the task lookup or the service lookup returns null, nothing is disabled and no
        // exception is raised.
        if (taskInfo != null && scheduleManager != null) {
            scheduleManager.disableJob(taskInfo.getJobId());
            scheduleManager.disableSchedule(taskInfo.getScheduleId());
        }
    }
}
