/*
 * Checks a list of social insurance calculation tasks before an update calculation, then starts
 * that calculation for the tasks that pass. The constructor loads the tasks in one query and
 * records their payers, their rows and each period's end date. run() groups the files of every
 * period into a current table and a history table, and reads the existing calculation persons to
 * find audited files. It then checks each task in list order. Each outcome is written as a
 * message, as success and fail counters in the app cache shared under cacheUUID, and as mutex
 * releases for the tasks that fail. The passing tasks and their history file ids go to the
 * calculation service.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 更新计算 多线程检查类
 */
public class SocialInsuranceUpdateCalCheckThread implements Runnable {
    /**
     * Processing order comes from this list, and the task at its last index is the one that
     * triggers the progress caching.
     */
    private List<Long> calTaskIdList;
    private Set<Long> welfarePayerIdSet;
    /**
     * Keyed by period id, with the end date cut to the day by getDayDate; tasks that share a
     * period give one entry, so files are queried once per period.
     */
    private Map<Long, Date> sinsurPeriodEndDateMap;
    private Map<Long, DynamicObject> calTaskMap;
    /**
     * Cache named "socialCalParam_" plus cacheUUID, shared with the caller; it must already hold
     * integer successCount and failCount, because updateProgress adds to them as int.
     */
    private IHRAppCache appCache;
    private final String cacheUUID;
    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceUpdateCalCheckThread.class);

    public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> calTaskIdList) {
        this.calTaskIdList = calTaskIdList;
        this.cacheUUID = cacheUUID;
        this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", calTaskIdList);
        // One query loads every listed task with all the fields later checks read, so run() needs
        // no further task lookups.
        DynamicObject[] tasks = taskHelper.queryOriginalArray("id,number,welfarepayer.id,welfarepayer.name,sinsurperiod.id,sinsurperiod.name,sinsurperiod.enddate,taskstatus",
                new QFilter[]{filter});
        this.welfarePayerIdSet = new HashSet<>(tasks.length);
        this.calTaskMap = new HashMap<>(tasks.length);
        this.sinsurPeriodEndDateMap = new HashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            this.welfarePayerIdSet.add(task.getLong("welfarepayer.id"));
            this.calTaskMap.put(task.getLong("id"), task);
            this.sinsurPeriodEndDateMap.put(task.getLong("sinsurperiod.id"),
                    SocialInsuranceCalHelper.getDayDate(task.getDate("sinsurperiod.enddate")));
        }
    }

    @Override
    public void run() {
        LOGGER.info("start to check update cal");
        Table<Long, Long, List<DynamicObject>> currentFileTable = HashBasedTable.create();
        Table<Long, Long, List<DynamicObject>> hisFileTable = HashBasedTable.create();
        // Files are grouped either by their theory payer or by their actual payer, depending on
        // this setting.
        boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
        for (Map.Entry<Long, Date> entry : this.sinsurPeriodEndDateMap.entrySet()) {
            Long sinsurPeriodId = entry.getKey();
            List<DynamicObject> allHisFileList = new ArrayList<>(10);
            // Returns the current files of the period and, as a side effect, fills allHisFileList
            // with the history versions for the same payers.
            DynamicObject[] currentFiles =
                    SocialInsuranceCalHelper.getCurrentFiles(entry.getValue(), this.welfarePayerIdSet, allHisFileList, "2");
            // Both tables use period id as row and payer id as column, each cell holding the files
            // of that pair.
            collectSInsurFiles(currentFileTable, welfarePayerIdKey, sinsurPeriodId, currentFiles);
            collectSInsurFiles(hisFileTable, welfarePayerIdKey, sinsurPeriodId, allHisFileList.toArray(new DynamicObject[0]));
        }

        Set<Long> needDeleteTaskSet = new HashSet<>(this.calTaskIdList.size());
        // Besides the audited file boids per task, this fills needDeleteTaskSet with tasks that
        // have calculation persons in any status other than "2".
        Map<Long, Set<Long>> auditFileIdSetMap = collectAuditFileIdSetMap(needDeleteTaskSet);

        Map<String, Object> resultMap = new HashMap<>(16);
        List<Long> successTaskIdList = new ArrayList<>(this.calTaskIdList.size());
        List<Long> failTaskIdList = new ArrayList<>(this.calTaskIdList.size());
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(this.calTaskIdList.size());
        int fileCount = 0;
        for (int index = 0; index < this.calTaskIdList.size(); index++) {
            Long calTaskId = this.calTaskIdList.get(index);
            DynamicObject calTask = this.calTaskMap.get(calTaskId);
            // Counters start as one failure; each failure branch passes them as they are, and only
            // the success path flips them to one success and no failure before updateProgress.
            int addSuccessCount = 0;
            int addFailCount = 1;

            // 检查任务是否已关闭
            if (checkTaskHaveBeenClosed(successTaskIdList, failTaskIdList, fileCount, index, calTaskId, calTask,
                    addSuccessCount, addFailCount)) {
                continue;
            }

            Long sinsurPeriodId = calTask.getLong("sinsurperiod.id");
            Long welfarePayerId = calTask.getLong("welfarepayer.id");
            String sinsurPeriodName = calTask.getString("sinsurperiod.name");
            String welfarePayerName = calTask.getString("welfarepayer.name");
            // History files for this task's own period and payer; null when no file fell into that
            // cell.
            List<DynamicObject> hisFileList = hisFileTable.get(sinsurPeriodId, welfarePayerId);
            // 当前档案按期间内档案版本取：期间后档案可能已转到其他参保单位
            Set<Long> hisFileBoIds = CollectionUtils.isEmpty(hisFileList) ? new HashSet<>(0)
                    : hisFileList.stream().map(file -> file.getLong("boid")).collect(Collectors.toSet());
            // Current files are taken from every payer of the period and kept only when their id
            // matches a history boid. For example, history boids {7, 9} and current ids 7, 8, 9
            // keep 7 and 9.
            List<DynamicObject> currentFileList = currentFileTable.row(sinsurPeriodId).values().stream().flatMap(List::stream)
                    .filter(file -> hisFileBoIds.contains(file.getLong("id"))).collect(Collectors.toList());

            // A task with no audited calculation persons filters nothing.
            Set<Long> fileIdSet = auditFileIdSetMap.getOrDefault(calTaskId, new HashSet<>(0));

            // 排除掉已经审核过的个人社保档案人员
            if (!CollectionUtils.isEmpty(currentFileList)) {
                // Current files compare their id and history files their boid, since both stand
                // for the same file as the stored sinsurfilev.boid.
                currentFileList = currentFileList.stream().filter(file -> !fileIdSet.contains(file.getLong("id")))
                        .collect(Collectors.toList());
            }
            if (!CollectionUtils.isEmpty(hisFileList)) {
                hisFileList = hisFileList.stream().filter(file -> !fileIdSet.contains(file.getLong("boid")))
                        .collect(Collectors.toList());
            }

            // 历史人员检查
            if (CollectionUtils.isEmpty(hisFileList)) {
                // A task with no files left, and no calculation person outside status "2", fails
                // with a message naming its number, payer and period.
                if (!needDeleteTaskSet.contains(calTaskId)) {
                    String errMsg =
                            CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK.getErrInfo(calTask.getString("number"),
                                    welfarePayerName, sinsurPeriodName);
                    this.msgHelper.addMessage(this.cacheUUID, errMsg);
                    failTaskIdList.add(calTaskId);
                    // Whichever branch handles the last task caches the progress info, and only if
                    // an earlier task passed, using the file count so far.
                    if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(this.appCache.get("pageId", String.class),
                                this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
                    }
                    updateProgress(addSuccessCount, addFailCount);
                    continue;
                }
                // 存在未审核的核算人员时，以空人员列表继续处理该任务
                currentFileList = new ArrayList<>(0);
                hisFileList = new ArrayList<>(0);
            }

            // A certificate failure stores resultMap and the flag in the cache, releases the locks
            // of every listed task, even those already passed, and ends run without the summary
            // counts or the calculation.
            if (SocialInsuranceCalHelper.checkCertInvalidForView(
                    currentFileList.toArray(new DynamicObject[currentFileList.size()]), resultMap)) {
                this.appCache.put("resultMap", resultMap);
                this.appCache.put("isCheckCertFail", Boolean.TRUE);
                releaseLock(this.calTaskIdList);
                return;
            }

            // 检查是否存在有效的缴费标准
            if (checkSInsurStd(successTaskIdList, failTaskIdList, fileCount, index, calTaskId, calTask, addSuccessCount,
                    addFailCount, sinsurPeriodId, sinsurPeriodName, hisFileList)) {
                continue;
            }

            // Maps the task to its history file ids (id, not boid); this map and its key set drive
            // the calculation service.
            calTaskToFileMap.put(calTaskId, hisFileList.stream().map(hisFile -> hisFile.getLong("id"))
                    .collect(Collectors.toSet()));
            successTaskIdList.add(calTaskId);
            // Running total of history files over passed tasks; tasks with 3 and 5 files give 8.
            fileCount += hisFileList.size();
            if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(this.appCache.get("pageId", String.class),
                        this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
            }
            addSuccessCount++;
            addFailCount--;
            updateProgress(addSuccessCount, addFailCount);
        }
        // Only failed tasks are released here; passed tasks stay locked while the calculation
        // service runs.
        if (!CollectionUtils.isEmpty(failTaskIdList)) {
            releaseLock(failTaskIdList);
        }
        // The same "4" is passed to calServiceFactory as the calculation type.
        this.appCache.put("calType", "4");
        this.appCache.put("fileCount", fileCount);
        this.appCache.put("totalTaskCount", this.calTaskIdList.size());
        this.appCache.put("successTaskCount", successTaskIdList.size());
        // Derived from the totals: 10 tasks with 7 passed give 3.
        this.appCache.put("failTaskCount", this.calTaskIdList.size() - successTaskIdList.size());
        if (!CollectionUtils.isEmpty(successTaskIdList)) {
            this.appCache.put("calTaskIdList", successTaskIdList);
        }
        LOGGER.info("end to check update cal");
        // With no passing task the summary is cached but no calculation starts.
        if (CollectionUtils.isEmpty(successTaskIdList)) {
            return;
        }
        LOGGER.info("start to update cal");
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("calTaskToFileMap", calTaskToFileMap);
        extendParams.put("recordId", this.cacheUUID);
        ICalService calService =
                SocialInsuranceCalService.calServiceFactory(this.appCache.get("pageId", String.class),
                        null, null, "4", new LinkedHashSet<>(calTaskToFileMap.keySet()), extendParams);
        if (calService != null) {
            calService.updatePersonAndCal();
        }
    }

    /**
     * Appends each file to the list at (period, payer read by welfarePayerIdKey); a null or empty
     * array adds nothing, and a cell exists only once a file lands in it.
     */
    private void collectSInsurFiles(Table<Long, Long, List<DynamicObject>> sInsurFileTable, String welfarePayerIdKey,
                                    Long sinsurPeriodId, DynamicObject[] sInsurFiles) {
        if (sInsurFiles == null || sInsurFiles.length == 0) {
            return;
        }

        for (DynamicObject sInsurFile : sInsurFiles) {
            Long welfarePayerId = sInsurFile.getLong(welfarePayerIdKey);

            List<DynamicObject> tmpFileList = sInsurFileTable.get(sinsurPeriodId, welfarePayerId);
            if (tmpFileList == null) {
                tmpFileList = new ArrayList<>(10);
                sInsurFileTable.put(sinsurPeriodId, welfarePayerId, tmpFileList);
            }

            tmpFileList.add(sInsurFile);
        }
    }

    /**
     * A task whose taskstatus is "1" fails with the closed-task message and returns true so the
     * caller skips it; other statuses return false with no side effects.
     */
    private boolean checkTaskHaveBeenClosed(List<Long> successTaskIdList, List<Long> failTaskIdList,
                                            int fileCount, int index, Long calTaskId, DynamicObject calTask, int addSuccessCount, int addFailCount) {
        if ("1".equals(calTask.getString("taskstatus"))) {
            String errorMsg = CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(calTask.getString("number"));
            this.msgHelper.addMessage(this.cacheUUID, errorMsg);
            failTaskIdList.add(calTaskId);
            if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(this.appCache.get("pageId", String.class),
                        this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
            }
            updateProgress(addSuccessCount, addFailCount);
            return true;
        }
        return false;
    }

    /**
     * Fails only when the filtered history list is non-empty and getPreCalCfgDTOMap returns no
     * entry at all; if any file gets a config, the task passes. The names collected in
     * errorNameSet are joined with '、', so {"A", "B"} gives "A、B".
     */
    private boolean checkSInsurStd(List<Long> successTaskIdList, List<Long> failTaskIdList,
                                   int fileCount, int index, Long calTaskId, DynamicObject calTask, int addSuccessCount, int addFailCount,
                                   Long sinsurPeriodId, String sinsurPeriodName, List<DynamicObject> hisFileList) {
        if (!CollectionUtils.isEmpty(hisFileList)) {
            Set<String> errorNameSet = new HashSet<>(16);
            Date endDate = this.sinsurPeriodEndDateMap.get(sinsurPeriodId);
            Map<Long, PreCalCfgDTO> preCalCfgDTOMap =
                    SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, endDate, errorNameSet);
            if (preCalCfgDTOMap.size() == 0) {
                StringBuilder welfarePayerNameBuilder = new StringBuilder();

                for (String errorName : errorNameSet) {
                    if (welfarePayerNameBuilder.length() > 0) {
                        welfarePayerNameBuilder.append('、');
                    }
                    welfarePayerNameBuilder.append(errorName);
                }

                String errMsg =
                        CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_TASK.getErrInfo(calTask.getString("number"),
                                welfarePayerNameBuilder.toString(), sinsurPeriodName);
                LOGGER.info("checkStandar fail");
                this.msgHelper.addMessage(this.cacheUUID, errMsg);
                updateProgress(addSuccessCount, addFailCount);
                failTaskIdList.add(calTaskId);
                if (index == this.calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                    SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(this.appCache.get("pageId", String.class),
                            this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the deltas to the cached counters and writes both back; a call with (0, 1) counts one
     * more failure.
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        int successCount = this.appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = this.appCache.get("failCount", Integer.class) + addFailCount;
        this.appCache.put("successCount", successCount);
        this.appCache.put("failCount", failCount);
    }

    /**
     * One query reads the calculation persons of all listed tasks. Status "2" puts the file boid
     * in that task's set; any other status marks the task in needDeleteTaskSet, so one task can be
     * in both. No rows returns an empty map and leaves the set untouched.
     */
    private Map<Long, Set<Long>> collectAuditFileIdSetMap(Set<Long> needDeleteTaskSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "in", this.calTaskIdList);
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,sinsurfilev.boid,calstatus",
                new QFilter[]{filter});
        if (CollectionUtils.isEmpty(calPersons)) {
            return new HashMap<>(0);
        }

        Map<Long, Set<Long>> auditFileIdSetMap = new HashMap<>(this.calTaskIdList.size());
        for (DynamicObject calPerson : calPersons) {
            if ("2".equals(calPerson.getString("calstatus"))) {
                Set<Long> fileIdSet = auditFileIdSetMap.computeIfAbsent(calPerson.getLong("sinsurtask.id"),
                        key -> new HashSet<>(16));
                fileIdSet.add(calPerson.getLong("sinsurfilev.boid"));
            } else {
                needDeleteTaskSet.add(calPerson.getLong("sinsurtask.id"));
            }
        }
        return auditFileIdSetMap;
    }

    /**
     * Releases the hcsi_sinsurtask mutex of each given task under the "donothing_updatecal"
     * operation, the same key used for progress caching.
     */
    private void releaseLock(Collection<Long> taskIdSet) {
        taskIdSet.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId),
                "donothing_updatecal"));
    }
}
