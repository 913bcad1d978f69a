// Stand-in for the host platform: reads the scheduler's task runs.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import stubs.platform.Scheduler;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.get().queryTask(taskId);
    }
}
