// Stand-in for the host platform: the scheduler. Each task class has one job and one schedule,
// enabled until disabled; a run of it is a task with its own id.
package stubs.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler implements ScheduleManager {
    private static final Scheduler INSTANCE = new Scheduler();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final Set<String> disabled = ConcurrentHashMap.newKeySet();

    public static Scheduler get() {
        return INSTANCE;
    }

    /** Runs a task class as the scheduler would, as a run of its job; false if its job is disabled. */
    public boolean run(String className) throws ReflectiveOperationException {
        String job = className.substring(className.lastIndexOf('.') + 1);
        if (disabled.contains("job " + job)) {
            Output.add("job " + job + " is disabled");
            return false;
        }
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        String taskId = String.valueOf(Db.nextIds(1)[0]);
        tasks.put(taskId, new TaskInfo(taskId, job, job + "-schedule"));
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), new ConcurrentHashMap<>());
        return true;
    }

    /** Enables every job and schedule again (a new scheduler). */
    public void enableAll() {
        disabled.clear();
    }

    public TaskInfo queryTask(String taskId) {
        return tasks.get(taskId);
    }

    @Override
    public void disableJob(String jobId) {
        disabled.add("job " + jobId);
        Output.add("job " + jobId + " disabled");
    }

    @Override
    public void disableSchedule(String scheduleId) {
        disabled.add("schedule " + scheduleId);
        Output.add("schedule " + scheduleId + " disabled");
    }
}
