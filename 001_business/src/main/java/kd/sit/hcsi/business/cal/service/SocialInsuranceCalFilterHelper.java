/*
 * Validates and narrows the inputs of the social-insurance calculation API. Each public filter
 * checks one aspect: periods, insured companies, welfare types, task resolution per period and
 * company, tasks still generating, or task mutex locks. Rejected entries are removed in place from
 * the caller's sets, maps or tables, so whatever is passed on afterwards holds only what passed.
 * Every rejection goes through setApiResult. That method appends a message to data["messages"]
 * and, at error level, marks the result failed while keeping the first error's code and message.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 社保计算接口的数据过滤：校验期间、参保单位、福利类型、任务与互斥锁，
 * 问题写入 ApiResult 的 data["messages"]，不合格的数据从传入的集合与表格中移除
 */
public class SocialInsuranceCalFilterHelper {

    private static final Log LOG = LogFactory.getLog(SocialInsuranceCalFilterHelper.class);

    private static final String ENTITY_TASK = "hcsi_sinsurtask";

    /**
     * Level strings stored in each message. Only "error" changes the result's success flag.
     */
    private static final String LEVEL_ERROR = "error";

    private static final String LEVEL_WARN = "warn";

    private SocialInsuranceCalFilterHelper() {
    }

    /**
     * 记录一条消息 {periodId, companyId, errCode, errMsg, level}；级别为 error 时结果置为失败
     */
    public static void setApiResult(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum errEnum, String level,
                                    Long periodId, Long companyId) {
        // With no result object the message is dropped, but the calling filter still removes the
        // rejected entry.
        if (apiResult == null) {
            return;
        }
        // Data that is not a JSONObject is replaced by a new object, so messages always live under
        // data["messages"].
        JSONObject data = apiResult.getData() instanceof JSONObject ? (JSONObject) apiResult.getData() : new JSONObject();
        apiResult.setData(data);
        JSONArray messages = data.getJSONArray("messages");
        if (messages == null) {
            messages = new JSONArray();
            data.put("messages", messages);
        }
        JSONObject message = new JSONObject();
        message.put("periodId", periodId);
        message.put("companyId", companyId);
        message.put("errCode", errEnum.getErrCode());
        message.put("errMsg", errMsg);
        message.put("level", level);
        messages.add(message);
        if (LEVEL_ERROR.equals(level)) {
            apiResult.setSuccess(false);
            // The first error sets the code and message. Later errors only add entries to the
            // messages array.
            if (apiResult.getErrorCode() == null) {
                apiResult.setErrorCode(errEnum.getErrCode());
                apiResult.setMessage(errMsg);
            }
        }
    }

    /**
     * 许可校验结果（messageList）写入表格中每个期间与参保单位；ERROR、FORBIDDEN 级别为错误，其余为提示
     */
    @SuppressWarnings("unchecked")
    public static void checkCertValid(Table<Long, Long, List<DynamicObject>> periodCompanyTaskTable, Map<String, Object> certResultMsg,
                                      ApiResult apiResult, CalApiResultErrInfoEnum errEnum) {
        if (certResultMsg == null || certResultMsg.isEmpty()) {
            return;
        }
        List<String> messageList = (List<String>) certResultMsg.get("messageList");
        if (messageList == null || messageList.isEmpty()) {
            return;
        }
        String infoType = (String) certResultMsg.get("infoType");
        // For example, infoType "FORBIDDEN" with two messages over three table cells produces six
        // error messages; any other infoType gives warnings.
        String level = "ERROR".equals(infoType) || "FORBIDDEN".equals(infoType) ? LEVEL_ERROR : LEVEL_WARN;
        // Only each cell's period and company keys are used, so cells with empty task lists still
        // receive messages.
        for (Table.Cell<Long, Long, List<DynamicObject>> cell : periodCompanyTaskTable.cellSet()) {
            for (String message : messageList) {
                setApiResult(apiResult, message, errEnum, level, cell.getRowKey(), cell.getColumnKey());
            }
        }
    }

