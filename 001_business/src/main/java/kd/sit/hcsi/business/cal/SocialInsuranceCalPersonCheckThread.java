/*
 * Recalculates selected calculation persons of one existing calculation task, running as a thread
 * under the caller's request context. The constructor loads the task with its payer and period and
 * sets calType "5" in the shared app cache. checkData then checks, in order, whether the task is
 * closed, which persons the user may recalculate, the current and history files, certificates and
 * social insurance standards. A check that fails posts a message, adds 100 to failCount, releases
 * the task mutex and stops the run. A check that passes adds 20 to successCount. If every check
 * passes, it caches the summary, starts the calculation service with type "5" and writes a success
 * log.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 社保福利核算人重算线程
 */
public class SocialInsuranceCalPersonCheckThread implements Runnable{

    private String opKey;
    private Long calTaskId;
    private DynamicObject taskDy;
    private Collection<Long> calPersonIds;
    private Date periodEndDate;
    private IHRAppCache appCache;
    private final String cacheUUID;

    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceCalPersonCheckThread.class);
    private RequestContext requestContext;


    public SocialInsuranceCalPersonCheckThread(String cacheUUID, Long calTaskId, Collection<Long> calPersonIds,
                                               RequestContext requestContext) {
        this.calTaskId = calTaskId;
        this.cacheUUID = cacheUUID;
        // A null person collection becomes an empty list, so the count fields below are computed
        // from it as 0 instead of failing.
        this.calPersonIds = calPersonIds == null ? new ArrayList<>(0) : calPersonIds;
        this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        this.taskDy = SocialInsuranceCalHelper.SINSURTASK_HELPER.queryOriginalOne(
                "id,number," +
                        "welfarepayer.id,welfarepayer.name," +
                        "sinsurperiod.id,sinsurperiod.name,sinsurperiod.enddate," +
                        "taskstatus",
                new QFilter("id", "=", calTaskId).toArray());
        // The period end date is cut to a day date once here, and the file and standard lookups
        // reuse it.
        this.periodEndDate = SocialInsuranceCalHelper.getDayDate(taskDy.getDate("sinsurperiod.enddate"));
        this.opKey = SocialOperationEnum.OP_CAL_PERSON_RECAL.getOperationKey();

        appCache.put("calType", "5");
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        try {
            // Copies the caller's request context into this worker thread, so permission filters
            // and logs run as the launching user.
            RequestContext.copyAndSet(requestContext);
            checkData();
        } catch (Exception ex) {
            LOGGER.error("SocialInsuranceCalPersonCheckThread.run, checkData error:", ex);
            msgHelper.addMessage(cacheUUID, HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo());
            String operateName = MutexServiceHelper.getOperateName("hcsi_calperson", opKey);
            SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", operateName,
                    HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(operateName));
            failProgress();
            releaseLock();
        }
    }

    private void checkData() {
        // 任务是否关闭
        LOGGER.info("SocialInsuranceCalPersonCheckThread.checkData: start to check person data.");
        // Each check posts its own message, fails progress and releases the lock before it reports
        // failure, so checkData only has to return.
        if (checkTaskHaveBeenClosed(taskDy)) {
            return;
        }
        // 人员是否有权限。
        List<DynamicObject> calPersonDys = filerAuthedCalPersonDys();
        if (calPersonDys.isEmpty()) {
            return;
        }
        // 根据档案id获取当前档案
        List<Long> sinsurFileBoIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("sinsurfilev.boid")).collect(Collectors.toList());
        List<DynamicObject> hisFiles = new ArrayList<>(10);
        // getCurrentFilesBy also fills hisFiles, which the file check, the standard check and the
        // task-to-file mapping use.
        DynamicObject[] currentFiles = SocialInsuranceCalHelper.getCurrentFilesBy(sinsurFileBoIds, periodEndDate, hisFiles);
        if (checkFileInvalid(sinsurFileBoIds, currentFiles, hisFiles)) {
            return;
        }

        Map<String, Object> resultMap = new HashMap<>(16);
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(10);

        //校验证件信息
        if (SocialInsuranceCalHelper.checkCertInvalidForView(currentFiles, resultMap)) {
            appCache.put("resultMap", resultMap);
            appCache.put("isCheckCertFail", Boolean.TRUE);
            failProgress();
            releaseLock();
            return;
        }
        continueProgress();
        // 校验社保标准
        if (checkSInsurStd(hisFiles)) {
            return;
        }
        // Only this single task is mapped, to the ids of all history files found for the selected
        // persons.
        calTaskToFileMap.put(calTaskId,
                hisFiles.stream().map(hisFile -> hisFile.getLong("id")).collect(Collectors.toSet())
        );
        int fileCount = hisFiles.size();

        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                cacheUUID, fileCount, opKey, 1);

        continueProgress();
        // Successful persons are capped by the files found; for example, 5 persons with 4 files
        // give successTaskCount 4 and failTaskCount 1.
        int successTaskCount = fileCount < calPersonIds.size() ? fileCount : calPersonIds.size();
        appCache.put("fileCount", fileCount);
        appCache.put("totalTaskCount", calPersonIds.size());
        appCache.put("successTaskCount", successTaskCount);
        appCache.put("failTaskCount", calPersonIds.size() - successTaskCount);
        appCache.put("calTaskIdList", Collections.singletonList(calTaskId));
        LOGGER.info("SocialInsuranceCalPersonCheckThread.checkData: start to recal person");
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("calTaskToFileMap", calTaskToFileMap);
        extendParams.put("recordId", cacheUUID);
        ICalService calService = SocialInsuranceCalService.calServiceFactory(appCache.get("pageId", String.class),
                null, null, "5", new LinkedHashSet<>(calTaskToFileMap.keySet()), extendParams);
        if (calService != null) {
            calService.updatePersonAndCal();
        }
        // The success log is written after updatePersonAndCal returns, or right away when the
        // factory returns no service.
        String operateName = MutexServiceHelper.getOperateName("hcsi_calperson", opKey);
        SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", operateName,
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(operateName));
    }

    /**
     * 档案失效时，函数返回true
     */
    private boolean checkFileInvalid(List<Long> srcFileBoIds, DynamicObject[] currentFiles, List<DynamicObject> hisFiles) {
        // With no current or no history files the whole recalculation fails; fewer history files
        // than requested ids only posts a warning, for example 10 ids with 8 files reports 10 and
        // 2, and the run goes on.
        if (currentFiles == null || currentFiles.length == 0 ||
                hisFiles == null || hisFiles.isEmpty()) {
            msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.CAL_PERSON_FILE_STOPPED.getErrInfo());
            failProgress();
            releaseLock();
            return true;
        }
        if(hisFiles.size() < srcFileBoIds.size()){
            msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.CAL_PERSON_FILE_PARTED_STOPPED.getErrInfo(
                    calPersonIds.size(), srcFileBoIds.size() - hisFiles.size()));
        }
        continueProgress();
        return false;
    }

    private List<DynamicObject> filerAuthedCalPersonDys() {
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.
                getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77",
                        "hcsi_calperson", opKey);
        // Keeps persons whose calstatus is "0" or "1" and whose id was requested, and also applies
        // the user's data rules for this operation.
        QFilter filter = new QFilter("calstatus", "in", new String[]{"0", "1"});
        filter.and("id", "in", calPersonIds);
        if (authorizedDataRuleQFilter == null) {
            // With no data-rule filter, the always-false condition "1 != 1" makes the query return
            // nothing, which leads to the no-right message.
            filter.and("1", "!=", 1);
        } else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }
        String selectCalPerson = "id,sinsurfilev.boid";
        List<DynamicObject> calPersonDys = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(selectCalPerson, filter.toArray());
        if (calPersonDys == null || calPersonDys.isEmpty()) {
            msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.CAL_PERSON_HAS_NO_RIGHT.getErrInfo());
            failProgress();
            releaseLock();
            calPersonDys = Collections.emptyList();
        } else if (calPersonDys.size() < calPersonIds.size()) {
            msgHelper.addMessage(cacheUUID, CalApiResultErrInfoEnum.CAL_PERSON_HAS_EXCLUDE.getErrInfo(
                    calPersonIds.size(), calPersonIds.size() - calPersonDys.size()));
        }

        continueProgress();
        return calPersonDys;
    }


    private boolean checkTaskHaveBeenClosed(DynamicObject calTask) {
        // 任务是否已关闭
        if ("1".equals(calTask.getString("taskstatus"))) {
            String errorMsg = CalApiResultErrInfoEnum.CAL_PERSON_CLOSED.getErrInfo();
            msgHelper.addMessage(cacheUUID, errorMsg);
            failProgress();
            releaseLock();
            return true;
        } else {
            continueProgress();
            return false;
        }
    }

    /**
     * 校验社保标准，如果不符合标准，那么可以直接判定该任务全部失败
     *
     * @param hisFileList 历史档案
     * @return boolean
     */
    private boolean checkSInsurStd(List<DynamicObject> hisFileList) {
        // An empty history list passes this check; otherwise an empty config map fails the task
        // and lists the file names joined with '、'.
        if (!CollectionUtils.isEmpty(hisFileList)) {
            Set<String> errorNameSet = new HashSet<>(16);
            //区间的结束日期
            Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(
                    hisFileList, periodEndDate, errorNameSet);
            if (preCalCfgDTOMap.size() == 0) {
                StringBuilder welfarePayerNameBuilder = new StringBuilder();
                for (String errorName : errorNameSet) {
                    if (welfarePayerNameBuilder.length() > 0) {
                        welfarePayerNameBuilder.append('、');
                    }
                    welfarePayerNameBuilder.append(errorName);
                }
                // 档案的标准与当前期间都不匹配，无法进行核算
                String errMsg = CalApiResultErrInfoEnum.CAL_PERSON_STANDARD_ERROR.getErrInfo(
                        welfarePayerNameBuilder.toString());
                LOGGER.info("SocialInsuranceCalPersonCheckThread.checkSInsurStd: checkStandar fail");
                msgHelper.addMessage(cacheUUID, errMsg);
                failProgress();
                releaseLock();
                return true;
            }
        }
        return false;
    }

    private void continueProgress(){
        // Each passed step adds 20 to successCount, and a failed step adds 100 to failCount, so
        // the page reads these as progress amounts and not as person counts.
        updateProgress(20, 0);
    }

    private void failProgress() {
        updateProgress(0, 100);
    }

    /**
     * 更新失败和成功数（采用缓存）
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        // The counters are read, added to and written back; both entries must already be in the
        // cache, because unboxing a missing value throws NullPointerException.
        int successCount = appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = appCache.get("failCount", Integer.class) + addFailCount;
        appCache.put("successCount", successCount);
        appCache.put("failCount", failCount);
    }

    private void releaseLock(){
        // Releases the mutex on the task entity, keyed by the task id and the person recalculation
        // operation key.
        MutexServiceHelper.release("hcsi_sinsurtask",
                String.valueOf(calTaskId), opKey);
    }
}
