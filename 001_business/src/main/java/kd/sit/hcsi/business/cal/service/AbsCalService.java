/*
 * Runs one social insurance calculation over a set of periods and insured companies and returns
 * the messages gathered along the way. The constructor normalizes the welfare-type parameter and
 * fixes the record id. updatePersonAndCal then runs checkDataForBase, checkDataForCal, report
 * generation, packageData and pushData, in that order. All stages share
 * periodIdAndCompanyIdTaskDyTable, which holds task lists per (period, company) cell; a stage
 * removes the tasks it rejects and any cell left empty, so later stages see only surviving tasks.
 * Calculated details, batch ids, report ids and parameters go into an app cache keyed by recordId,
 * and the locks of the collected task ids are released at the end.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 计算抽象类
 *
 */
public abstract class AbsCalService implements ICalService {

    protected static final Log log = LogFactory.getLog(AbsCalService.class);

    /**
     * Passed only to the progress floating ball opened in pushData.
     */
    protected String pageId;

    /**
     * 事务ID。用于缓存并清除缓存
     */
    protected String recordId;

    /**
     * 前端参数中的计算期间id
     */
    protected Set<Long> periodIds;

    /**
     * 社保福利关系单位
     */
    protected Set<Long> insuredCompanyIds;

    /**
     * 需要返回给页面的结果
     */
    protected ApiResult apiResult;

    /**
     * 执行计算环节的key，释放互斥锁时使用
     */
    protected String opKey;

    /**
     * Carries the normalized "welfaretype" id set and an optional caller-supplied "recordId".
     * pushData caches the whole map under "extendParams", and packageData uses its welfare types
     * as a fallback for tasks that have none.
     */
    protected Map<String, Object> extendParams;

    /**
     * 计算期间、计算公司与任务单据
     */
    protected Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyTable = HashBasedTable.create();

    /**
     * 计算期间、计算公司与档案列表
     */
    protected Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap = HashBasedTable.create();

    /**
     * Selects the branch at several points. "1" and "3" open the progress ball. "3" re-reads the
     * files per task in checkDataForCal. "1" always caches the welfare types from extendParams.
     */
    protected String calType;

    /**
     * Sum of the detail-map sizes of every task kept by packageData, passed to the progress ball
     * as the file total; reset by clearCache.
     */
    protected int fileTotalAdd = 0;

    /**
     * Count of tasks kept by packageData, passed to the progress ball alongside fileTotalAdd.
     */
    protected int taskNums = 0;

    /**
     * The order matters: a random recordId is set first, initExtendParams may replace it with the
     * caller's id, and only then does initRecordId copy the final id into the result data.
     */
    public AbsCalService(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        this.pageId = pageId;
        this.recordId = UUID.randomUUID().toString();
        this.periodIds = periodIdSet;
        this.insuredCompanyIds = insuredCompanyIdSet;
        this.extendParams = extendParams;
        // Data starts as null, which initRecordId relies on to create the JSON object that carries
        // recordId.
        this.apiResult = ApiResult.success(null);
        initExtendParams();
        initRecordId();
    }

    /**
     * 把前端传递的福利类型信息/事务ID信息等业务操作信息存储到extendParams随后放到缓存中。
     */
    private void initExtendParams() {
        log.info("start to init extendParams");
        // A null parameter map is replaced so the put below cannot fail.
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        // The declared element type is not enforced at runtime, so the loop below reads elements
        // as Object and accepts Integer as well as Long.
        Collection<Long> welfareTypeIdSet = (Collection<Long>) extendParams.get("welfaretype");
        // With no welfare types given, every id from getAllChineseWelfareTypeIdList is used. If
        // that list is empty, the set stays null and null is stored under "welfaretype".
        if ( welfareTypeIdSet == null){
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            if(!CollectionUtils.isEmpty(welfareTypeIdList)){
                welfareTypeIdSet = new HashSet<>(welfareTypeIdList);
            }
        } else {
            // 如果前端传递的福利类型是整型，转换为长整型
            Set<Long> newWelfareTypeIdSet = new HashSet<>(welfareTypeIdSet.size());
            for (Object welfareTypeId : welfareTypeIdSet){
                if (welfareTypeId instanceof Integer) {
                    // Unboxes and then widens, so Integer 5 becomes 5L; any element that is not an
                    // Integer must already be a Long for the cast below.
                    newWelfareTypeIdSet.add((long)(int)welfareTypeId);
                } else {
                    newWelfareTypeIdSet.add((Long)welfareTypeId);
                }
            }
            welfareTypeIdSet = newWelfareTypeIdSet;
        }
        extendParams.put("welfaretype", welfareTypeIdSet);
        // A caller-supplied recordId replaces the random UUID, so repeated calls for the same
        // operation share one cache key.
        if ( extendParams.get("recordId") != null){
            this.recordId = (String)extendParams.get("recordId");
        }
    }

