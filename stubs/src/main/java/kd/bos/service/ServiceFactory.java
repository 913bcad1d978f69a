// Stand-in for the host platform: the platform's services by interface.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import stubs.platform.Scheduler;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) Scheduler.get();
        }
        return null;
    }
}
