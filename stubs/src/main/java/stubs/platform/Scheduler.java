// Stand-in for the host platform: the scheduler. Each task class has one job and one schedule,
// enabled until disabled (the disabled ones are kept in table T_SCH_DISABLED); a run of it is a
// task with its own id.
package stubs.platform;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler implements ScheduleManager {
    private static final Scheduler INSTANCE = new Scheduler();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

    public static Scheduler get() {
        return INSTANCE;
    }

    /** Runs a task class as the scheduler would, as a run of its job; false if its job is disabled. */
    public boolean run(String className) throws ReflectiveOperationException {
        String job = className.substring(className.lastIndexOf('.') + 1);
        if (disabled("job " + job, false)) {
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

    public TaskInfo queryTask(String taskId) {
        return tasks.get(taskId);
    }

    @Override
    public void disableJob(String jobId) {
        disabled("job " + jobId, true);
        Output.add("job " + jobId + " disabled");
    }

    @Override
    public void disableSchedule(String scheduleId) {
        disabled("schedule " + scheduleId, true);
        Output.add("schedule " + scheduleId + " disabled");
    }

    /** Whether the job or schedule (NAME) is disabled; with disable, disables it first. */
    private static boolean disabled(String name, boolean disable) {
        try (Connection c = DriverManager.getConnection(Db.url(), "sa", "")) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS T_SCH_DISABLED (FNAME VARCHAR PRIMARY KEY)");
            }
            try (PreparedStatement ps = c.prepareStatement(disable ? "MERGE INTO T_SCH_DISABLED (FNAME) VALUES (?)"
                    : "SELECT FNAME FROM T_SCH_DISABLED WHERE FNAME = ?")) {
                ps.setString(1, name);
                return disable ? ps.executeUpdate() > 0 : ps.executeQuery().next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