    /**
     * 计算入口：先校验，然后计算
     *
     * @return 计算结果对象
     */
    @Override
    public final ApiResult updatePersonAndCal() {
        try {
            // Empties the task table and resets both counters before this run fills them.
            clearCache();
            Map<Long, DynamicObject> periodIdAndInfoMap = new LinkedHashMap<>(16);
            Map<Long, DynamicObject> insuredCompanyIdAndInfoMap = new LinkedHashMap<>(16);
            log.info("AbsCalService.updatePersonAndCal: start checkDataForBase");
            // Fills the period and company info maps and returns the task ids whose locks must be
            // released. The task table read by every later step has to be filled by this call,
            // because no later step adds tasks to it.
            Set<Long> needReleaseLockTaskIds = checkDataForBase(periodIdAndInfoMap, insuredCompanyIdAndInfoMap);
            Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            Map<Long, List<DynamicObject>> taskIdAndHisFileListMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            log.info("AbsCalService.updatePersonAndCal: start checkDataForCal");
            // Drops tasks that lack standards or configuration and may empty the whole table on a
            // certificate failure. It also fills the three per-task maps used by packageData.
            checkDataForCal(taskIdAndPreCalCfgDTOMap, taskIdAndHisFileListMap, needReleaseLockTaskIds, taskToFileToWelfarePayerMap);
            // Flattened only after checkDataForCal, so report ids are generated just for the tasks
            // that are still present.
            List<DynamicObject> taskList = new ArrayList<>(this.periodIdAndCompanyIdTaskDyTable.size());
            for (List<DynamicObject> tasks : this.periodIdAndCompanyIdTaskDyTable.values()) {
                if (!CollectionUtils.isEmpty(tasks)) {
                    taskList.addAll(tasks);
                }
            }
            log.info("AbsCalService.updatePersonAndCal: start generateReport,and the size of task is {}", taskList.size());
            // packageData unboxes the value for each task, so every task still in the table needs
            // an entry here.
            Map<Long, Long> taskIdReportIdMap = SocialInsuranceCalHelper.genTaskIdReportIdMap(taskList);
            Map<String, List<String>> taskBatchIdMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            log.info("AbsCalService.updatePersonAndCal: start packageData");
            packageData(taskIdAndPreCalCfgDTOMap, taskIdAndHisFileListMap, needReleaseLockTaskIds, taskIdReportIdMap, taskBatchIdMap, taskToFileToWelfarePayerMap);
            log.info("AbsCalService.updatePersonAndCal: start pushData");
            // Locks are released inside pushData, both on its normal path and when publishing
            // fails.
            pushData(needReleaseLockTaskIds, taskIdReportIdMap, taskBatchIdMap);
            return this.apiResult;
        } catch (Exception exception) {
            log.error("updatePersonAndCal error", exception);
            return ApiResult.fail(CalApiResultErrInfoEnum.SYSTEM_ERROR.getErrCode());
        }
    }

