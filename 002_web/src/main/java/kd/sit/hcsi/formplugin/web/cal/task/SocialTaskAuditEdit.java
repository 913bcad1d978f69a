/*
 * Shows a live progress board for a social insurance calculation audit or reverse audit. It reads
 * a progress DTO from an app cache, keyed by the recordId custom parameter the form was opened
 * with. initialize registers this plugin as the progress bar's listener, and afterCreateNewData
 * picks the title from the DTO's opKey. beforeBindData fills the starting counts and afterBindData
 * starts the bar. Each onProgress tick then rereads the cache and refreshes the success, fail,
 * pending, elapsed-time and percentage labels until the work counts as finished, when the bar is
 * stopped and the form closes. beforeClosed clears the record's cache only when status reached 2.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保计算审核/反审核进度看板
 */
public class SocialTaskAuditEdit extends AbstractBasePlugIn implements ProgresssListener {

    /**
     * Control key of the progress bar; onProgress only reacts to events whose source carries this
     * key.
     */
    private static final String KEY_AUDIT_PROGRESS_BAR = "auditprogressbar";
    /**
     * Name of the custom form parameter holding the record id, which selects both the cache and
     * the cache entry to read.
     */
    private static final String KEY_RECORDID = "recordId";

    /**
     * 计算进度表模板
     */
    private static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";

    // 任务数
    private static final String KEY_TASK_NUM = "tasknum";
    // 文件数
    private static final String KEY_FILE_NUM = "filenum";

    // 成功数
    private static final String KEY_SUCCESS_NUM = "successnum";
    // 失败数
    private static final String KEY_FAIL_NUM = "failnum";
    // 待处理数
    private static final String KEY_TODO_NUM = "todonum";
    // 计算耗时
    private static final String KEY_SCHEDULE_NUM = "schedulenum";
    // 进度百分比
    private static final String KEY_PERCENT_NUM = "percentnum";
    private static final String BTN_OK = "btn_ok";

     /**
      * 注册进度条监听
      */
    @Override
    public void initialize() {
        // The listener must be registered here, before the bar is started in beforeBindData and
        // afterBindData, or onProgress would never be called.
        super.initialize();
        // 获取控件
        final ProgressBar progress = this.getControl(KEY_AUDIT_PROGRESS_BAR);
        progress.addProgressListener(this);
    }



    /**
     * 创建新数据后触发
     */
    @Override
    public void afterCreateNewData(final EventObject event) {
        // 设置页面标题
        final Label title = this.getView().getControl("titlelabel");
        // The title is chosen before any counts are shown, so the DTO has to be in the cache when
        // the form opens.
        final SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = this.getSocialTaskAuditProgressDTO();
        final String opKey = socialTaskAuditProgressDTO == null ? null : socialTaskAuditProgressDTO.getOpKey();
        String msg = "";
        // Only the opKey "donothing_audit" gives the audit title; any other key, a null key or a
        // missing DTO gives the reverse-audit title.
        if (SITStringUtils.equals(opKey, "donothing_audit")) {
            //社保计算审核 看板
            msg = ResManager.loadKDString("社保计算审核看板", "SocialTaskAuditPlugin_0", "sit-hcsi-business");
        } else {
            //社保计算反审核 看板
            msg = ResManager.loadKDString("社保计算反审核看板", "SocialTaskAuditPlugin_1", "sit-hcsi-business");
        }
        title.setText(msg);
    }

    @Override
    public void beforeBindData(final EventObject event) {
        super.beforeBindData(event);
        // Initial labels are filled before binding, so the board shows counts before the first
        // progress tick.
        this.startTask();
    }

    @Override
    public void afterBindData(final EventObject event) {
        final ProgressBar progressBar = this.getControl(KEY_AUDIT_PROGRESS_BAR);
        progressBar.start();
    }

    /**
     * 获取进度
     * 获取页面进度
     */
    @Override
    public void onProgress(final ProgressEvent progressEvent) {
        final Control control = (Control) progressEvent.getSource();
        final String progressKey = control.getKey();
        if (SITStringUtils.equals(progressKey, KEY_AUDIT_PROGRESS_BAR)) {
            // 进度条
            this.queryAndSetProgressDetails(progressEvent);
        }
    }

    /**
     * 初始化计算进度数据
     */
    private void startTask() {
        // The bar is started here too; if the DTO is missing the method returns after this,
        // leaving all count labels untouched.
        final ProgressBar progressBar = this.getControl(KEY_AUDIT_PROGRESS_BAR);
        progressBar.start();

        final SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = this.getSocialTaskAuditProgressDTO();
        if (socialTaskAuditProgressDTO == null) {
            return;
        }

        // 任务数
        final int taskNum = socialTaskAuditProgressDTO.getTaskNum();
        final Label taskLabel = this.getControl(KEY_TASK_NUM);
        taskLabel.setText(String.valueOf(taskNum));

        // 文件数
        final Integer fileNum = socialTaskAuditProgressDTO.getFileNum();
        final Label fileLabel = this.getControl(KEY_FILE_NUM);
        fileLabel.setText(String.valueOf(fileNum));

        // 待处理数 = 文件数 -成功数 -失败数
        final Label labelWait = this.getView().getControl(KEY_TODO_NUM);
        // No file has finished yet, so pending starts equal to the file count; success and fail
        // start at "0".
        labelWait.setText(String.valueOf(fileNum));

        // 成功数
        final Label labelSuccess = this.getView().getControl(KEY_SUCCESS_NUM);
        labelSuccess.setText("0");

        // 失败数
        final Label labelFail = this.getView().getControl(KEY_FAIL_NUM);
        labelFail.setText("0");

        // 计算耗时
        final Label timeLabel = this.getView().getControl(KEY_SCHEDULE_NUM);
        // Elapsed time is measured from the DTO's start time to now, so reopening the board shows
        // the real time taken so far.
        final String consumeTime = SITDateTimeUtils.getConsumeTime(socialTaskAuditProgressDTO.getStartTime());
        timeLabel.setText(consumeTime);
    }

