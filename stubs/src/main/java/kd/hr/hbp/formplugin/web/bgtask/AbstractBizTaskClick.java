// Stand-in for the host platform: the plug-in that handles a click on the floating entry of a
// background task of the HR base library. The platform calls click() with the task's page and
// parameters: excuteOnRunningTask while the task runs, excuteOnEndTask once it has ended.
package kd.hr.hbp.formplugin.web.bgtask;

import java.util.Map;

import kd.bos.form.IFormView;

public abstract class AbstractBizTaskClick {
    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private String progressPageId;

    /** The task's parameters, as given when it was created. */
    public static class JobFormInfo {
        private final Map<String, Object> params;

        public JobFormInfo(Map<String, Object> params) {
            this.params = params;
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }

    /** The user clicks the task's floating entry on the page that started it. */
    public void click(IFormView mainView, Map<String, Object> params, boolean ended) {
        this.mainView = mainView;
        this.jobFormInfo = new JobFormInfo(params);
        if (ended) {
            excuteOnEndTask(mainView);
        } else {
            excuteOnRunningTask(mainView);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    protected JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    protected IFormView getMainView() {
        return mainView;
    }

    /** The page showing the task's progress. */
    protected void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** Whether the progress page is still open. */
    protected boolean isExistProgressForm() {
        return progressPageId != null && mainView.getView(progressPageId) != null;
    }
}
