/*
 * Checks and runs audit and unaudit of social insurance calculation details, and picks a
 * calculation service by calculation type. The check method runs before an operation. It reports
 * tasks that are closed, still calculating, or have no details the user may see, and returns true
 * to stop. The synchronous entry method queries the details and puts a progress DTO in the app
 * cache under a new record ID. It opens the progress board, hands the details to
 * SocialTaskAuditOrUnauditService, and marks the progress finished. It then shows either success
 * or a result list built from the failure map. addAuditOrUnauditFailListAndSave holds the
 * per-detail status rules. It fills caller-owned collections, so the caller reads failures and
 * saved version IDs back from its own arguments.
 */
package kd.sit.hcsi.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialTaskAuditOrUnauditService;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 社保计算服务：计算服务工厂，社保明细的审核与反审核
 */
public class SocialInsuranceCalService {

    private static final Log LOG = LogFactory.getLog(SocialInsuranceCalService.class);

    /**
     * Any opKey other than this one is treated as unaudit, both for the operation name and for the
     * status rules.
     */
    private static final String OP_AUDIT = "donothing_audit";

    /**
     * Formatted with the record ID, so each run keeps its progress under its own key in the app
     * cache of the same ID.
     */
    private static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";

    /**
     * Resource group passed to ResManager.loadKDString for every localized message in this class.
     */
    private static final String SYSTEM_TYPE = "sit-hcsi-business";

    /**
     * 按计算类型创建计算服务：1 接口新增计算，3 接口更新计算，4 按任务更新计算，5 按明细重新计算
     */
    public static ICalService calServiceFactory(String pageId, Set<Long> periodIds, Set<Long> insuredCompanyIds, String calType,
                                                Set<Long> taskIds, Map<String, Object> extendParams) {
        // A null or unknown calType, including "2", yields null, so callers must null-check the
        // result. Types 1 and 3 work from periods and insured companies, and types 4 and 5 work
        // from task IDs.
        if (calType == null) {
            return null;
        }
        switch (calType) {
            case "1":
                return new CalServiceImplForRpcAdd(pageId, periodIds, insuredCompanyIds, extendParams);
            case "3":
                return new CalServiceImplForRpcUpdate(pageId, periodIds, insuredCompanyIds, extendParams);
            case "4":
                return new CalServiceImplForViewUpdate(pageId, taskIds, extendParams);
            case "5":
                return new CalServiceImplForCalPersonViewUpdate(pageId, taskIds, extendParams);
            default:
                return null;
        }
    }

    /**
     * 审核/反审核前检查任务：已关闭、计算中、权限范围内无明细时提示并返回 true（终止）
     */
    public boolean checkTaskIfShotDown(IFormView view, List<Long> taskIds, String operationName) {
        // Null or empty input stops the operation without showing any message.
        if (taskIds == null || taskIds.isEmpty()) {
            return true;
        }
        DynamicObjectCollection tasks = new HRBaseServiceHelper("hcsi_sinsurtask").queryOriginalCollection("id,number,taskstatus",
                new QFilter("id", "in", taskIds).toArray());
        // Computed once for all tasks, so the loop below only does set lookups.
        Set<Long> calculatingTaskIds = SocialInsuranceCalFilterHelper.getCalculatingTaskIds(taskIds);
        QFilter personFilter = new QFilter("sinsurtask.id", "in", taskIds);
        // Only details within the user's data rule count. A task whose details are all outside
        // that rule is treated like a task with no details.
        personFilter.and(SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4"));
        Set<Long> taskIdsWithPerson = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection("id,sinsurtask.id",
                personFilter.toArray()).stream().map(person -> person.getLong("sinsurtask.id")).collect(Collectors.toSet());
        List<String> messages = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            String number = task.getString("number");
            // The checks are ordered, so each task gets at most one message: closed first, then
            // calculating, then no visible details. Task IDs the query did not return get no
            // message at all.
            if ("1".equals(task.getString("taskstatus"))) {
                messages.add(HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(number));
            } else if (calculatingTaskIds.contains(task.getLong("id"))) {
                messages.add(HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(number));
            } else if (!taskIdsWithPerson.contains(task.getLong("id"))) {
                messages.add(HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(number));
            }
        }
        // When several tasks are selected and none has a visible detail, the per-task messages are
        // replaced by one general message. A single such task keeps its own "unauthorized"
        // message.
        if (taskIdsWithPerson.isEmpty() && tasks.size() > 1) {
            messages.clear();
            messages.add(HCSIErrInfoEnum.CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(operationName));
        }
        if (messages.isEmpty()) {
            return false;
        }
        // The total is at least the task count. For example, with 3 tasks and one closed, the
        // title reads total 3, success 2, failed 1.
        showResult(view, messages, Math.max(tasks.size(), messages.size()), messages.size(), operationName);
        return true;
    }