    /**
     * 查询计算进度缓存并设置状态
     */
    private void queryAndSetProgressDetails(final ProgressEvent progressEvent) {
        // 从缓存中获取计算进度数据
        final SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = this.getSocialTaskAuditProgressDTO();
        // 当计算缓存被清空,说明计算已经结束
        if (socialTaskAuditProgressDTO == null) {
            // A missing DTO is treated as the end of the work: the bar stops without any label
            // being changed.
            this.stopProgress(progressEvent);
            return;
        }

        final int status = socialTaskAuditProgressDTO.getStatus();
        final Integer fileNum = socialTaskAuditProgressDTO.getFileNum();
        final Integer successNum = socialTaskAuditProgressDTO.getSuccess();
        final Integer failNum = socialTaskAuditProgressDTO.getFail();

        final Integer finishNum = (successNum + failNum);
        final Integer todoNum = (fileNum - finishNum);

        // 计算耗时
        final Date startTime = socialTaskAuditProgressDTO.getStartTime();

        // 成功数
        final Label labelSuccess = this.getView().getControl(KEY_SUCCESS_NUM);
        labelSuccess.setText(String.valueOf(successNum));

        // 失败数
        final Label labelFail = this.getView().getControl(KEY_FAIL_NUM);
        labelFail.setText(String.valueOf(failNum));

        // 待处理数 = 文件数 - 成功数 - 失败数
        final Label labelWait = this.getView().getControl(KEY_TODO_NUM);
        labelWait.setText(String.valueOf(todoNum));

        // 计算耗时
        final Label labelTime = this.getView().getControl(KEY_SCHEDULE_NUM);
        final String consumeTime = SITDateTimeUtils.getConsumeTime(startTime);
        labelTime.setText(consumeTime);

        int percentage = 0;
        // 进度百分比 = 成功数 + 失败数 / 文件数
        // 获取进度百分比控件
        final Label labelPercentage = this.getView().getControl(KEY_PERCENT_NUM);
        // Status 0 shows "0" and returns before setProgress, so the bar keeps whatever value it
        // had.
        if (status == 0) {
            // 等待中
            labelPercentage.setText("0");
            return;
        }

        // Either status 2 or every file counted as finished ends the work, e.g. 5 files with 3
        // successes and 2 failures. The bar then stops, the label shows 100, the view closes and
        // the bar still receives 100 below.
        if (status == 2 || fileNum.equals(finishNum)) {
            // 已经完成
            percentage = 100;
            // 停止进度条
            this.stopProgress(progressEvent);
            labelPercentage.setText("100");
            // 关闭当前页面
            this.getView().close();
        } else if (fileNum > 0) {
            // 获取进度
            percentage =
                    new BigDecimal(String.valueOf(finishNum))
                            .divide(new BigDecimal(String.valueOf(fileNum)), 2, 1)
                            .multiply(new BigDecimal("100"))
                            .intValue();
            // The ratio is cut to two decimals with rounding mode 1 (round down) before
            // multiplying, e.g. 7 of 9 files gives 0.77, so 77; with fileNum 0 or less the
            // percentage stays 0.
            labelPercentage.setText(String.valueOf(percentage));
        }
        progressEvent.setProgress(percentage);
    }

    /**
     * 获取缓存对象
     */
    private ISITAppCache getAppCacheByRecordId() {
        // Same cache lookup as getSocialTaskAuditProgressDTO, but it returns the cache itself so
        // the caller can clear it.
        final String recordId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        final ISITAppCache appCache = SITAppCache.get(recordId);
        return appCache;
    }

    /**
     * 根据recordId获取计算进度数据
     */
    private SocialTaskAuditProgressDTO getSocialTaskAuditProgressDTO() {
        final String recordId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        final ISITAppCache appCache = SITAppCache.get(recordId);
        // Cache name and entry key both come from the record id, e.g. recordId "123" reads entry
        // "SocialTaskAuditProgress_123"; Locale.ROOT keeps the formatting independent of the
        // user's locale.
        return appCache.get(String.format(Locale.ROOT, KEY_SOCIAL_TASK_AUDIT_PROGRESS, recordId), SocialTaskAuditProgressDTO.class);
    }

    /**
     * 停止进度条
     */
    private void stopProgress(final ProgressEvent progressEvent) {
        // Marks "isFinish" as "true" in the cache obtained with the KEY_RECORDID constant itself
        // as the cache name, then stops whichever bar raised the event.
        final ISITAppCache appCache = SITAppCache.get(KEY_RECORDID);
        appCache.put("isFinish", "true");
        final ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent beforeClosedEvent) {
        // The cache is kept when the work is not at status 2, so its progress data stays in the
        // cache after this form closes.
        final SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = this.getSocialTaskAuditProgressDTO();
        if (socialTaskAuditProgressDTO != null) {
            final int status = socialTaskAuditProgressDTO.getStatus();
            if (status == 2) {
                this.getAppCacheByRecordId().clear();
            }
        }
    }

}
