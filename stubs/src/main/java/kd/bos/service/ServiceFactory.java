// Stand-in for the host platform: the platform's services by interface.
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import stubs.platform.Scheduler;

public class ServiceFactory {
    /** The stand-in has one organisation, which may use all base data: every row passes. */
    private static final IBaseDataService BASE_DATA = (entity, orgId) -> new QFilter("1", "=", 1);

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) Scheduler.get();
        }
        if (type == IBaseDataService.class) {
            return (T) BASE_DATA;
        }
        return null;
    }
}