    /**
     * 同步审核/反审核选中的明细；未选中时处理当前页面任务下权限范围内的全部明细；进度看板（hcsi_socialtaskaudit）读缓存中的进度
     */
    public void auditOrUnauditBySelectedDetailIds(IFormView view, List<Long> detailIds, String opKey) {
        // The operation name goes into the empty-detail tip, the success notice and the result
        // title.
        String opName = OP_AUDIT.equals(opKey) ? SocialOperationEnum.OP_AUDIT.getOperationName()
                : SocialOperationEnum.OP_UNAUDIT.getOperationName();
        QFilter filter;
        if (detailIds == null || detailIds.isEmpty()) {
            // With no selection, the details come from the taskId custom parameter of the current
            // page.
            filter = new QFilter("sinsurtask.id", "=", view.getFormShowParameter().getCustomParam("taskId"));
        } else {
            filter = new QFilter("id", "in", detailIds);
        }
        filter.and(SocialInsuranceCalHelper.getAuthorizedDataRuleQFilterOf("hcsi_calperson", "4"));
        DynamicObject[] details = SocialInsuranceCalHelper.CAL_PERSON_HELPER.query(
                "id,calstatus,pushstatus,sinsurfilev.id,sinsurfilev.number,sinsurtask.id", filter.toArray());
        if (details.length == 0) {
            view.showTipNotification(HCSIErrInfoEnum.CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(opName));
            return;
        }
        String recordId = UUID.randomUUID().toString();
        String progressKey = String.format(Locale.ROOT, KEY_SOCIAL_TASK_AUDIT_PROGRESS, recordId);
        ISITAppCache appCache = SITAppCache.get(recordId);
        SocialTaskAuditProgressDTO progressDTO = new SocialTaskAuditProgressDTO();
        // Counts distinct tasks among the details. For example, 5 details spread over 2 tasks give
        // taskNum 2 and fileNum 5.
        progressDTO.setTaskNum((int) Arrays.stream(details).map(detail -> detail.getLong("sinsurtask.id")).distinct().count());
        progressDTO.setFileNum(details.length);
        progressDTO.setSuccess(0);
        progressDTO.setFail(0);
        // Status 1 marks the run as in progress. It is set to 2 below once processing has
        // returned.
        progressDTO.setStatus(1);
        progressDTO.setStartTime(new Date());
        progressDTO.setOpKey(opKey);
        appCache.put(progressKey, progressDTO);
        FormShowParameter board = new FormShowParameter();
        board.setFormId("hcsi_socialtaskaudit");
        board.getOpenStyle().setShowType(ShowType.Modal);
        board.setCustomParam("recordId", recordId);
        // The board is opened before the synchronous processing, and it gets only recordId to find
        // the progress entry.
        view.showForm(board);

        Map<String, List<String>> failReasonToFileNumbers = new SocialTaskAuditOrUnauditService(Arrays.asList(details), recordId, opKey)
                .auditOrUnauditDetailByMultiThread();

        // The entry is read back from the cache rather than reusing progressDTO, so only the
        // status of what the cache now holds is changed. If the entry is gone, nothing is written.
        SocialTaskAuditProgressDTO finishedDTO = appCache.get(progressKey, SocialTaskAuditProgressDTO.class);
        if (finishedDTO != null) {
            finishedDTO.setStatus(2);
            appCache.put(progressKey, finishedDTO);
        }
        List<String> messages = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> entry : failReasonToFileNumbers.entrySet()) {
            for (String fileNumber : entry.getValue()) {
                // One line per failed file number, formatted as "fileNumber：reason". The fail
                // count is therefore the number of failed details, not the number of reasons.
                messages.add(fileNumber + "：" + entry.getKey());
            }
        }
        LOG.info("SocialInsuranceCalService.auditOrUnauditBySelectedDetailIds: opKey {}, total {}, fail {}", opKey,
                details.length, messages.size());
        if (messages.isEmpty()) {
            view.showSuccessNotification(HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opName));
        } else {
            showResult(view, messages, details.length, messages.size(), opName);
        }
    }

    /**
     * 审核：已计算（0）改为已审核（2）；反审核：未推送的已审核（2）改为已计算（0）。
     * 不能处理的明细按原因记录档案编号，处理成功的明细保存并记录其档案版本id
     */
    public void addAuditOrUnauditFailListAndSave(String opKey, DynamicObject[] details, DynamicObjectCollection toSave,
                                                 Map<String, List<String>> failReasonToFileNumbers, List<Long> successFileVIds) {
        boolean isAudit = OP_AUDIT.equals(opKey);
        for (DynamicObject detail : details) {
            String calStatus = detail.getString("calstatus");
            String pushStatus = detail.getString("pushstatus");
            String reason = null;
            // Audit accepts only calstatus "0". A detail already at "2" gets the duplicate-audit
            // reason, and any other status gets the only-calculated reason.
            if (isAudit && !"0".equals(calStatus)) {
                reason = "2".equals(calStatus)
                        ? ResManager.loadKDString("数据已审核，不能重复审核。", "SocialInsuranceCalService_0", SYSTEM_TYPE)
                        : ResManager.loadKDString("只有已计算的数据才能审核。", "SocialInsuranceCalService_1", SYSTEM_TYPE);
            } else if (!isAudit && !"2".equals(calStatus)) {
                reason = ResManager.loadKDString("只有已审核的数据才能反审核。", "SocialInsuranceCalService_2", SYSTEM_TYPE);
            } else if (!isAudit && pushStatus != null && !pushStatus.isEmpty() && !"notpush".equals(pushStatus)) {
                reason = ResManager.loadKDString("数据已推送或正在推送、撤回，不能反审核。", "SocialInsuranceCalService_3", SYSTEM_TYPE);
            }
            if (reason != null) {
                // Failures are grouped by the localized reason text, and each detail adds its file
                // version number under that reason.
                failReasonToFileNumbers.computeIfAbsent(reason, key -> new ArrayList<>(16)).add(detail.getString("sinsurfilev.number"));
                continue;
            }
            // The passed-in detail object is changed in place before saving, so the caller's array
            // reflects the new status.
            detail.set("calstatus", isAudit ? "2" : "0");
            toSave.add(detail);
            successFileVIds.add(detail.getLong("sinsurfilev.id"));
        }
        // Saves everything in toSave, including entries the caller put there earlier. Nothing is
        // saved when it is empty.
        if (!toSave.isEmpty()) {
            SocialInsuranceCalHelper.CAL_PERSON_HELPER.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private static void showResult(IFormView view, List<String> messages, int total, int failCount, String opName) {
        String format = ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "SocialInsuranceCalService_4", SYSTEM_TYPE);
        // Counts are passed as strings, so MessageFormat adds no grouping separators. For example,
        // total 1000 and failCount 3 print as 1000, 997 and 3 instead of 1,000.
        String title = MessageFormat.format(format, String.valueOf(total), opName, String.valueOf(total - failCount),
                String.valueOf(failCount));
        SocialInsuranceCalHelper.errorShowStyle(view, messages, total, opName, title, "red");
    }
}