    /**
     * 移除正在计算的任务（最近的生成记录仍为“生成中”），返回需要释放锁的任务id（可继续添加）
     */
    public static Set<Long> filterCallingTask(Table<Long, Long, List<DynamicObject>> periodCompanyTaskTable, ApiResult apiResult) {
        Set<Long> releaseTaskIds = new HashSet<>(16);
        Set<Long> taskIds = new HashSet<>(16);
        // Task ids from all cells are gathered first, so one query checks them all.
        for (List<DynamicObject> tasks : periodCompanyTaskTable.values()) {
            if (tasks != null) {
                tasks.forEach(task -> taskIds.add(task.getLong("id")));
            }
        }
        Set<Long> callingTaskIds = getCalculatingTaskIds(taskIds);
        if (callingTaskIds.isEmpty()) {
            return releaseTaskIds;
        }
        // The operation name inserted into each task-locked message is the calculation operation.
        String opName = HCSIErrInfoEnum.CAL_PERSON_CAL_OPERATE.getErrInfo();
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = periodCompanyTaskTable.cellSet().iterator();
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> cell = iterator.next();
            List<DynamicObject> tasks = cell.getValue();
            if (tasks == null) {
                continue;
            }
            Iterator<DynamicObject> taskIterator = tasks.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject task = taskIterator.next();
                if (callingTaskIds.contains(task.getLong("id"))) {
                    setApiResult(apiResult, CalApiResultErrInfoEnum.TASK_LOCKED.getErrInfo(task.getString("number"), opName),
                            CalApiResultErrInfoEnum.TASK_LOCKED, LEVEL_ERROR, cell.getRowKey(), cell.getColumnKey());
                    // The returned set is a mutable HashSet, so the caller can add more task ids
                    // to release.
                    releaseTaskIds.add(task.getLong("id"));
                    taskIterator.remove();
                }
            }
            // The cell is removed through the cell-set iterator, which drops it from the table.
            // This also removes cells whose task list was empty before this method ran.
            if (tasks.isEmpty()) {
                iterator.remove();
            }
        }
        return releaseTaskIds;
    }

    /**
     * 有“生成中”（genstatus 0）生成记录的任务
     */
    static Set<Long> getCalculatingTaskIds(Collection<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return new HashSet<>(0);
        }
        QFilter filter = new QFilter("sinsurtask.id", "in", taskIds);
        // A task counts as calculating when any of its generation records has genstatus "0"; the
        // query applies no ordering or limit.
        filter.and("genstatus", "=", "0");
        DynamicObjectCollection records = new HRBaseServiceHelper("hcsi_sinsurgenrecord")
                .queryOriginalCollection("id,sinsurtask.id", filter.toArray());
        // Collecting into a set merges several in-progress records for one task.
        return records.stream().map(record -> record.getLong("sinsurtask.id")).collect(Collectors.toSet());
    }

    /**
     * 可用的社保期间放入 map，不存在或不可用的期间报错并从 periodIds 中移除
     */
    public static void filterValidPeriods(String calType, Set<Long> periodIds, Map<Long, DynamicObject> periodIdAndInfoMap,
                                          ApiResult apiResult) {
        if (periodIds == null) {
            return;
        }
        // Existing map entries are kept, so a period already in the map before the call passes the
        // check below.
        periodIdAndInfoMap.putAll(SocialInsuranceCalHelper.getValidPeriodMap(periodIds));
        Iterator<Long> iterator = periodIds.iterator();
        while (iterator.hasNext()) {
            Long periodId = iterator.next();
            // Period errors carry the period id and a null company id.
            if (!periodIdAndInfoMap.containsKey(periodId)) {
                setApiResult(apiResult, CalApiResultErrInfoEnum.PERIOD_NOT_EXISTS.getErrInfo(String.valueOf(periodId)),
                        CalApiResultErrInfoEnum.PERIOD_NOT_EXISTS, LEVEL_ERROR, periodId, null);
                iterator.remove();
            }
        }
        LOG.info("SocialInsuranceCalFilterHelper.filterValidPeriods: calType {}, valid periods {}", calType, periodIds);
    }

    /**
     * 已审核、可用且有权限的参保单位放入 map，其余报错并从 companyIds 中移除
     */
    public static void filterValidInsuredCompanies(String calType, Set<Long> companyIds, Map<Long, DynamicObject> companyIdAndInfoMap,
                                                   ApiResult apiResult) {
        // A null or empty set leaves the map unchanged and queries nothing.
        if (companyIds == null || companyIds.isEmpty()) {
            return;
        }
        // The welfare-payer data-permission filter for the task entity is combined with the ids. A
        // company the user cannot access is therefore reported the same way as one that does not
        // exist.
        QFilter filter = SocialInsuranceCalHelper.welfarePayerDataAuthFilter(ENTITY_TASK);
        filter.and("id", "in", companyIds);
        DynamicObject[] companies = new HRBaseServiceHelper("sitbs_welfarepayer").loadDynamicObjectArray(filter.toArray());
        for (DynamicObject company : companies) {
            companyIdAndInfoMap.put(company.getLong("id"), company);
        }
        Iterator<Long> iterator = companyIds.iterator();
        while (iterator.hasNext()) {
            Long companyId = iterator.next();
            if (!companyIdAndInfoMap.containsKey(companyId)) {
                setApiResult(apiResult, CalApiResultErrInfoEnum.WELFARE_PAYER_NOT_EXISTS.getErrInfo(String.valueOf(companyId)),
                        CalApiResultErrInfoEnum.WELFARE_PAYER_NOT_EXISTS, LEVEL_ERROR, null, companyId);
                iterator.remove();
            }
        }
        LOG.info("SocialInsuranceCalFilterHelper.filterValidInsuredCompanies: calType {}, valid companies {}", calType, companyIds);
    }

    /**
     * 校验 extendParams 的 welfaretype：不存在或不可用的福利类型报错并移除
     */
    @SuppressWarnings("unchecked")
    public static void filterValidWelfareTypes(String calType, Map<String, Object> extendParams, Set<Long> periodIds,
                                               Set<Long> companyIds, ApiResult apiResult) {
        // Unchecked cast: the welfaretype value must be a Collection of Long, or iterating it
        // fails.
        Collection<Long> welfareTypeIds = (Collection<Long>) extendParams.get("welfaretype");
        if (welfareTypeIds == null || welfareTypeIds.isEmpty()) {
            return;
        }
        Set<Long> validIds = new HashSet<>(SocialInsuranceCalHelper.getChineseWelfareTypeIdList(welfareTypeIds));
        for (Long welfareTypeId : welfareTypeIds) {
            if (!validIds.contains(welfareTypeId)) {
                // Invalid welfare-type errors carry neither a period id nor a company id.
                setApiResult(apiResult, CalApiResultErrInfoEnum.WELFARE_TYPE_NOT_EXISTS.getErrInfo(String.valueOf(welfareTypeId)),
                        CalApiResultErrInfoEnum.WELFARE_TYPE_NOT_EXISTS, LEVEL_ERROR, null, null);
            }
        }
        // The original collection is replaced by a HashSet of valid ids, possibly empty. An empty
        // set later makes createTask skip every combination.
        extendParams.put("welfaretype", validIds);
        LOG.info("SocialInsuranceCalFilterHelper.filterValidWelfareTypes: calType {}, periods {}, companies {}, welfare types {}",
                calType, periodIds, companyIds, validIds);
    }

    /**
     * 按期间与参保单位确定要计算的任务：新增计算（1）为有档案、有参保标准的组合新建任务，
     * 更新计算（3）取已有的未关闭任务
     */
    public static void filterPeriodAndCompanyForTask(Map<Long, DynamicObject> periodMap, Map<Long, DynamicObject> companyMap,
                                                     Table<Long, Long, List<DynamicObject>> taskTable,
                                                     Table<Long, Long, List<DynamicObject>> hisFileTable, String calType,
                                                     ApiResult apiResult, Set<Long> welfareTypeIds) {
        // The payer field used to match files depends on configuration: either the theoretical
        // payer or the actual welfare payer.
        String payerKey = SocialInsuranceCalHelper.isDependonOnTheoryPayer() ? "welfarepayertheory.id" : "welfarepayer.id";
        for (Map.Entry<Long, DynamicObject> periodEntry : periodMap.entrySet()) {
            Long periodId = periodEntry.getKey();
            DynamicObject period = periodEntry.getValue();
            for (Map.Entry<Long, DynamicObject> companyEntry : companyMap.entrySet()) {
                Long companyId = companyEntry.getKey();
                DynamicObject company = companyEntry.getValue();
                // calType "1" creates new tasks and "3" loads existing open ones. Any other value
                // leaves taskTable untouched.
                if ("1".equals(calType)) {
                    DynamicObject task = createTask(period, company, hisFileTable, payerKey, apiResult, welfareTypeIds);
                    if (task != null) {
                        List<DynamicObject> tasks = new ArrayList<>(1);
                        tasks.add(task);
                        // A new task is wrapped in a one-element list, so both branches fill the
                        // table with the same value shape.
                        taskTable.put(periodId, companyId, tasks);
                    }
                } else if ("3".equals(calType)) {
                    List<DynamicObject> tasks = getOpenTasks(period, company, apiResult);
                    if (!tasks.isEmpty()) {
                        taskTable.put(periodId, companyId, tasks);
                    }
                }
            }
        }
    }

    private static DynamicObject createTask(DynamicObject period, DynamicObject company, Table<Long, Long, List<DynamicObject>> hisFileTable,
                                            String payerKey, ApiResult apiResult, Set<Long> welfareTypeIds) {
        Long periodId = period.getLong("id");
        Long companyId = company.getLong("id");
        // 无可用福利类型（请求中的福利类型已逐个报错）时不建任务
        if (welfareTypeIds == null || welfareTypeIds.isEmpty()) {
            LOG.info("SocialInsuranceCalFilterHelper.createTask: no welfare type, period {}, company {}", periodId, companyId);
            return null;
        }
        // 同一期间下各参保单位共用一份档案列表，按参保单位拆分后放回
        List<DynamicObject> allFiles = hisFileTable.get(periodId, companyId);
        // Only files whose payer field equals this company are kept. For example, a cell holding 5
        // files of which 3 have payer 100 is replaced by those 3 for company 100.
        List<DynamicObject> files = allFiles == null ? new ArrayList<>(0)
                : allFiles.stream().filter(file -> companyId.equals(file.getLong(payerKey))).collect(Collectors.toList());
        if (files.isEmpty()) {
            // The cell is removed so that later steps never see a period and company without
            // files.
            hisFileTable.remove(periodId, companyId);
            setApiResult(apiResult, CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(
                    company.getString("name"), period.getString("name")),
                    CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED, LEVEL_ERROR, periodId, companyId);
            return null;
        }
        hisFileTable.put(periodId, companyId, files);
        Set<String> errorNameSet = new HashSet<>(4);
        Date endDate = SocialInsuranceCalHelper.getDayDate(period.getDate("enddate"));
        // The helper fills errorNameSet with names while building the pre-calculation configs, and
        // those names are used in the error below.
        Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(files, endDate, errorNameSet);
        if (preCalCfgDTOMap.isEmpty()) {
            // With errorNameSet {"A","B"}, the message names "A、B". With an empty set, it names
            // the company.
            String payerNames = errorNameSet.isEmpty() ? company.getString("name") : String.join("、", errorNameSet);
            setApiResult(apiResult, CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(
                    payerNames, period.getString("name")),
                    CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED, LEVEL_ERROR, periodId, companyId);
            return null;
        }
        // The number of matched files is passed along with the company, period and welfare types.
        return SocialInsuranceCalHelper.checkAndCreateTask(company, files.size(), period, welfareTypeIds, apiResult, null);
    }

    private static List<DynamicObject> getOpenTasks(DynamicObject period, DynamicObject company, ApiResult apiResult) {
        Long periodId = period.getLong("id");
        Long companyId = company.getLong("id");
        // The query filters only by period and welfare payer. Closed tasks are separated in the
        // loop below.
        QFilter filter = new QFilter("sinsurperiod", "=", periodId);
        filter.and("welfarepayer", "=", companyId);
        DynamicObject[] tasks = new HRBaseServiceHelper(ENTITY_TASK).loadDynamicObjectArray(filter.toArray());
        if (tasks.length == 0) {
            setApiResult(apiResult, CalApiResultErrInfoEnum.TASK_NOT_EXISTS.getErrInfo(period.getString("name"), company.getString("name")),
                    CalApiResultErrInfoEnum.TASK_NOT_EXISTS, LEVEL_ERROR, periodId, companyId);
            return new ArrayList<>(0);
        }
        List<DynamicObject> openTasks = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            // taskstatus "1" marks a closed task, and each closed task gets its own error. All
            // other tasks are returned.
            if ("1".equals(task.getString("taskstatus"))) {
                setApiResult(apiResult, CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(task.getString("number")),
                        CalApiResultErrInfoEnum.CAL_TASK_CLOSED, LEVEL_ERROR, periodId, companyId);
            } else {
                openTasks.add(task);
            }
        }
        return openTasks;
    }

    /**
     * 为任务加互斥锁。返回 true 表示加锁失败（任务被其他操作占用，已报错），false 表示已加锁
     */
    public static boolean addMutexLock(Long periodId, Long companyId, Long taskId, String opKey, ApiResult apiResult) {
        // The return value is inverted: true means the lock was not obtained and an error has been
        // recorded.
        String pkId = String.valueOf(taskId);
        if (MutexServiceHelper.require(ENTITY_TASK, pkId, opKey)) {
            return false;
        }
        BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo(ENTITY_TASK, pkId, opKey);
        // If the lock owner cannot be read, the message names the requested operation instead.
        String lockedOpKey = lockInfo.isSuccess() ? lockInfo.getData().getOpKey() : opKey;
        DynamicObject task = new HRBaseServiceHelper(ENTITY_TASK).queryOriginalOne("id,number",
                new QFilter("id", "=", taskId).toArray());
        // If the task row is not found, its id string stands in for the number.
        String taskNumber = task == null ? pkId : task.getString("number");
        setApiResult(apiResult, CalApiResultErrInfoEnum.TASK_LOCKED.getErrInfo(taskNumber,
                MutexServiceHelper.getOperateName(ENTITY_TASK, lockedOpKey)),
                CalApiResultErrInfoEnum.TASK_LOCKED, LEVEL_ERROR, periodId, companyId);
        return true;
    }

    /**
     * 任务没有生成计算明细（无档案）
     */
    public static void setApiResultForFile(DynamicObject taskDy, ApiResult apiResult) {
        // Reads the task number plus the welfare payer's and period's names and ids through
        // references, so taskDy must be loaded with those fields.
        setApiResult(apiResult, CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK.getErrInfo(taskDy.getString("number"),
                taskDy.getString("welfarepayer.name"), taskDy.getString("sinsurperiod.name")),
                CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK, LEVEL_ERROR, taskDy.getLong("sinsurperiod.id"),
                taskDy.getLong("welfarepayer.id"));
    }
}