    /**
     * 证书等相关校验逻辑
     *
     * @param periodIdAndInfoMap
     */
    public boolean checkCert(Map<Long, DynamicObject> periodIdAndInfoMap) {
        // Checks certificates per company for every requested period. It stores each period's file
        // list for the companies that pass, and returns true on the first company whose
        // certificate is invalid.
        SocialCalCertService certService = new SocialCalCertService();
        // An empty list for every period × company pair lets a failure be reported against all
        // combinations, e.g. 2 periods × 3 companies gives 6 cells.
        Table<Long, Long, List<DynamicObject>> tmpPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
        for (Long periodId : this.periodIds) {
            for (Long insuredCompanyId : this.insuredCompanyIds) {
                tmpPeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));
            }
        }
        for (Long periodId : this.periodIds) {
            DynamicObject period = periodIdAndInfoMap.get(periodId);
            // Files are grouped by the theory payer or the actual payer, depending on this switch,
            // so the lookup by insured company id below matches the same field.
            boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
            String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
            // Every id in periodIds must be present in periodIdAndInfoMap, otherwise period is
            // null here.
            Date periodEndDate = SocialInsuranceCalHelper.getDayDate(period.getDate("enddate"));
            List<DynamicObject> hisFileList = new ArrayList<>(10);
            // hisFileList is filled by this call for all insured companies at once. The same list
            // instance is later stored under each company of this period that passes.
            DynamicObject[] currentFileArray = SocialInsuranceCalHelper.getCurrentFiles(periodEndDate, insuredCompanyIds, hisFileList, calType);
            Map<Long, List<DynamicObject>> currentFileMap = Arrays.stream(currentFileArray).collect(Collectors.groupingBy(currentFile -> currentFile.getLong(
                welfarePayerIdKey)));
            for (Long insuredCompanyId : this.insuredCompanyIds) {
                List<DynamicObject> currentFileList = currentFileMap.get(insuredCompanyId);
                // 档案为空时直接跳过后续的校验和计算
                if (CollectionUtils.isEmpty(currentFileList)) {
                    continue;
                }
                // Only this company's current files are checked.
                boolean isCertInvalid = !certService.checkCert(currentFileList.toArray(new DynamicObject[currentFileList.size()]), "hcsi_sinsurtask");
                // 1.证书无效，直接返回    2.仅针对此计算公司和计算期间验签
                if (isCertInvalid) {
                    // The first invalid certificate reports an error for every period and company,
                    // then stops. Remaining companies and periods go unchecked, while cells cached
                    // earlier in this loop stay in periodIdAndCompanyIdToHisFileMap.
                    SocialInsuranceCalFilterHelper.checkCertValid(tmpPeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), this.apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
                    return true;
                } else {
                    Table<Long, Long, List<DynamicObject>> singlePeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
                    singlePeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));
                    // Even on success the service's result message is handed over, scoped to this
                    // single cell only.
                    SocialInsuranceCalFilterHelper.checkCertValid(singlePeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), this.apiResult,
                        CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
                    // These cached lists are the only file source checkDataForCal uses when
                    // calType is not "3".
                    this.periodIdAndCompanyIdToHisFileMap.put(periodId, insuredCompanyId, hisFileList);
                }
            }
        }
        // Reached when no checked company failed, including when every company had no current
        // files.
        return false;
    }

    /**
     * 初始化recordId 避免后面前端多次调用数据不一致
     */
    private void initRecordId() {
        // Always null right after construction, so a new two-entry JSON object is created to hold
        // recordId.
        JSONObject data = (JSONObject) this.apiResult.getData();
        if (data == null) {
            data = new JSONObject(2);
        }
        data.put("recordId", recordId);
        this.apiResult.setData(data);
    }

    /**
     * 清理缓存.
     */
    @Override
    public void clearCache() {
        // The file cache filled by checkCert is not touched here.
        this.periodIdAndCompanyIdTaskDyTable.clear();
        this.fileTotalAdd = 0;
        this.taskNums = 0;
    }

    /**
     * 校验计算结果记录，以及是否符合计算规则
     * @param taskIdAndPreCalCfgDTOMap 任务ID中的preCalCfgDTO列表
     * @param taskIdAndHisFileListMap taskId与档案列表
     * @param needReleaseLockTaskIds 需要释放锁的任务id
     * @param taskToFileToWelfarePayerMap 任务、档案与实际计算福利实体
     */
    @Override
    public void checkDataForCal(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap, Map<Long,
        List<DynamicObject>> taskIdAndHisFileListMap, Set<Long> needReleaseLockTaskIds, Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap) {
        // 验签
        SocialCalCertService certService = new SocialCalCertService();
        // The explicit iterator lets removeDroppedTasks delete the current cell through
        // iterator.remove during iteration.
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = this.periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyCell = iterator.next();
            // 当前计算期间和计算公司下的任务单据
            List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskDyCell.getValue();
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            // Rejected tasks are collected and removed after the loop, because removing from
            // taskDyList while iterating over it would break the iteration.
            List<DynamicObject> droppedTaskDys = new ArrayList<>(1);
            for (DynamicObject taskDy : taskDyList) {
                DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
                Long periodId = periodDy.getLong("id");
                // The company is taken from the task's own payer, not from the cell's column key.
                long insuredCompanyId = taskDy.getLong("welfarepayer.id");
                Date periodEndDate = SocialInsuranceCalHelper.getDayDate(taskDy.getDate("sinsurperiod.enddate"));
                Set<String> errorNameSet = new HashSet<>(16);
                List<DynamicObject> hisFileList;
                Map<Long, PreCalCfgDTO> preCalCfgDTOMap;
                // 接口调试时重新取数
                if ("3".equals(this.calType)) {
                    //获取业务数据
                    hisFileList = new ArrayList<>(10);
                    Set<Long> insuredCompanyIdSet = new HashSet<>(1);
                    insuredCompanyIdSet.add(insuredCompanyId);
                    // Files are fetched again for just this task's company; hisFileList is filled
                    // as an output argument.
                    DynamicObject[] currentFileArray = SocialInsuranceCalHelper.getCurrentFiles(periodEndDate, insuredCompanyIdSet, hisFileList, this.calType);
                    // hisFileList空值校验
                    if (CollectionUtils.isEmpty(hisFileList)) {
                        long taskId = taskDy.getLong("id");
                        taskIdAndPreCalCfgDTOMap.put(taskId, new ArrayList<>(0));
                        taskIdAndHisFileListMap.put(taskId, new ArrayList<>(0));
                        continue;
                    }
                    // An invalid certificate clears the whole task table and queues every task's
                    // lock, so the method stops for all remaining cells.
                    if (checkCertInvalid(needReleaseLockTaskIds, certService, periodIdAndCompanyIdTaskDyCell, currentFileArray)) {
                        return;
                    }
                    // 获取动态对象计算配置信息
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);
                    // An empty config map means no standard exists for this period and company.
                    // The error names are joined with '、', e.g. {"A","B"} gives "A、B".
                    if (preCalCfgDTOMap.size() == 0) {
                        // 校验
                        StringBuilder welfarePayerNameBuilder = new StringBuilder();
                        errorNameSet.forEach(errorName -> {
                            if (welfarePayerNameBuilder.length() > 0) {
                                welfarePayerNameBuilder.append('、');
                            }
                            welfarePayerNameBuilder.append(errorName);
                        });
                        String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED
                            .getErrInfo(welfarePayerNameBuilder.toString(), periodDy.getString("name"));
                        SocialInsuranceCalFilterHelper.setApiResult(this.apiResult, errMsg,
                            CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodId, insuredCompanyId);
                        // The lock set may be null, in which case no lock is queued.
                        if (needReleaseLockTaskIds != null) {
                            needReleaseLockTaskIds.add(taskDy.getLong("id"));
                        }
                        // 缺少基准数据和计算配置时移除当前任务，任务都移除时移除当前计算期间和计算公司
                        droppedTaskDys.add(taskDy);
                        continue;
                    }
                } else {
                    // 从已缓存的结果中直接获取
                    hisFileList = this.periodIdAndCompanyIdToHisFileMap.get(periodId, insuredCompanyId);
                    // 获取动态对象计算配置信息
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);
                }
                long taskId = taskDy.getLong("id");
                // values() is a view of the map returned by getPreCalCfgDTOMap, not a separate
                // collection.
                taskIdAndPreCalCfgDTOMap.put(taskId, preCalCfgDTOMap.values());
                taskIdAndHisFileListMap.put(taskId, hisFileList);
                if (!CollectionUtils.isEmpty(hisFileList)) {
                    // Maps each file's boid to its actual payer id. If two files share a boid, the
                    // last one wins.
                    Map<Long, Long> fileToWelfarePayerMap = taskToFileToWelfarePayerMap.computeIfAbsent(taskId,
                        k -> new HashMap<>(16));
                    hisFileList.forEach(hisFile -> {fileToWelfarePayerMap.put(hisFile.getLong("boid"), hisFile.getLong("welfarepayer.id"))
                            ;});
                }
            }
            removeDroppedTasks(iterator, taskDyList, droppedTaskDys);
        }
    }

    /**
     * 添加互斥锁，默认不做处理
     * @param taskDy 计算任务
     */
    protected void addMutexLock(DynamicObject taskDy) {

    }

    /**
     * 打包数据
     * @param taskIdAndPreCalCfgDTOMap 任务ID中的preCalCfgDTO列表
     * @param taskIdAndHisFileListMap taskId与档案列表
     * @param needReleaseLockTaskIds 需要释放锁的任务id
     * @param taskIdReportIdMap 任务id和reportId的HashMap集合
     * @param taskBatchIdMap 任务、批次id集合
     * @param taskToFileToWelfarePayerMap 任务、档案与实际计算福利实体
     */
    @Override
    public void packageData(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap, Map<Long,
        List<DynamicObject>> taskIdAndHisFileListMap, Set<Long> needReleaseLockTaskIds,
        Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap, Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap) {
        // The same cache instance, keyed by recordId, that pushData later writes report ids and
        // parameters into.
        ISITAppCache iSitAppCache = SITAppCache.get(this.recordId);
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = this.periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        while (iterator.hasNext()) {
            // 当前计算期间和计算公司对应的任务单据
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskCell.getValue();
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            List<DynamicObject> droppedTaskDys = new ArrayList<>(1);
            for (DynamicObject taskDy : taskDyList) {
                Long taskId = taskDy.getLong("id");
                // Unboxing requires a report id for every surviving task, otherwise a
                // NullPointerException is thrown.
                long reportId = taskIdReportIdMap.get(taskId);
                // Both lookups rely on checkDataForCal having put an entry for every task still in
                // the table; updateStandards iterates the collection without a null check.
                Collection<PreCalCfgDTO> preCalCfgDTOs = taskIdAndPreCalCfgDTOMap.get(taskId);
                List<DynamicObject> hisFileList = taskIdAndHisFileListMap.get(taskId);
                // 更新任务单据计算标准字段
                updateStandards(taskDy, preCalCfgDTOs);
                // 更新任务单和报表
                Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap = updateTaskAndReport(taskDy, reportId, hisFileList);
                // A null result drops the task without a per-file message, while an empty map also
                // reports through setApiResultForFile. Either way the lock is queued and the task
                // removed (the cell with its last task), so pushData skips it.
                if (fileIdAndDetailDtoMap == null || fileIdAndDetailDtoMap.size() == 0) {
                    // 生成的计算单据结果信息为空
                    if (fileIdAndDetailDtoMap != null) {
                        SocialInsuranceCalFilterHelper.setApiResultForFile(taskDy, this.apiResult);
                    }
                    // 把锁信息存放到这个集合中，便于后续的释放锁的逻辑执行
                    if (needReleaseLockTaskIds != null) {
                        needReleaseLockTaskIds.add(taskId);
                    }
                    droppedTaskDys.add(taskDy);
                    continue;
                }
                // 累计档案数量与任务数量
                this.fileTotalAdd += fileIdAndDetailDtoMap.size();
                this.taskNums++;
                // 写入缓存并生成批次
                List<String> batchStrIds = SocialInsuranceCalHelper.writeCache(iSitAppCache, fileIdAndDetailDtoMap,
                    preCalCfgDTOs, taskDy, reportId, taskToFileToWelfarePayerMap.getOrDefault(taskId, new HashMap<>(0)));
                // For calType other than "1", the task's own welfare types are used, and the
                // extendParams set is the fallback when the task has none.
                if (!"1".equals(calType)) {
                    Set<Long> welfareTypeIdSet = taskDy.getDynamicObjectCollection("welfaretype").stream()
                        .map(welfareType -> welfareType.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
                        // MessageFormat formats the Long with locale grouping, e.g. 1234567 gives
                        // a key like "welfareTypeIdSet_1,234,567", so any reader must build the
                        // key the same way.
                        iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), this.extendParams.get(
                            "welfaretype"));
                    } else {
                        iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), welfareTypeIdSet);
                    }
                } else {
                    iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), this.extendParams.get(
                        "welfaretype"));
                }
                // Keyed by the string form of the id; pushData looks it up with getString("id"),
                // which must produce the same text.
                taskBatchIdMap.put(String.valueOf(taskId), batchStrIds);
            }
            removeDroppedTasks(iterator, taskDyList, droppedTaskDys);
        }
    }

    /**
     * 移除不再计算的任务，计算期间和计算公司下的任务都移除时移除该单元格
     */
    private static void removeDroppedTasks(Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator,
        List<DynamicObject> taskDyList, List<DynamicObject> droppedTaskDys) {
        // removeAll matches by equals; once the list is empty, the whole (period, company) cell is
        // removed through the table iterator.
        taskDyList.removeAll(droppedTaskDys);
        if (taskDyList.isEmpty()) {
            iterator.remove();
        }
    }

    /**
     * 推送批次消息，缓存报表id和扩展参数，并释放锁
     * @param needReleaseLockTaskIds 需要释放锁的任务id
     * @param taskIdReportIdMap 任务id和reportId的HashMap集合
     * @param taskBatchIdMap 任务、批次id集合
     */
    @Override
    public void pushData(Set<Long> needReleaseLockTaskIds, Map<Long, Long> taskIdReportIdMap, Map<String,
            List<String>> taskBatchIdMap) {
        // With every task dropped, nothing is published or cached, and only the queued locks are
        // released.
        if (this.periodIdAndCompanyIdTaskDyTable.isEmpty()) {
            // 释放锁
            releaseLock(needReleaseLockTaskIds);
            return;
        }
        // 正常计算、接口调试需要浮窗
        if ("1".equals(this.calType) || "3".equals(this.calType)) {
            // The progress totals come from the counters accumulated in packageData.
            SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall( this.pageId, this.recordId, this.fileTotalAdd , this.opKey, this.taskNums);
        }
        List<Long> reportIds = new ArrayList<>(this.periodIdAndCompanyIdTaskDyTable.size());
        for (List<DynamicObject> taskDyList : this.periodIdAndCompanyIdTaskDyTable.values()) {
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            for (DynamicObject taskDy : taskDyList) {
                List<String> batchStrIds = taskBatchIdMap.get(taskDy.getString("id"));
                if (batchStrIds != null && !batchStrIds.isEmpty()) {
                    try {
                        // A publishing failure releases the queued locks before rethrowing,
                        // because the caller's catch does not release them.
                        SocialInsuranceCalHelper.publishMsgByPublisher(this.recordId, batchStrIds);
                    } catch (RuntimeException e) {
                        releaseLock(needReleaseLockTaskIds);
                        throw e;
                    }
                }
                // Report ids are collected only for tasks still present, so reports of dropped
                // tasks are not cached.
                Long reportId = taskIdReportIdMap.get(taskDy.getLong("id"));
                if (reportId != null) {
                    reportIds.add(reportId);
                }
            }
        }
        log.info("AbsCalService.pushData: this recordId is {}, and calType is {}." ,JSON.toJSONString(this.recordId), this.calType);
        ISITAppCache iSitAppCache = SITAppCache.get(this.recordId);
        // Both entries go into the recordId cache, the same key returned to the page in the result
        // data.
        iSitAppCache.put("reportIds", reportIds);
        iSitAppCache.put("extendParams", this.extendParams);
        // 释放锁
        releaseLock(needReleaseLockTaskIds);
    }

    /**
     * 获得计算结果ApiResult对象
     */
    @Override
    public ApiResult getApiResult(){
        return this.apiResult;
    }

    /**
     * 证书校验
     *
     * @param needReleaseLockTaskIds 需要释放的锁
     * @param certService 证书服务类
     * @param periodIdAndCompanyIdTaskDyCell 当前计算期间与承担单位的表格
     * @param currentFileArray 当前档案数据
     * @return 证书是否无效
     */
    private boolean checkCertInvalid(Set<Long> needReleaseLockTaskIds, SocialCalCertService certService,
        Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyCell, DynamicObject[] currentFileArray) {
        // Checks the certificates of the given files. If they are invalid, it queues the lock of
        // every task in the table, reports an error for all cells and clears the table. Otherwise
        // it reports the service's message for the current cell with the warn code.
        long beginTime = System.currentTimeMillis();
        log.info("AbsCalService.checkCertInvalid: begin to check cert, current time is {}", System.currentTimeMillis());
        boolean isCertInvalid = !certService.checkCert(currentFileArray, "hcsi_sinsurtask");
        if (isCertInvalid) {
            // 1.证书无效   2.将所有的互斥锁全部释放掉
            if (needReleaseLockTaskIds != null) {
                // Every task in the table is queued, not just the current cell's, because the
                // whole run stops.
                for (List<DynamicObject> taskObjList : this.periodIdAndCompanyIdTaskDyTable.values()) {
                    if (!CollectionUtils.isEmpty(taskObjList)) {
                        taskObjList.forEach(taskObj -> needReleaseLockTaskIds.add(taskObj.getLong("id")));
                    }
                }
            }
            SocialInsuranceCalFilterHelper
                .checkCertValid(this.periodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), this.apiResult,
                    CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
            // 清空periodIdAndCompanyIdTaskDyTable
            this.periodIdAndCompanyIdTaskDyTable.clear();
            return true;
        }
        // The current cell is copied into a one-cell table so that the warn-level message is
        // scoped to this period and company.
        Table<Long, Long, List<DynamicObject>> tmPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
        tmPeriodIdAndCompanyIdTaskDyTable.put(periodIdAndCompanyIdTaskDyCell.getRowKey(), periodIdAndCompanyIdTaskDyCell.getColumnKey(),
            periodIdAndCompanyIdTaskDyCell.getValue());
        SocialInsuranceCalFilterHelper
            .checkCertValid(tmPeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), this.apiResult, CalApiResultErrInfoEnum.CERT_CHECK_WARN);
        long cost = System.currentTimeMillis() - beginTime;
        log.info("AbsCalService.checkCertInvalid: end to check cert, cost time is {}", cost);
        return false;
    }

    /**
     * 更新任务单及报表
     *
     * @param taskDy 计算任务单据
     * @param reportId 报表id
     * @param hisFileList 归档后的数据
     * @return 档案id与计算明细的映射
     */
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<DynamicObject> hisFileList) {
        // Overridable step. A null or empty result makes packageData drop the task and queue its
        // lock.
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, reportId, hisFileList, this.calType);
    }

    /**
     * 填充预计算配置单与标准等类型的字段
     *
     * @param taskDy 计算任务单据
     * @param preCalCfgDTOs 预计算配置
     */
    private void updateStandards(DynamicObject taskDy, Collection<PreCalCfgDTO> preCalCfgDTOs) {
        // Appends to the task's standard and config multi-select fields every version id from the
        // pre-calc configs that the task does not already hold. Example: the configs give
        // standards {101,102} and the task holds 101, so one row with 102 is added.
        Set<Long> stdVIdSet = new HashSet<>(preCalCfgDTOs.size());
        Set<Long> cfgVIdSet = new HashSet<>(preCalCfgDTOs.size());
        for (PreCalCfgDTO preCalCfgDTO : preCalCfgDTOs) {
            // Null map values are skipped; ids from different configs are merged, so duplicates
            // are added only once.
            List<Long> stdVIds = preCalCfgDTO.getInsuredStandardMap().values().stream().filter(Objects::nonNull).map(InsuredStandardDTO::getVid)
                .collect(Collectors.toList());
            List<Long> cfgVIds = preCalCfgDTO.getInsuredParamConfigMap().values().stream().filter(Objects::nonNull).map(InsuredParamConfigDTO::getId)
                .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(stdVIds)) {
                stdVIdSet.addAll(stdVIds);
            }
            if (!CollectionUtils.isEmpty(cfgVIds)) {
                cfgVIdSet.addAll(cfgVIds);
            }
        }
        DynamicObjectCollection mulSinsurStds = taskDy.getDynamicObjectCollection("mulsinsurstd");
        DynamicObjectCollection mulSinsurStdCfgs = taskDy.getDynamicObjectCollection("mulsinsurstdcfg");
        // Existing ids are read from the "fbasedataid_id" of each entry, the same field the new
        // rows set.
        Set<Long> existStdIdSet = mulSinsurStds.stream().map(sinsurStd -> sinsurStd.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Set<Long> existCfgIdSet = mulSinsurStdCfgs.stream().map(sinsurStdCfg -> sinsurStdCfg.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existStdIdSet)) {
            stdVIdSet.removeAll(existStdIdSet);
        }
        if (!CollectionUtils.isEmpty(existCfgIdSet)) {
            cfgVIdSet.removeAll(existCfgIdSet);
        }
        // A config may return a null id, which must not become an empty row.
        stdVIdSet.remove(null);
        cfgVIdSet.remove(null);
        for (Long stdVId : stdVIdSet) {
            mulSinsurStds.addNew().set("fbasedataid_id", stdVId);
        }
        for (Long cfgVId : cfgVIdSet) {
            mulSinsurStdCfgs.addNew().set("fbasedataid_id", cfgVId);
        }
    }

    /**
     * 释放锁逻辑
     *
     * @param needReleaseLockTaskIds 需要释放的锁
     */
    private void releaseLock(Set<Long> needReleaseLockTaskIds) {
        // A null set releases nothing. Each release uses opKey, which must be the key the lock was
        // taken with.
        if (needReleaseLockTaskIds != null) {
            needReleaseLockTaskIds.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId),
                this.opKey));
            log.info("AbsCalService.releaseLock: Mutex error, needReleaseLockTaskIds is {}", JSON.toJSONString(needReleaseLockTaskIds));
        }
    }
}
