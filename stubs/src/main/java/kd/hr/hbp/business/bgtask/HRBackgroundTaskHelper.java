// Stand-in for the host platform: background tasks of the HR base library (the floating task
// entry). Tasks are recorded in memory; their progress and status are shown to the user. A click on
// a task's floating entry runs the click plug-in its type registers (forms/TYPE.properties).
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import stubs.platform.Forms;
import stubs.platform.Output;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** One background task: the form it belongs to, its name, page, parameters and state. */
    private static class Task {
        private String formId;
        private String name;
        private String pageId;
        private Map<String, Object> params;
        private String progressPageId;
        private int percent;
        private String status = "RUNNING";
        private long seq;
        private AbstractBizTaskClick click;
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    private Task task(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            throw new IllegalArgumentException("no background task " + taskId);
        }
        return task;
    }

    public String createBaskgroundTask(String formId, String name, boolean floating, String pageId,
                                       Map<String, Object> params) {
        Task task = new Task();
        task.formId = formId;
        task.name = name;
        task.pageId = pageId;
        task.params = params;
        task.progressPageId = pageId;
        task.seq = System.nanoTime();
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, task);
        Output.add("background task started: " + name + " (" + formId + ")");
        return taskId;
    }

    /** The user clicks the floating entry of the latest task of the type, on the page that started it. */
    public static void clickTask(String formId) throws ReflectiveOperationException {
        Task task = null;
        for (Task t : INSTANCE.tasks.values()) {
            task = t.formId.equals(formId) && (task == null || t.seq > task.seq) ? t : task;
        }
        if (task == null) {
            throw new IllegalArgumentException("no background task of " + formId);
        }
        if (task.click == null) {
            String plugin = Forms.registry(formId).getProperty("@plugins", "").trim();
            task.click = (AbstractBizTaskClick) Class.forName(plugin).getDeclaredConstructor().newInstance();
        }
        task.click.click(SessionManager.getCurrent().getViewNoPlugin(task.pageId), task.params, !"RUNNING".equals(task.status));
    }

    public void feedbackProgress(String taskId, int percent, String desc, Map<String, Object> params) {
        Task task = task(taskId);
        task.percent = percent;
        Output.add("progress " + task.name + ": " + percent + "%" + (desc == null || desc.isEmpty() ? "" : " " + desc));
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> params) {
        Task task = task(taskId);
        task.status = status;
        Output.add("background task " + task.name + ": " + status + (desc == null || desc.isEmpty() ? "" : " " + desc));
    }

    /** The task no longer has a progress page open (the page behind the floating entry closed). */
    public void removeProgressPageId(IFormView mainView, String taskId) {
        task(taskId).progressPageId = null;
    }

    public void showBaskgroundTask(String taskId) {
        Task task = task(taskId);
        Output.add("background task shown: " + task.name + " " + task.percent + "% " + task.status);
    }

    public void confirmEndTask(String taskId, String status) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            Output.add("background task ended: " + task.name + " " + status);
        }
    }
}
