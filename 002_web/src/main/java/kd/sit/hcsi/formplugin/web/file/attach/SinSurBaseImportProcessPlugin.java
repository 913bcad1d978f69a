/*
 * Shows the live progress of a base-table import in a modal dialog by polling a per-import app
 * cache, whose key is derived from the "logId" custom parameter. On bind, it either starts the
 * progress bar or, when "isTaskEnd" is "true", goes straight to the finished layout. Each progress
 * tick reads the counts, the start and end times and a completion flag from the cache, refreshes
 * the labels and percentage, and stops the bar at 100. On close, it either hands a still-running
 * task back to the background task display or confirms the task as completed and clears the cache.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * <p>实时导入基准表进度</p>
 */
public class SinSurBaseImportProcessPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(SinSurBaseImportProcessPlugin.class);

    /**
     * Keys of the dialog's buttons, count labels, panels, progress bar and elapsed-time label.
     */
    private static final String KEY_BTN_ERRORDETAIL = "errordetail";
    private static final String KEY_BTN_VIEWLOG = "viewlog";
    private static final String WAIT = "wait";
    private static final String SUCCESS = "success";
    private static final String FAIL = "fail";
    private static final String KEY_PANEL_FINISH = "panelfinish";
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    private static final String KEY_TIMELABEL = "timelabel";

    /**
     * 绑定数据
     *
     */
    @Override
    public void afterBindData(EventObject event) {
        //如果只查看任务结果,不开始任务
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))){
            // For an ended task the bar is set to 100 but never started. setFormInfo is then
            // called once here with no event, to fill the labels.
            ProgressBar progressBar = (ProgressBar)this.getControl(KEY_PROGRESSBARAP);
            //进度条直接到100
            progressBar.setPercent(100);
            ISITAppCache appCache = getAppCache();
            // Requires "failCount" in the cache, because the value is unboxed to int.
            int fail = appCache.get("failCount", Integer.class);
            setFormInfo(null);
            setStopProgressFormInfo(fail);
            return;
        }
        startTask();

    }

    @Override
    public void initialize() {
        // The progress listener must be attached before startTask runs, so that each tick reaches
        // onProgress.
        this.addClickListeners(new String[]{KEY_BTN_ERRORDETAIL, KEY_BTN_VIEWLOG});
        // 添加进度条监听器
        ProgressBar progress = (ProgressBar) this.getControl(KEY_PROGRESSBARAP);
        progress.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject){
        super.afterCreateNewData(eventObject);
        // A new dialog starts in the running layout. The finish panel and the result buttons
        // appear only through setStopProgressFormInfo.
        this.getView().setVisible(false, KEY_PANEL_FINISH, BTN_CANCEL,KEY_BTN_VIEWLOG,KEY_BTN_ERRORDETAIL);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        if (SITStringUtils.equals(progressKey , KEY_PROGRESSBARAP)) {
            this.setFormInfo(progressEvent);
        }

    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        // 下载错误Excel
        if (KEY_BTN_ERRORDETAIL.equals(controlKey)) {
            // Until the cache holds an error file path, the user gets a notification to try again
            // instead of a download.
            ISITAppCache appCache = getAppCache();
            String errFilePath = appCache.get("importErrorFilePath", String.class);
            if (StringUtils.isNotBlank(errFilePath)) {
                this.getView().download(errFilePath);
            } else {
                this.getView()
                        .showErrorNotification(
                                ResManager
                                        .loadKDString("文件生成中，请稍后再试。",
                                                "SinSurBaseImportingPlugin_8",
                                                "sit-hcsi-formplugin", new Object[0]));
            }
        } else if (KEY_BTN_VIEWLOG.equals(controlKey)) {
            // Opens the log bill for this logId in view mode as a new main tab through the parent
            // view. It then sends that action from this view and closes the dialog. With no
            // parent, the dialog just closes.
            FormShowParameter params = this.getView().getFormShowParameter();
            //获取当前缓存id
            Object logId = params.getCustomParam("logId");

            // 查看日志，打开基准表导入日志
            BaseShowParameter show = new BaseShowParameter();
            show.setFormId("hcsi_surbaseimportlog");
            show.setPkId(logId);
            show.setStatus(OperationStatus.VIEW);
            //打开新页签
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            IFormView parentView = this.getView().getParentView();
            if(parentView != null){
                //父页面发送form_action
                parentView.showForm(show);
                this.getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // An empty completion flag means the import is unfinished. In that case the dialog's page
        // id is unregistered from the task and the task is shown again in the background task
        // display. Otherwise the task is confirmed as "COMPLETED" and every cached value for this
        // logId is cleared.
        ISITAppCache appCache = getAppCache();
        String sinSurBaseImportSuccess = appCache.get("sinSurBaseImportSuccess", String.class);
        String floatingTaskId = appCache.get("floatingTaskId", String.class);
        if (HRStringUtils.isEmpty(sinSurBaseImportSuccess)){
            if (HRStringUtils.isNotEmpty(floatingTaskId)){
                HRBackgroundTaskHelper.getInstance().removeProgressPageId(this.getView().getMainView(),floatingTaskId);
                HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
            }
        }else {
            if (HRStringUtils.isNotEmpty(floatingTaskId)){
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "COMPLETED");
            }
            appCache.clear();
        }
    }

    /**
     * Requires "failCount", "totalCount" and "successCount" in the cache, since they are unboxed
     * in the arithmetic below. progressEvent is null when the method is called from afterBindData.
     */
    private void setFormInfo(ProgressEvent progressEvent) {
        // 从AppCache获取执行信息
        ISITAppCache appCache = getAppCache();
        Integer fail = appCache.get("failCount", Integer.class);
        Integer total = appCache.get("totalCount", Integer.class);
        Integer success = appCache.get("successCount", Integer.class);
        Date startTime = appCache.get("startTime", Date.class);
        String sinSurBaseImportSuccess = appCache.get("sinSurBaseImportSuccess", String.class);
        // While the import runs, elapsed time is measured up to now. Once the completion flag is
        // set, the cached endTime is used instead, so the displayed duration stops growing.
        Date endTime = new Date();
        if (HRStringUtils.isNotEmpty(sinSurBaseImportSuccess)){
            endTime = appCache.get("endTime", Date.class);
        }
        // For example, total 10, success 6 and fail 2 give finish 8 and wait 2. If the counts
        // exceed the total, wait is clamped to 0.
        int finish = success + fail;
        int wait = total - finish;
        if (wait < 0) {
            wait = 0;
        }

        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));

        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));

        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));

        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        // A missing start or end time is replaced by the current time, which makes the elapsed
        // time near zero instead of failing.
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SITDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(
                ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "sit-hcsi-formplugin", new Object[0]),
                consumeTime);
        labelTime.setText(msg);
        // 计算完成百分比
        int percentage = 0;
        Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        //任务完成界面处理
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            labelPercentage.setText("100");
            return;
        }
        // The completion flag forces 100 even if success plus fail has not reached total.
        if (HRStringUtils.isNotEmpty(sinSurBaseImportSuccess)){
            labelPercentage.setText("100");
            percentage = 100;
        }
        else if (total > 0) {
            // The ratio is truncated to two decimals before being multiplied by 100. For example,
            // finish 2 of total 3 gives 0.66 and then 66. With total 0 and no flag, the percentage
            // stays 0.
            percentage = new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2,
                    BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            labelPercentage.setText(String.valueOf(percentage));
        }


        // 判断计算是否完成
        if (progressEvent != null) {
            progressEvent.setProgress(percentage);
            if (percentage >= 100) {
                stopProgress(fail, progressEvent);
            }
        }
    }

    private void stopProgress(int fail, ProgressEvent progressEvent) {
        // 设置成完成信息
        this.setStopProgressFormInfo(fail);
        // 停止进度条
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    /**
     * Hides OK and the running panel, and shows cancel, the finish panel and the log button. The
     * error-detail button appears only when fail is greater than 0.
     */
    private void setStopProgressFormInfo(int fail) {
        this.getView().setVisible(false, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(true, BTN_CANCEL, KEY_PANEL_FINISH, KEY_BTN_VIEWLOG);
        if (fail > 0) {
            this.getView().setVisible(true, KEY_BTN_ERRORDETAIL);
        }
    }

    private void startTask() {
        ProgressBar progressBar = (ProgressBar)this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }
    /**
     * Each dialog resolves its cache from its own logId through
     * SinSurFileBaseHelper.getAppCacheKey, so imports with different log ids read separate counts.
     */
    private ISITAppCache getAppCache() {
        FormShowParameter params = this.getView().getFormShowParameter();
        //获取当前缓存id
        Object logId = params.getCustomParam("logId");
        return SITAppCache.get(SinSurFileBaseHelper.getAppCacheKey(logId));
    }
}
