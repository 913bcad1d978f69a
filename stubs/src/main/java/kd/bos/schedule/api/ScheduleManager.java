// Stand-in for the host platform: the scheduler's management service.
package kd.bos.schedule.api;

public interface ScheduleManager {
    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
