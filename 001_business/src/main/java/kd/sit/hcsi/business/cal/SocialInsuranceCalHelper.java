/*
 * Static helper behind the social-insurance calculation tasks, with no state of its own beyond
 * shared service helpers and lookup sets. It builds the show parameters for the task, progress,
 * launch and report forms. For a welfare payer and a period end date it assembles a PreCalCfgDTO:
 * the standard versions valid on that day, their per-type dimension tables, and the parameter
 * configs with their calculation-rule strings. It selects history and current insured-file
 * versions, rewrites the calc-person rows, the task and a new generation record in one
 * transaction, and splits the remaining files into batches of at most TOTAL_BATCH_SIZE. Batches
 * are cached under their UUID and the configs under the task id, and writeCache must run before
 * publishMsgByPublisher, which sends only the ids. Task creation is serialized per period and
 * payer by a distributed lock.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sdk.sit.hcsi.common.events.cal.OnGetInsuredStandardListEvent;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin;
import kd.sit.hcsi.business.cal.detail.point.DefaultCalPersonListDisplayPlugin;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.mq.BatchSocialCalPublisher;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialCalCertService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalFilterHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.cal.enums.CalRuleEnum;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.StandardDimensionResultDTO;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

public class SocialInsuranceCalHelper {
    /**
     * Private constructor; every member is static, so the class is only used through its static
     * methods.
     */
    private SocialInsuranceCalHelper() {
    }

    private static final Log log = LogFactory.getLog(SocialInsuranceCalHelper.class);
    /**
     * 合法的档案版本数据状态
     */
    private static final String[] VALID_DATA_STATUSES = new String[]{"1", "0", "2"};

    /**
     * 创建任务时返回的recordId，异步计算时用该值与后台进行交互
     */
    public static final String RECORD_ID = "recordId";
    /**
     * Message and cache key for a batch's UUID string; the consumer only receives this id and must
     * read the batch content from the app cache, where writeBatchFileAndStdOnCache stored it under
     * the same UUID.
     */
    public static final String BATCH_ID = "batchId";
    public static final String TASK_ID = "taskId";
    public static final String TASK_IDS = "taskIds";

    public static final String PERIOD_ID = "periodId";
    public static final String WELFARE_PAYER_IDS = "welfarePayerIds";
    public static final String IS_LAUNCH_CALCULATE = "isLaunchCalculate";
    /**
     * Close-callback action ids; getLaunchCalForm registers LAUNCHCAL_CALLBACK_ID and
     * getLoadingCalProgressForm registers CAL_PROGRESS_CALLBACK_ID on the same task-list plugin,
     * so the callback can tell which modal was closed.
     */
    public static final String LAUNCHCAL_CALLBACK_ID = "launchcal_callback_id";
    public static final String AUDIT_CALLBACK_ID = "audit_callback_id";
    public static final String AUDIT_PROGRESS_CALLBACK_ID = "audit_progress_callback_id";
    public static final String CAL_PROGRESS_CALLBACK_ID = "cal_progress_callback_id";

    /**
     * Custom-parameter keys that getCalTableListForm puts on the calc-person list so the opened
     * page can show the task's period, welfare payer and number without querying the task again.
     */
    public static final String DISPLAYSCH_ID = "displaySchId";
    public static final String LABLE_PERIOD = "periodname";
    public static final String LABLE_PERIOD_ID = "periodid";
    public static final String LABLE_WELFARE = "welfarename";
    public static final String LABLE_WELFARE_ID = "welfareid";
    public static final String LABLE_TASKNUMBER = "tasknumber";

    /**
     * MessageFormat pattern for the task-creation lock, filled with period id then welfare payer
     * id; checkAndCreateTask passes both through String.valueOf, because MessageFormat would
     * otherwise format a Long with locale grouping, e.g. 1234567 as "1,234,567".
     */
    private static final String LOCK_KEY = "caltask_lock_{0}_{1}";

    /**
     * Operation-option variable name; removeSecondDeleteBatchKey removes this key, while
     * isBatchOpCompleted reads the same name written as a literal, so the two must stay equal.
     */
    public static final String IS_SECOND_DELETE_BATCH = "batchop_completed";

    /**
     * Upper bound on files per batch in getBatchIdBatchDTOMap; e.g. 4500 files give batches of
     * 2000, 2000 and 500.
     */
    public static final Integer TOTAL_BATCH_SIZE = 2000;

    /**
     * Shared service helpers for the entities read and written here; they are reused across calls,
     * so code that switches an entity name must use its own helper instance instead, as
     * updateTaskReportAndCalPerson does for the adjustment tables.
     */
    public static final HRBaseServiceHelper COMPANY_AND_DIM_REF_HELPER = new HRBaseServiceHelper("sitbs_coanddimref");
    public static final HRBaseServiceHelper STANDARD_HELPER = new HRBaseServiceHelper("sitbs_sinsurstd");
    public static final HRBaseServiceHelper SINSURTASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    public static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
    public static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");
    protected static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");


    /**
     * Attribute ids of the four pay-base top/bottom items; generateParamCFGDTO moves rows with
     * these attributes to the front of each parameter config.
     */
    private static final Set<Long> PAY_BASE_ITEM_PROP_ID_SET = new HashSet<>(4);
    /**
     * Data-source codes for items that are fetched from the file, which generateParamCFGDTO
     * records by attribute id and gives the rule "0".
     */
    private static final Set<String> DATA_SOURCE_FETCH_SET = new HashSet<>(3);
    /**
     * Data-source codes for calculated items, which generateParamCFGDTO handles last so their rule
     * strings can refer to already-recorded fetched items.
     */
    private static final Set<String> DATA_SOURCE_CAL_SET = new HashSet<>(3);

    static {
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId());
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId());
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId());
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId());

        DATA_SOURCE_FETCH_SET.add("T");
        DATA_SOURCE_FETCH_SET.add("P");
        DATA_SOURCE_FETCH_SET.add("U");

        DATA_SOURCE_CAL_SET.add("C");
        DATA_SOURCE_CAL_SET.add("R");
    }

    /**
     * Builds the calc-person list page for one task in a new main tab; taskId must refer to an
     * existing task, because the queried row is read without a null check.
     */
    public static ListShowParameter getCalTableListForm(Long taskId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hcsi_calpersonlist");
        showParameter.setBillFormId("hcsi_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(TASK_ID, taskId);

        // The display scheme is optional; the parameter is only set when the task has one, so the
        // list page must accept its absence.
        Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);
        if (displaySchId != null) {
            showParameter.setCustomParam(DISPLAYSCH_ID, displaySchId);
        }
        HRBaseServiceHelper calTaskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        String props = "number,sinsurperiod,welfarepayer";
        QFilter idFilter = new QFilter("id", "=", taskId);
        // One query loads the task number and the names and ids of its period and welfare payer,
        // which become the LABLE_* custom parameters below.
        DynamicObject sinSurTaskDy = calTaskHelper.queryOne(props, new QFilter[]{idFilter});
        showParameter.setCustomParam(LABLE_WELFARE, sinSurTaskDy.getString("welfarepayer.name"));
        showParameter.setCustomParam(LABLE_WELFARE_ID, sinSurTaskDy.getString("welfarepayer.id"));
        showParameter.setCustomParam(LABLE_PERIOD, sinSurTaskDy.getString("sinsurperiod.name"));
        showParameter.setCustomParam(LABLE_PERIOD_ID, sinSurTaskDy.getString("sinsurperiod.id"));
        showParameter.setCustomParam(LABLE_TASKNUMBER, sinSurTaskDy.getString("number"));
        return showParameter;
    }

    /**
     * 获取任务中的保险标准的ID
     *
     * @param taskId 任务id
     * @return 标准的boId
     */
    public static List<Long> getStandardVIdsBy(Long taskId) {
        // Loads only the multi-basedata standard field of the task, then reads it through
        // getStandardVIdsInTask; a missing task gives an empty list.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject insuranceTaskDy = helper.queryOne("mulsinsurstd", taskId);
        return getStandardVIdsInTask(insuranceTaskDy);
    }

    /**
     * 获取任务中的保险标准的ID
     *
     * @param insuranceTaskDy 任务
     * @return 标准的boId
     */
    public static List<Long> getStandardVIdsInTask(DynamicObject insuranceTaskDy) {
        // Null task gives an empty list; otherwise the ids come from each row's "fbasedataid.id"
        // in row order, with duplicates kept because a List is collected.
        return Optional.ofNullable(insuranceTaskDy)
                .map(taskDy -> taskDy.getDynamicObjectCollection("mulsinsurstd"))
                .map(baseDataDys -> baseDataDys.stream()
                        .map(baseDataDy -> baseDataDy.getLong("fbasedataid.id"))
                        .collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
    }


    /**
     * 获取任务中所有的险种相关信息
     *
     * @param insurTaskId 任务id
     * @return 险种相关信息
     */
    public static List<InsuredStandard> getInsuranceItemInfoGroupByTask(Long insurTaskId) {
        // Same as the two-argument form without combined items, so the result holds only the
        // task's own insurance items.
        return getInsuranceItemAndCombinedItemInfoGroupByTask(insurTaskId, false);
    }

    /**
     * 获取任务中所有的险种相关信息
     *
     * @param insurTaskId      任务id
     * @param withCombineItem 是否需要查询组合项目
     * @return 险种相关信息
     */
    public static List<InsuredStandard> getInsuranceItemAndCombinedItemInfoGroupByTask(Long insurTaskId, boolean withCombineItem) {
        // Runs the batch version for one id; a task that is not found or has no matching items
        // yields a new empty list rather than null.
        return getInsuranceItemAndCombinedItemInfoGroupByTasks(Collections.singletonList(insurTaskId), withCombineItem)
                .getOrDefault(insurTaskId, new ArrayList<>(0));
    }

    /**
     * 获取任务中所有的险种相关信息
     *
     * @param insurTaskIds     任务id
     * @param withCombineItem 是否需要查询组合项目
     * @return 险种相关信息
     */
    public static Map<Long, List<InsuredStandard>> getInsuranceItemAndCombinedItemInfoGroupByTasks(Collection<Long> insurTaskIds, boolean withCombineItem) {
        // Null or empty input returns an empty map without querying.
        if ((insurTaskIds == null) || insurTaskIds.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        // Loads the full task objects so that the "mulinsuranceitem" collection is available to
        // the next step.
        DynamicObject[] insuranceTaskDys = SINSURTASK_HELPER.loadDynamicObjectArray(insurTaskIds.toArray(new Long[0]));
        // When none of the tasks load, every requested id still appears, in input order, mapped to
        // an empty list; repeated ids collapse to one key.
        if ((insuranceTaskDys == null) || (insuranceTaskDys.length == 0)) {
            return insurTaskIds.stream().collect(Collectors.toMap(insurTaskId -> insurTaskId,
                    insurTaskId -> new ArrayList<>(0), (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        }
        return getInsuranceItemInfoGroupByTask(Arrays.asList(insuranceTaskDys), withCombineItem);
    }

    /**
     * 获取任务中所有的险种相关信息
     *
     * @param insuranceTaskDys 任务
     * @return 险种相关信息
     */
    public static Map<Long, List<InsuredStandard>> getInsuranceItemInfoGroupByTask(Collection<DynamicObject> insuranceTaskDys,
                                                                                   boolean withCombineItem) {
        // Null or empty collection returns an empty map; the result keeps the order of the given
        // tasks.
        if ((insuranceTaskDys == null) || (insuranceTaskDys.size() == 0)) {
            return new LinkedHashMap<>(0);
        }

        /* 记录任务id对应的险种id */
        Map<Long, Collection<Long>> insuranceItemsGroupByTask = new LinkedHashMap<>(insuranceTaskDys.size());
        for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
            Long insurTaskId = insuranceTaskDy.getLong("id");
            // Tasks that are empty or lack the "mulinsuranceitem" property still get a key, with
            // an empty item list, so callers can look them up.
            if ((!HRObjectUtils.isEmpty(insuranceTaskDy)) &&
                    insuranceTaskDy.containsProperty("mulinsuranceitem")) {
                Set<Long> insuranceItemIds = getMulBaseDataIdsInTask(insuranceTaskDy, "mulinsuranceitem");
                insuranceItemsGroupByTask.put(insurTaskId, insuranceItemIds);
            } else {
                insuranceItemsGroupByTask.put(insurTaskId, Collections.emptyList());
            }
        }

        // Hands the task-to-item-id map to the map-based overload, which resolves all ids with a
        // single item query.
        return getInsuranceItemInfoGroupByTask(insuranceItemsGroupByTask, withCombineItem);
    }

    /**
     * 获取任务实体中多基础资料的值
     *
     * @param insuranceTaskDy 社保任务实体
     * @param baseDataKey     多基础资料字段标识
     * @return 多基础资料id集合
     */
    public static Set<Long> getMulBaseDataIdsInTask(DynamicObject insuranceTaskDy, String baseDataKey) {
        // Missing object or missing property gives an empty set; ids are collected into a Set, so
        // duplicates are dropped and row order is not kept.
        Set<Long> insuranceItemIds = Optional.ofNullable(insuranceTaskDy)
                .filter(taskDy -> taskDy.containsProperty(baseDataKey))
                .map(taskDy -> taskDy.getDynamicObjectCollection(baseDataKey))
                .map(baseDataDys -> baseDataDys.stream()
                        .map(baseDataDy -> baseDataDy.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet()))
                .orElseGet(Collections::emptySet);
        return insuranceItemIds;
    }

    /**
     * 获取任务中所有的险种相关信息
     *
     * @param taskIdAndRefItemIds 任务id对应的险种id
     * @param withCombineItem    是否需要查询组合项目
     * @return 任务id对应的险种信息
     */
    public static Map<Long, List<InsuredStandard>> getInsuranceItemInfoGroupByTask(Map<Long, Collection<Long>> taskIdAndRefItemIds,
                                                                                   boolean withCombineItem) {
        // Null map returns an empty map; null item collections inside the map are treated as
        // empty.
        if (taskIdAndRefItemIds == null) {
            return new LinkedHashMap<>(0);
        }

        // Takes the union of all tasks' item ids so getItemInfo queries the item table only once
        // for every task.
        Set<Long> allItemIds = taskIdAndRefItemIds.values().stream()
                .flatMap(items -> Optional.ofNullable(items).orElseGet(Collections::emptyList).stream())
                .collect(Collectors.toSet());
        // getItemInfo returns items ordered by group number then item number, and each task's list
        // below follows that order, not the order of the task's own ids.
        Map<Long, InsuredStandard> sortedItemInfo = getItemInfo(allItemIds);
        Map<Long, List<InsuredStandard>> sortedInsuranceItemIdsByTask = new LinkedHashMap<>(taskIdAndRefItemIds.size());
        // Walks the tasks in the map's order; a task with no item ids gets an explicit empty list.
        taskIdAndRefItemIds.forEach((taskId, itemIds) -> {
            if ((itemIds == null) || itemIds.isEmpty()) {
                sortedInsuranceItemIdsByTask.put(taskId, new ArrayList<>(0));
            } else {
                // Non-Set collections are copied into a HashSet so the contains test in the filter
                // below is a hash lookup.
                Set<Long> tmpItemIds = (itemIds instanceof Set) ? (Set<Long>) itemIds : new HashSet<>(itemIds);
                // Only items found in the item table are added, and the list is created on the
                // first match; if none of a task's ids match a loaded item, that task gets no key
                // at all, unlike a task with no ids.
                sortedItemInfo.values().stream()
                        .filter(insuredStandard -> (insuredStandard != null) && tmpItemIds.contains(insuredStandard.getInsuredItemId()))
                        .forEach(insuredStandard -> sortedInsuranceItemIdsByTask
                                .computeIfAbsent(taskId, key -> new ArrayList<>(10)).add(insuredStandard));
            }
        });
        // Combined items are prepended to every task list that is present in the map.
        if (withCombineItem) {
            handleCombineItems(sortedInsuranceItemIdsByTask);
        }
        return sortedInsuranceItemIdsByTask;

    }

    /**
     * 获取险种id对应的实体
     *
     * @param insuranceItemIds 险种id集合
     * @return 险种id和险种实体信息
     */
    public static Map<Long, InsuredStandard> getItemInfo(Collection<Long> insuranceItemIds) {
        // A null collection returns an empty immutable map without a query.
        if (insuranceItemIds == null) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("id", "in", insuranceItemIds);
        // Reads name, data type, both precision sources, rounding and data source, sorted by group
        // number then item number; the LinkedHashMap below keeps that order.
        DynamicObjectCollection insuranceItemDys = new HRBaseServiceHelper("sitbs_insuranceitem").
                queryOriginalCollection("id,name,datatype.id,group.currency.amtprecision,dataprecision.scale,dataround.id,insurancetypeattr.datasrc", filter.toArray(),
                        "group.number asc, number asc");
        if (insuranceItemDys == null) {
            return Collections.emptyMap();
        }
        Map<Long, InsuredStandard> itemInfo = new LinkedHashMap<>(insuranceItemDys.size());
        for (DynamicObject insuranceItemDy : insuranceItemDys) {
            Long itemId = insuranceItemDy.getLong("id");
            String insuredItemName = insuranceItemDy.getString("name");
            Long dataTypeId = insuranceItemDy.getLong("datatype.id");
            int precision;
            // Amount-type items take their scale from the group's currency amount precision; every
            // other data type uses the item's own data-precision scale.
            if (SitDataTypeEnum.AMOUNT.getId() == insuranceItemDy.getLong("datatype.id")) {
                precision = insuranceItemDy.getInt("group.currency.amtprecision");
            } else {
                precision = insuranceItemDy.getInt("dataprecision.scale");
            }
            InsuredStandard insuredStandard = new InsuredStandard(itemId, insuredItemName, dataTypeId);
            // The rounding mode is resolved from the rounding basedata id through
            // DataRoundEnum.roundById.
            long dataRound = insuranceItemDy.getLong("dataround.id");
            insuredStandard.setDataRound(DataRoundEnum.roundById(dataRound));
            insuredStandard.setScale(precision);
            insuredStandard.setDataSrc(insuranceItemDy.getString("insurancetypeattr.datasrc"));
            // Keyed by item id; insertion order of the LinkedHashMap is the query's sort order,
            // which callers rely on for display order.
            itemInfo.put(itemId, insuredStandard);
        }
        return itemInfo;
    }

    /**
     * Replaces each task's list with a new list holding the combined items first and then the
     * task's items, so the original list objects are not modified.
     */
    private static void handleCombineItems(Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask) {
        if (orderedInsuredItemGroupByTask == null) {
            return;
        }
        // Loaded once for all tasks; the same InsuredStandard instances are added to every task's
        // list, so changing one changes it for all tasks.
        List<InsuredStandard> sumItemList = getInsuredSumItemList();
        for (Map.Entry<Long, List<InsuredStandard>> entry : orderedInsuredItemGroupByTask.entrySet()) {
            List<InsuredStandard> dataList = new ArrayList<>(10);
            dataList.addAll(sumItemList);
            dataList.addAll(entry.getValue());
            entry.setValue(dataList);
        }
    }

    /**
     * Opens the generation-detail list for one generation record in a new main tab, filtered by
     * that record id and also passing the id as "reportId".
     */
    public static ListShowParameter getSinsurGenDetailForm(Long reportId) {
        ListShowParameter showParameter = new ListShowParameter();
        QFilter qFilter = new QFilter("sinsurgenrecord", "=", reportId);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_sinsurgendetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportId", reportId);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        return showParameter;
    }

    /**
     * 获取启动任务表单
     *
     * @return 发起任务表单
     */
    public static FormShowParameter getLaunchCalForm() {
        // Modal launch form whose close callback goes to the task list plugin under
        // LAUNCHCAL_CALLBACK_ID.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_launchcalculate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                LAUNCHCAL_CALLBACK_ID));
        return formShowParameter;
    }

    /**
     * 获取计算进度表单
     *
     * @param recordId 记录id
     * @return 计算进度表单
     */
    public static FormShowParameter getLoadingCalProgressForm(String recordId, boolean isLaunchCalculate) {
        // Modal progress form; recordId is the key the progress data is cached under, see
        // cacheProgressInfoAndOpenFloatingBall.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_loadingcalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(RECORD_ID, recordId);
        formShowParameter.setCustomParam(IS_LAUNCH_CALCULATE, isLaunchCalculate);
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                CAL_PROGRESS_CALLBACK_ID));
        return formShowParameter;
    }

    /**
     * 在查询条件qFilter中拼上相应实体的审核状态、启用状态和数据状态
     *
     * @param qFilter 筛选条件
     */
    public static void andStatusFilter(QFilter qFilter) {
        // Adds the conditions to the given filter in place and returns nothing, so the caller's
        // filter object itself changes: enabled "1", status "C" and a datastatus from
        // VALID_DATA_STATUSES.
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");

        QFilter dataStatusFilter = new QFilter("datastatus", "in", VALID_DATA_STATUSES);
        qFilter.and(dataStatusFilter);
    }


    /**
     * Steps in order: standard versions valid on the period end date for the payer, their DTOs
     * with one empty parameter config per insurance type, then the configs loaded for those types;
     * when no standard applies the DTO carries no standards, which getPreCalCfgDTOMap reports as
     * an error for that payer.
     */
    public static PreCalCfgDTO getStandardDTOByOnePeriodAndOneWelfarePayer(Date periodEndDate,
                                                                           Long companyId) {
        Map<Long, DynamicObject> stdBoIdMap = getStdBoIdAndStdVDyMap(periodEndDate, companyId);
        PreCalCfgDTO preCalCfgDTO = generateStandardDTO(stdBoIdMap.values());
        generateParamCFGDTO(preCalCfgDTO);
        preCalCfgDTO.setWelfarePayerId(companyId);
        return preCalCfgDTO;
    }

    /**
     * Returns standard boid to standard-version object, keeping the order of the payer's reference
     * row; an empty map means no reference or no valid version.
     */
    public static Map<Long, DynamicObject> getStdBoIdAndStdVDyMap(Date periodEndDate, Long companyId) {
        Map<Long, DynamicObject> stdBoIdMap = getInsuranceStandardIdsInCompanyRefStandard(companyId, periodEndDate);
        if (stdBoIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // Fills the placeholder values; if several versions share a boid, the last one in the
        // array wins.
        DynamicObject[] stdVDys = getStdVDys(stdBoIdMap.keySet(), periodEndDate);
        if (HRArrayUtils.isEmpty(stdVDys)) {
            return Collections.emptyMap();
        }

        Arrays.stream(stdVDys).forEach(stdVDy -> stdBoIdMap.put(stdVDy.getLong("boid"), stdVDy));
        // Removing through the values view deletes the entries of standards that had no valid
        // version, so no null values reach generateStandardDTO.
        stdBoIdMap.values().removeIf(Objects::isNull);
        return stdBoIdMap;
    }

    public static DynamicObject[] getStdVDys(Collection<Long> stdBoIds, Date periodEndDate) {
        // Selects the dated version rows (iscurrentversion false) whose validity range contains
        // the period end date and that are audited and in a valid data status.
        QFilter stdFilter  = new QFilter("boid", "in", stdBoIds);
        getDateFilter(stdFilter, periodEndDate);
        stdFilter.and("iscurrentversion", "=", Boolean.FALSE);
        stdFilter.and("status", "=", "C");
        stdFilter.and("datastatus", "in", VALID_DATA_STATUSES);
        return STANDARD_HELPER.loadDynamicObjectArray(stdFilter.toArray());
    }

    private static Map<Long, DynamicObject> getInsuranceStandardIdsInCompanyRefStandard(Long companyId, Date periodEndDate) {
        // Only the first reference row found is used, even when several rows match the payer and
        // date.
        DynamicObject[] companyRefStdDys = getCompanyRefStdDy(Collections.singletonList(companyId), periodEndDate);
        if ((companyRefStdDys == null) || (companyRefStdDys.length == 0)) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection mulStdDys = companyRefStdDys[0].getDynamicObjectCollection("mulsinsurstd");
        Map<Long, DynamicObject> stdBoIdMap = new LinkedHashMap<>(mulStdDys.size());
        // Each standard boid is entered with a null value as a placeholder, to be replaced by its
        // version in getStdBoIdAndStdVDyMap.
        mulStdDys.forEach(baseData -> stdBoIdMap.put(baseData.getLong("fbasedataid.id"), null));
        return stdBoIdMap;
    }

    public static DynamicObject[] getCompanyRefStdDy(Collection<Long> companyIds, Date periodEndDate) {
        // Dated reference rows for the given payers that are valid on the date and pass
        // andStatusFilter; only the payer id and the standard collection are read.
        QFilter refFilter = new QFilter("welfarepayer.id", "in", companyIds);
        getDateFilter(refFilter, periodEndDate);
        refFilter.and("iscurrentversion", "=", Boolean.FALSE);
        andStatusFilter(refFilter);
        return COMPANY_AND_DIM_REF_HELPER.query("welfarepayer.id,mulsinsurstd",
                refFilter.toArray());
    }

    /**
     * Adds an inclusive validity range to the filter in place: start (bsed) on or before the date
     * and end (bsled) on or after it, so a version that ends on exactly that day still matches.
     */
    private static void getDateFilter(QFilter filter, Date endDate) {
        filter.and("bsed", "<=", endDate);
        filter.and("bsled", ">=", endDate);
    }


    /**
     * 时间不带时分秒
     *
     * @param date 输入日期
     * @return 时分秒清零后的日期
     */
    public static Date getDayDate(Date date) {
        // Clears the time fields in the JVM default time zone; e.g. 15:42:07.123 becomes
        // 00:00:00.000 on the same calendar day. date must not be null.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);//24小时制
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 通过保险标准实体的单据体类型实体信息拼装计算需要的保险标准信息。
     *
     * @param sInsurStdvDys 查询的保险标准版本的实体集合。
     * @return 保险标准的集合
     */
    private static PreCalCfgDTO generateStandardDTO(Collection<DynamicObject> sInsurStdvDys) {
        // Builds one InsuredStandardDTO per standard version keyed by its boid, each with one
        // table DTO per insurance-type entry keyed by type id.
        PreCalCfgDTO preCalCfgDTO = new PreCalCfgDTO();
        for (DynamicObject sinsurStdvDy : sInsurStdvDys) {
            InsuredStandardDTO insuredStandardDTO = new InsuredStandardDTO();
            /* 取保险标准的vid，boId */
            Long stdvId = sinsurStdvDy.getLong("id");
            Long stdId = sinsurStdvDy.getLong("boid");
            /* 遍历单据体里保险类型实体 */
            Map<Long, InsuredStandardTableDTO> insuredStandardTableMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection stdEntryEntity = sinsurStdvDy.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject typeDy : stdEntryEntity) {
                /* 查询保险类型实体的子单据体 */
                DynamicObjectCollection subentryentity = typeDy.getDynamicObjectCollection("subentryentity");
                // Table cell per (register type id, category id); the value maps an insurance item
                // id to its configured value and round type.
                HashBasedTable<Long, Long, Map<Long, StandardDimensionResultDTO>> dimensionResultTable =  HashBasedTable.create();

                Set<Long> insuredItemIdSet = new HashSet<>(16);
                InsuredStandardTableDTO insuredStandardTableDTO = new InsuredStandardTableDTO();
                /* 取保险类型id，保险类型名，是否开启险种维度，标准维度 */
                Long insurTypeId = typeDy.getLong("insurtype.id");
                String insurTypeName = typeDy.getString("insurtype.name");
                Boolean isstddim = typeDy.getBoolean("isstddim");
                String stddim = typeDy.getString("stddim");


                /* 遍历单据体里保险类型实体里的险种子单据体 */
                getSubEntityInfoOfStd(subentryentity, dimensionResultTable, insuredItemIdSet);
                insuredStandardTableDTO.setInsuredTypeId(insurTypeId);
                insuredStandardTableDTO.setInsuredTypeName(insurTypeName);
                insuredStandardTableDTO.setStandardDimension(isstddim);
                // stddim is read as a comma-separated list and turned into a set, so repeated
                // parts collapse; the value is split without a null check.
                insuredStandardTableDTO.setStandardDimensionType(new HashSet<>(Arrays.asList(stddim.split(","))));
                insuredStandardTableDTO.setDimensionResultTable(dimensionResultTable);
                insuredStandardTableMap.put(insurTypeId, insuredStandardTableDTO);
                // Set after the table DTO was put into the map; this still takes effect because
                // the map holds the same object.
                insuredStandardTableDTO.setInsuredItemIdSet(insuredItemIdSet);
                // Registers each insurance type with an empty config; generateParamCFGDTO takes
                // its type ids from these keys, so a type only gets a config if some standard uses
                // it.
                preCalCfgDTO.getInsuredParamConfigMap().put(insurTypeId, new InsuredParamConfigDTO());
            }
            insuredStandardDTO.setVid(stdvId);
            insuredStandardDTO.setId(stdId);
            insuredStandardDTO.setName(sinsurStdvDy.getString("name"));
            insuredStandardDTO.setInsuredStandardTableMap(insuredStandardTableMap);
            preCalCfgDTO.getInsuredStandardMap().put(stdId, insuredStandardDTO);
        }
        return preCalCfgDTO;
    }

    private static void getSubEntityInfoOfStd(DynamicObjectCollection subentryentity, HashBasedTable<Long,
            Long, Map<Long, StandardDimensionResultDTO>> dimensionResultTable, Set<Long> insuredItemIdSet) {
        // Each sub-entry row lands in the cell for its register type and category; a second row
        // for the same item in the same cell overwrites the first.
        for (DynamicObject itemDy : subentryentity) {
            StandardDimensionResultDTO standardDimensionResultDTO = new StandardDimensionResultDTO();
            Long registerTypeId = itemDy.getLong("registertype.id");
            Long categoryId = itemDy.getLong("category.id");
            // Reuses the cell's existing map so rows of the same cell accumulate; the put into the
            // table further down stores it again, which is harmless.
            Map<Long, StandardDimensionResultDTO> itemIdStdDimensionMap = dimensionResultTable.get(registerTypeId, categoryId);
            if (itemIdStdDimensionMap == null) {
                itemIdStdDimensionMap = Maps.newHashMapWithExpectedSize(16);
            }
            /* 取险种id  itemValue   roundType */
            Long insurItemId = itemDy.getLong("insuritem.id");
            Long itemPropId = itemDy.getLong("insuritem.insurancetypeattr.id");
            BigDecimal itemValue = null;
            String itemValueStr = itemDy.getString("itemvalue");
            // An empty itemvalue string leaves itemValue null and setItemValue is skipped, so the
            // DTO keeps its default value.
            if (SITStringUtils.isNotEmpty(itemValueStr)) {
                itemValue = itemDy.getBigDecimal("itemvalue");
                if (InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(itemPropId) ||
                        InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(itemPropId)) {
                    // Proportions are entered as percentages and stored as fractions, e.g. 8
                    // becomes 0.08; dividing by 100 always gives a finite decimal, so the divide
                    // without a scale cannot throw.
                    itemValue = itemValue.divide(BigDecimal.valueOf(100));
                }
            }
            String roundType = itemDy.getString("roundtype");
            standardDimensionResultDTO.setInsuredItemId(insurItemId);
            if (itemValue != null) {
                standardDimensionResultDTO.setItemValue(itemValue);
            }
            standardDimensionResultDTO.setRoundType(roundType);
            itemIdStdDimensionMap.put(insurItemId, standardDimensionResultDTO);
            dimensionResultTable.put(registerTypeId, categoryId, itemIdStdDimensionMap);

            // Records every item met in this insurance type, whatever its register type or
            // category.
            insuredItemIdSet.add(insurItemId);
        }
    }

    /**
     * 生成保险类型参数配置相关信息
     */
    public static void generateParamCFGDTO(PreCalCfgDTO preCalCfgDTO) {
        // Must run after generateStandardDTO, because the type ids come from the configs that
        // method registered; only enabled, audited current-version configs are read.
        Set<Long> typeIds = preCalCfgDTO.getInsuredParamConfigMap().keySet();
        HRBaseServiceHelper cfgHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        QFilter cfgFilters = new QFilter("insurtype.id", "in", typeIds);
        cfgFilters.and("status", "=", "C");
        cfgFilters.and("enable", "=", "1");
        cfgFilters.and("iscurrentversion", "=", "1");
        DynamicObject[] cfgDys = cfgHelper.loadDynamicObjectArray(cfgFilters.toArray());
        // With no matching config the registered DTOs stay empty placeholders.
        if (cfgDys == null || cfgDys.length == 0) {
            return;
        }

        // 获取保险类型参数配置
        for (DynamicObject cfgDy : cfgDys) {
            LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap = Maps.newLinkedHashMapWithExpectedSize(16);
            Long insureTypeId = cfgDy.getLong("insurtype.id");
            // Normally returns the placeholder created by generateStandardDTO; computeIfAbsent
            // only adds one if a config's type was not registered.
            InsuredParamConfigDTO insuredParamConfigDTO = preCalCfgDTO.getInsuredParamConfigMap().computeIfAbsent(insureTypeId, key -> new InsuredParamConfigDTO());
            Long insureCurrencyId = cfgDy.getLong("insurtype.currency.id");
            // 获取单据体信息
            DynamicObjectCollection rentryentity = cfgDy.getDynamicObjectCollection("rentryentity");
            // 个人基数上限/下限、公司基数上限/下限优先于其他数据源
            LinkedList<DynamicObject> resultDys = Lists.newLinkedList();
            Map<Long, Long> propIdItemIdMap = Maps.newHashMapWithExpectedSize(16);
            // First pass: rows whose item attribute is one of the four pay-base bounds, whatever
            // their data source.
            for (DynamicObject resultDy : rentryentity) {
                if (PAY_BASE_ITEM_PROP_ID_SET.contains(resultDy.getLong("insuritem.insurancetypeattr.id"))) {
                    resultDys.add(resultDy);
                }
            }
            // 所有取自档案项的险种优先于计算项
            for (DynamicObject resultDy : rentryentity) {
                String dataSource = resultDy.getString("datasrc");
                if (!PAY_BASE_ITEM_PROP_ID_SET.contains(resultDy.getLong("insuritem.insurancetypeattr.id"))) {
                    if (DATA_SOURCE_FETCH_SET.contains(dataSource)) {
                        resultDys.add(resultDy);
                    }
                }
            }
            // 计算项在后面
            for (DynamicObject resultDy : rentryentity) {
                String dataSource = resultDy.getString("datasrc");
                if (DATA_SOURCE_CAL_SET.contains(dataSource)) {
                    resultDys.add(resultDy);
                }
            }

            for (DynamicObject resultDy : resultDys) {
                InsuredParamConfigResultDTO insuredParamConfigResultDTO = new InsuredParamConfigResultDTO();
                Long insureItemId = resultDy.getLong("insuritem.id");
                Long insurancePropId = resultDy.getLong("insuritem.insurancetypeattr.id");
                Long dataTypeId = resultDy.getLong("insuritem.datatype.id");
                String dataSource = resultDy.getString("datasrc");
                String calRule = resultDy.getString("calrule");
                String calRuleStr = "";
                // 若是取自档案，计算规则默认为0，不进行计算，记录propId对应的itemId，若是计算，则翻译计算规则
                if (DATA_SOURCE_FETCH_SET.contains(dataSource)) {
                    propIdItemIdMap.put(insurancePropId, insureItemId);
                    calRuleStr = "0";
                } else {
                    calRuleStr = getCalRuleStr(calRule, propIdItemIdMap);
                }

                insuredParamConfigResultDTO.setName(resultDy.getString("insuritem.name"));
                insuredParamConfigResultDTO.setInsuredItemId(insureItemId);
                insuredParamConfigResultDTO.setInsuranceProId(insurancePropId);
                insuredParamConfigResultDTO.setDataTypeId(dataTypeId);
                insuredParamConfigResultDTO.setDataSource(dataSource);
                insuredParamConfigResultDTO.setCalRule(calRuleStr);
                // Only the string "1" turns the round-type flag on.
                insuredParamConfigResultDTO.setUseRoundType("1".equals(resultDy.getString("isuseroundtype")));
                paramConfigResultMap.put(insureItemId, insuredParamConfigResultDTO);
            }
            insuredParamConfigDTO.setName(cfgDy.getString("name"));
            insuredParamConfigDTO.setInsuredTypeId(insureTypeId);
            insuredParamConfigDTO.setCurrencyId(insureCurrencyId);
            insuredParamConfigDTO.setParamConfigResultMap(paramConfigResultMap);
            // The config id is set from its source version id, not from the row id.
            insuredParamConfigDTO.setId(cfgDy.getLong("sourcevid"));
        }
    }

    /**
     * 生成个人基数上限、个人基数下限等对应itemId的计算规则字符串
     *
     * @param calRule      计算规则基础资料序列
     * @param seqItemIdMap 计算规则基础资料序列：险种id
     * @return 计算规则
     */
    public static String getCalRuleStr(String calRule, Map<Long, Long> seqItemIdMap) {
        // Translates a rule sequence into a formula of item ids. The map is keyed by
        // insurance-type attribute id, and a missing attribute gives 0. E.g. with person base item
        // 11, rate 12 and fixed 13, PBASE_PRATE_PFIXED gives "11*12+13" and PBASE_PRATE gives
        // "11*12"; any enum value not listed yields a single space.
        StringBuilder strB = new StringBuilder();
        Long personBase = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), 0L);
        Long companyBase = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId(), 0L);
        Long personRate = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId(), 0L);
        Long companyRate = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId(), 0L);
        Long personFixed = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_FIXED_OF_EMPLOYEE.getId(), 0L);
        Long companyFixed = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_FIXED_OF_COMPANY.getId(), 0L);
        CalRuleEnum calRuleEnum = CalRuleEnum.getEnumBySeq(calRule);
        switch (calRuleEnum) {
            case PBASE_PRATE_PFIXED:
                strB.append(personBase).append('*').append(personRate);
                strB.append('+').append(personFixed);
                break;
            case CBASE_CRATE_CFIXED:
                strB.append(companyBase).append('*').append(companyRate);
                strB.append('+').append(companyFixed);
                break;
            case PBASE_PRATE:
                strB.append(personBase).append('*').append(personRate);
                break;
            case CBASE_CRATE:
                strB.append(companyBase).append('*').append(companyRate);
                break;
            case PFIXED:
                strB.append(personFixed);
                break;
            case CFIXED:
                strB.append(companyFixed);
                break;
            default:
                strB.append(' ');
        }
        return strB.toString();
    }

    public static void writeBatchFileAndStdOnCache(ISITAppCache isitAppCache, Map<String, CalTaskBatchDTO> batchIdBatchDTOMap,
                                                   Long taskId, Collection<PreCalCfgDTO> preCalCfgDTOs) {
        // 按任务缓存标准配置信息
        isitAppCache.put(String.valueOf(taskId), SerializationUtils.serializeToBase64(new ArrayList<>(preCalCfgDTOs)));
        // Each batch is cached under its UUID; the key space does not clash with the numeric
        // task-id key.
        for (Map.Entry<String, CalTaskBatchDTO> batchIdBatchDTOEntry : batchIdBatchDTOMap.entrySet()) {
            // 按批次缓存档案信息
            isitAppCache.put(batchIdBatchDTOEntry.getKey(), SerializationUtils.serializeToBase64(batchIdBatchDTOEntry.getValue()));
        }
    }

    public static void cacheProgressInfoAndOpenFloatingBall(String pageId, String recordId, int fileTotalAdd, String opKey, int taskNums) {
        // The cache region is the record id, so every record has its own opKey, floatingTaskId and
        // progress entry.
        ISITAppCache isitAppCache = SITAppCache.get(recordId);
        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(taskNums);
        progressInfo.setTotal(fileTotalAdd);
        // Progress starts with status 1, the start time now and the given totals.
        progressInfo.setStatus(1);
        progressInfo.setStartTime(new Date());
        isitAppCache.put("opKey", opKey);

        // The floating task id is only cached when a background task was actually created.
        String floatingTaskId = openFloatingBall(pageId, fileTotalAdd, recordId);
        if (floatingTaskId != null) {
            isitAppCache.put("floatingTaskId", floatingTaskId);
        }
        // Progress is stored under "CalTaskProgress_" plus the record id; Locale.ROOT keeps the
        // key independent of the server locale.
        isitAppCache.put(String.format(Locale.ROOT, "CalTaskProgress_%s", recordId), progressInfo);
    }

    /**
     * Creates a background task only when a page id exists and there is at least one file;
     * otherwise returns null and nothing is shown.
     */
    private static String openFloatingBall(String pageId, int fileTotalAdd, String recordId) {
        String floatingTaskId = null;
        if ((pageId != null) && (fileTotalAdd > 0)) {
            Map<String, Object> params = new HashMap<>(2);
            params.put(RECORD_ID, recordId);
            floatingTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_calsocialdetail",
                    HCSIErrInfoEnum.CAL_PERSON_FLOATING_BALL_NAME.getErrInfo(), true, pageId, params);
        }
        return floatingTaskId;
    }

    /**
     * Publishes one message per batch, each carrying only recordId and batchId. The batch content
     * is what writeBatchFileAndStdOnCache stored under that batch id, so the cache must be written
     * before this runs. An exception stops the remaining batches, is logged and is passed on to
     * the caller.
     */
    public static void publishMsgByPublisher(String recordId, List<String> batchStrIds) {
        try {

            for (String batchStrId : batchStrIds) {
                // 封装消息队列参数
                Map<String, Object> param = new HashMap<>(3);
                param.put(RECORD_ID, recordId);
                param.put(BATCH_ID, batchStrId);
                BatchSocialCalPublisher.publishBatchCalMsg(param);
            }

        } catch (Exception e) {
            log.error(MessageFormat.format("档案操作编号即recordId为{0}的批次出现异常", recordId), e);
            throw new RuntimeException(e);
        }
    }

    public static List<Long> getIdsBySelectedRows(ListSelectedRowCollection selectedRows) {
        // Primary keys are parsed from their string form, so a key that is not numeric throws
        // NumberFormatException.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        return Arrays.stream(primaryKeyValues).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
    }

    /**
     * 获取社保计算任务id对应的生成记录id Map
     *
     * @param taskDys 社保计算任务实体集合
     * @return 社保计算任务id对应的生成记录id的映射
     */
    public static Map<Long, Long> genTaskIdReportIdMap(Collection<DynamicObject> taskDys) {
        // Generates all record ids with one call and hands them out in iteration order; a repeated
        // task id overwrites its earlier entry, leaving one generated id unused.
        Map<Long, Long> taskIdReportIdMap = Maps.newHashMapWithExpectedSize(taskDys.size());
        long[] reportIds = DB.genLongIds("hcsi_sinsurgenrecord", taskDys.size());
        int index = 0;
        for (DynamicObject taskDy : taskDys) {
            long taskId = taskDy.getLong("id");
            long reportId = reportIds[index];
            taskIdReportIdMap.put(taskId, reportId);
            index++;
        }
        return taskIdReportIdMap;
    }

    /**
     * 按社保计算任务创建生成记录，此方法不保存单据
     *
     * @param reportId   生成记录id
     * @param calTaskDy  社保计算任务
     * @param totalNum   档案数量
     * @return 生成记录
     */
    public static DynamicObject createReportByOneTask(Long reportId, DynamicObject calTaskDy, Integer totalNum) {
        // Creates an unsaved record with genstatus "0", the current time as start and create time,
        // the current user as creator and totalNum as file count; the number is the current epoch
        // millisecond as a string.
        DynamicObjectType genRecordType = EntityMetadataCache.getDataEntityType("hcsi_sinsurgenrecord");
        DynamicObject calReportDy = (DynamicObject) genRecordType.createInstance();
        calReportDy.set("id", reportId);
        String reportNumber = String.valueOf(System.currentTimeMillis());
        calReportDy.set("number", reportNumber);
        calReportDy.set("sinsurtask", calTaskDy);
        calReportDy.set("genstatus", "0");
        calReportDy.set("sinsurperiod", calTaskDy.getLong("sinsurperiod.id"));
        calReportDy.set("welfarepayer", calTaskDy.getLong("welfarepayer.id"));
        Date currDate = new Date();
        calReportDy.set("starttime", currDate);
        calReportDy.set("createtime", currDate);
        calReportDy.set("creator", RequestContext.get().getCurrUserId());
        calReportDy.set("filecount", totalNum);
        return calReportDy;
    }


    /**
     * One item with one error becomes a notification (red shows an error, any other color a tip);
     * several items with at least one error open the operation-result form. Returns true unless
     * every item failed: total 3 with 1 error shows the form and returns true; total 1 with 1
     * error returns false; total 1 with 0 errors shows nothing and returns true.
     */
    public static boolean errorShowStyle(IFormView view, List<String> errorList, int totalNum,
                                         String operateName, String title, String color) {
        if ((totalNum == 1) && (errorList.size() == 1)) {
            if ("red".equals(color)) {
                view.showErrorNotification(errorList.get(0));
            } else {
                view.showTipNotification(errorList.get(0));
            }
        } else if ((totalNum > 1) && (errorList.size() >= 1)) {
            FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(operateName, title, errorList);
            view.showForm(parameters);
        }
        return errorList.size() != totalNum;
    }

    /**
     * Splits the file map into batches in its iteration order and appends each batch UUID to
     * batchStrIds in creation order; an empty map creates no batches.
     */
    public static Map<String, CalTaskBatchDTO> getBatchIdBatchDTOMap(Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap,
                                                                     DynamicObject taskDy, Long reportId,
                                                                     List<String> batchStrIds, Map<Long, Long> fileToWelfarePayerMap) {
        long periodId = taskDy.getLong("sinsurperiod.id");
        long taskId = taskDy.getLong("id");
        // The period end date is cut to midnight before it goes into each batch.
        Date periodEndDate = getDayDate(taskDy.getDate("sinsurperiod.enddate"));
        Map<String, CalTaskBatchDTO> batchIdBatchDTOForOneTaskMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, CalSocialDetailDTO> fileDTOBatchMap = Maps.newHashMapWithExpectedSize(16);
        int count = 0;
        for (Map.Entry<Long, CalSocialDetailDTO> fileIdDetailDTOEntry : fileIdAndDetailDtoMap.entrySet()) {
            // A batch closes on the 2000th file of the block or on the last file, and a new map
            // starts at every multiple of 2000. E.g. 4500 files close batches at counts 1999, 3999
            // and 4499, giving 2000, 2000 and 500 files.
            boolean beforeNewBatch = ((count % TOTAL_BATCH_SIZE) == (TOTAL_BATCH_SIZE - 1));
            boolean onNewBatch = ((count % TOTAL_BATCH_SIZE) == 0);
            int bound = fileIdAndDetailDtoMap.size() - 1;
            boolean onBound = count == bound;
            if (onNewBatch) {
                fileDTOBatchMap = Maps.newHashMapWithExpectedSize(16);
            }
            fileDTOBatchMap.put(fileIdDetailDTOEntry.getKey(), fileIdDetailDTOEntry.getValue());
            if (onBound || beforeNewBatch) {
                String batchId = UUID.randomUUID().toString();
                CalTaskBatchDTO calTaskBatchDTO = new CalTaskBatchDTO();
                calTaskBatchDTO.setBatchId(batchId);
                calTaskBatchDTO.setInsuredPeriodId(periodId);
                calTaskBatchDTO.setPeriodEndDate(periodEndDate);
                calTaskBatchDTO.setInsuredFileIdDetailMap(fileDTOBatchMap);
                // Groups the batch's files by welfare payer using fileToWelfarePayerMap; a file
                // missing from that map is grouped under a null payer key.
                Map<Long, Set<Long>> welfarePayerToFileMap = new HashMap<>(16);
                for (Long fileId : fileDTOBatchMap.keySet()) {
                    Long welfarePayerId = fileToWelfarePayerMap.get(fileId);
                    Set<Long> fileIdSet = welfarePayerToFileMap.computeIfAbsent(welfarePayerId, key-> new HashSet<>(16));
                    fileIdSet.add(fileId);
                }
                calTaskBatchDTO.setWelfarePayerToFileMap(welfarePayerToFileMap);
                calTaskBatchDTO.setSocialTaskId(taskId);
                calTaskBatchDTO.setReportId(reportId);
                batchIdBatchDTOForOneTaskMap.put(batchId, calTaskBatchDTO);
                batchStrIds.add(batchId);
            }
            count++;
        }
        return batchIdBatchDTOForOneTaskMap;
    }


    /**
     * 查看任务的生成记录
     *
     * @param view 任务列表界面
     */
    public static void viewCalReport(IFormView view) {
        // The task id is read from the view's TASK_ID custom parameter and must be a Long for this
        // cast; the list is then filtered to that task's generation records.
        Long taskId = (Long) view.getFormShowParameter().getCustomParam(TASK_ID);
        ListShowParameter reportShowParameter = new ListShowParameter();
        QFilter reportFilter = new QFilter("sinsurtask.id", "in", taskId);
        reportShowParameter.setFormId("bos_list");
        reportShowParameter.setBillFormId("hcsi_sinsurgenrecord");
        reportShowParameter.getListFilterParameter().getQFilters().add(reportFilter);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(reportShowParameter);
    }


    /**
     * 查看所有生成记录
     *
     * @param view 任务列表界面
     */
    public static void viewAllCalReport(IFormView view) {
        // Opens the generation-record list without any filter.
        ListShowParameter reportShowParameter = new ListShowParameter();
        reportShowParameter.setBillFormId("hcsi_sinsurgenrecord");
        reportShowParameter.setFormId("bos_list");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(reportShowParameter);
    }

    public static DynamicObject[] getCurrentFileBoIdByOneWelfarePayer(Set<Long> fileIds) {
        // Matches rows whose id is in the set; separateSInsurFiles passes history boids, so this
        // returns rows whose id equals such a boid and that pass andStatusFilter.
        QFilter sinsurFileFilter = new QFilter("id", "in", fileIds);
        andStatusFilter(sinsurFileFilter);
        String selectPor = "boid,person.personindexid,person.number,person.name,boid,sinsurstatus,welfarepayer.id,"
                + "welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name";

        return SINSUR_FILE_HELPER.query(selectPor, sinsurFileFilter.toArray());
    }

    public static DynamicObject[] queryHisFileByOnePeriodAndOneWelfarePayer(Date periodEndDate, Set<Long> welfarePayerIdSet, QFilter authorizedDataRuleQFilter) {
        QFilter filter;
        // With the parameter on, files are matched by their theory payer field, otherwise by the
        // actual payer field.
        if (isDependonOnTheoryPayer()) {
            filter = new QFilter("welfarepayertheory", "in", welfarePayerIdSet);
        } else {
            filter = new QFilter("welfarepayer", "in", welfarePayerIdSet);
        }
        // Dated, normal-status file versions valid on the period end date, limited by the given
        // data-rule filter and andStatusFilter.
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("sinsurstatus", "=", "normal");
        filter.and(authorizedDataRuleQFilter);
        getDateFilter(filter, periodEndDate);
        andStatusFilter(filter);
        return SINSUR_FILE_HELPER.query(
                "id,boid,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name",
                filter.toArray());
    }


    public static Map<Long, CalSocialDetailDTO> updateTaskReportAndCalPerson(DynamicObject taskDy, Long reportId, List<DynamicObject> fileVDys,
                                                                              String calType) {
        Long taskId = taskDy.getLong("id");
        QFilter detailFilter = new QFilter("sinsurtask.id", "=", taskId);
        // Counts every calc-person row of the task before anything changes; the new total is
        // derived from this count below.
        int totalNum = CAL_PERSON_HELPER.count("hcsi_calperson", detailFilter.toArray());

        // Rows to delete are those of the task in calc status "0" or "1" that also pass the
        // data-rule filter, which only restricts for calc types "2" and "4".
        QFilter authorizedDataRuleQFilter = getAuthorizedDataRuleQFilterOf("hcsi_calperson", calType);
        detailFilter.and(authorizedDataRuleQFilter);
        detailFilter.and("calstatus", "in", new String[]{"0", "1"});

        DynamicObjectCollection deleteDetails = CAL_PERSON_HELPER.queryOriginalCollection(
                "id,sinsurfilev.boid", detailFilter.toArray());
        // Boids of the files whose rows will be deleted; after the removeAll below only those not
        // coming back remain, and their adjustment data is removed.
        Set<Long> oldFileIdSet = deleteDetails.stream().map(
                deleteDetail -> deleteDetail.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
        int deleteNum = deleteDetails.size();

        // Status "2" rows are kept; their files are skipped as inputs and their push statuses
        // decide the task's push status when nothing is added.
        QFilter auditFilter = new QFilter("calstatus", "=", "2");
        auditFilter.and(new QFilter("sinsurtask.id", "in", taskId));
        DynamicObject[] auditPersonDys = CAL_PERSON_HELPER.query(
                "sinsurfilev.boid,pushstatus", auditFilter.toArray());

        Set<String> pushStatusSet = Arrays.stream(auditPersonDys)
                .map(personDy -> personDy.getString("pushstatus")).collect(Collectors.toSet());
        Set<Long> auditedFileBoids = Arrays.stream(auditPersonDys)
                .map(auditPersonDy -> auditPersonDy.getLong("sinsurfilev.boid"))
                .collect(Collectors.toSet());

        // Only files that have no audited row in this task are re-added.
        List<DynamicObject> unauditedFilevForTask = fileVDys.stream()
                .filter(fileVDy -> !auditedFileBoids.contains(fileVDy.getLong("boid")))
                .collect(Collectors.toList());

        Set<Long> newFileIdSet = new HashSet<>(unauditedFilevForTask.size());
        updateCompanyOfTaskAndGetNewFileBoId(taskDy, unauditedFilevForTask, newFileIdSet);
        oldFileIdSet.removeAll(newFileIdSet);

        int addNum = unauditedFilevForTask.size();
        // E.g. 10 rows with 3 audited and 7 deletable, and 8 input files of which 2 are audited,
        // give 10 + 6 - 7 = 9, which is 3 audited plus 6 new.
        totalNum = totalNum + addNum - deleteNum;
        taskDy.set("personcount", totalNum);
        taskDy.set("modifier", RequestContext.get().getCurrUserId());
        taskDy.set("modifytime", new Date());

        DynamicObject reportDy = createReportByOneTask(reportId, taskDy, addNum);
        // With nothing to add the record is finished at once with its duration; the task becomes
        // "2" if audited rows exist, and its push status "2" if every audited row is "pushed".
        // With files to add, both statuses are reset to "0".
        if (addNum == 0) {
            reportDy.set("genstatus", "1");
            reportDy.set("endtime", new Date());
            reportDy.set("genduration",
                    getTimeStr(reportDy.getDate("starttime"), reportDy.getDate("endtime")));
            if (auditPersonDys.length > 0) {
                taskDy.set("taskstatus", "2");
            }
            if ((pushStatusSet.size() == 1) && pushStatusSet.contains("pushed")) {
                taskDy.set("pushstatus", "2");
            }
        } else {
            taskDy.set("pushstatus", "0");
            taskDy.set("taskstatus", "0");
        }

        boolean saveSuccess = true;

        // The deletes and saves share one transaction; on failure it is rolled back and logged,
        // and the task and record objects keep their in-memory changes.
        try (TXHandle txhandle = TX.required()) {
            try {
                // The same filter is used for both the adjustment data and the adjustment records
                // by switching the helper's entity name between the deletes.
                QFilter adjDataFilter = new QFilter("sinsurfile", "in", oldFileIdSet);
                adjDataFilter.and("sinsurtask", "=", taskDy.getLong("id"));
                HRBaseServiceHelper adjHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
                adjHelper.deleteByFilter(adjDataFilter.toArray());
                adjHelper.setEntityName("hcsi_sinsuradjrec");
                adjHelper.deleteByFilter(adjDataFilter.toArray());

                // Deletes exactly the rows selected above, including the data-rule and calc-status
                // conditions.
                CAL_PERSON_HELPER.deleteByFilter(detailFilter.toArray());

                SINSURTASK_HELPER.saveOne(taskDy);
                REPORT_HELPER.saveOne(reportDy);
            } catch (Exception exception) {
                txhandle.markRollback();
                log.error("SocialInsuranceCalHelper.updateTaskReportAndCalPerson: update failed, ", exception);
                saveSuccess = false;
            }
        }

        // Maps file boid to a detail DTO built from the version id, filled only when the save
        // succeeded.
        Map<Long, CalSocialDetailDTO> fileIdDetailDTOFitTaskMap = Maps.newHashMapWithExpectedSize(fileVDys.size());
        if (saveSuccess) {
            getFileIdDetailDTOFitTaskMap(unauditedFilevForTask, fileIdDetailDTOFitTaskMap);
        }
        // Returns null when rows were deleted but the map is empty, which also happens when the
        // save failed, so callers must tell null from an empty map.
        if ((deleteNum > 0) && fileIdDetailDTOFitTaskMap.isEmpty()) {
            fileIdDetailDTOFitTaskMap = null;
        }
        return fileIdDetailDTOFitTaskMap;
    }

    private static Set<Long> updateCompanyOfTaskAndGetNewFileBoId(DynamicObject taskDy, List<DynamicObject> unauditedFilevForTask,
                                                                  Set<Long> newFileIdSet) {
        // Uses the task field and file field chosen by getCompanyFieldForTaskAndFile, so the
        // task's payer collection matches the field read from the files.
        Pair<String, String> companyFieldForTaskAndFile = getCompanyFieldForTaskAndFile();
        DynamicObjectCollection welfarePayers = taskDy.getDynamicObjectCollection(companyFieldForTaskAndFile.getKey());
        Set<Long> welfarePayerIdSet = welfarePayers.stream()
                .map(welfarePayer -> welfarePayer.getLong("fbasedataid_id")).collect(Collectors.toSet());
        for (DynamicObject file : unauditedFilevForTask) {
            Long welfarePayerId = file.getLong(companyFieldForTaskAndFile.getValue());
            // A payer is added to the task only if it is not already there; every file's boid is
            // collected, whichever branch runs.
            if (welfarePayerIdSet.add(welfarePayerId)) {
                welfarePayers.addNew().set("fbasedataid_id", welfarePayerId);
            }
            newFileIdSet.add(file.getLong("boid"));
        }
        return welfarePayerIdSet;
    }

    public static Map<Long, CalSocialDetailDTO> updateCalPersonAndTaskAndReport(DynamicObject taskDy, Long reportId, List<DynamicObject> fileVDys) {

        // Unlike updateTaskReportAndCalPerson, nothing is filtered out: every given file is
        // re-added and its rows are deleted whatever their calc status.
        Set<Long> updateFileBoIds = new HashSet<>(fileVDys.size());
        updateCompanyOfTaskAndGetNewFileBoId(taskDy, fileVDys, updateFileBoIds);

        // The record's file count is the number of given files, and both task statuses are reset
        // to "0" because files are added again.
        int addNum = fileVDys.size();
        DynamicObject reportDy = createReportByOneTask(reportId, taskDy, addNum);
        taskDy.set("pushstatus", "0");
        taskDy.set("taskstatus", "0");

        QFilter calPersonFilter = getUpdateCalPersonFilter(taskDy, updateFileBoIds);

        boolean saveSuccess = true;

        // The delete and the two saves share one transaction; on failure it is rolled back,
        // logged, and an empty map is returned.
        try (TXHandle txhandle = TX.required()) {
            try {
                CAL_PERSON_HELPER.deleteByFilter(calPersonFilter.toArray());
                SINSURTASK_HELPER.saveOne(taskDy);
                REPORT_HELPER.saveOne(reportDy);
            } catch (Exception exception) {
                txhandle.markRollback();
                log.error("SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport: update failed, ", exception);
                saveSuccess = false;
            }
        }

        Map<Long, CalSocialDetailDTO> fileIdDetailDTOFitTaskMap = Maps.newHashMapWithExpectedSize(fileVDys.size());
        if (saveSuccess) {
            getFileIdDetailDTOFitTaskMap(fileVDys, fileIdDetailDTOFitTaskMap);
        }
        return fileIdDetailDTOFitTaskMap;
    }

    private static void getFileIdDetailDTOFitTaskMap(List<DynamicObject> unauditedFilevForTask, Map<Long, CalSocialDetailDTO> fileIdDetailDTOFitTaskMap) {
        // Keyed by file boid with a DTO built from the version id; a repeated boid keeps the last
        // version.
        for (DynamicObject filevDy : unauditedFilevForTask) {
            Long fileId = filevDy.getLong("boid");
            Long filevId = filevDy.getLong("id");
            CalSocialDetailDTO calSocialDetailDTO = new CalSocialDetailDTO(filevId);
            fileIdDetailDTOFitTaskMap.put(fileId, calSocialDetailDTO);
        }

    }

    private static QFilter getUpdateCalPersonFilter(DynamicObject taskDy, Set<Long> updateFileBoIds) {
        // Limits the delete to this task's rows whose file boid is in the given set.
        QFilter detailFilter = new QFilter("sinsurtask.id", "=", taskDy.getLong("id"));
        detailFilter.and("sinsurfilev.boid", "in", updateFileBoIds);
        return detailFilter;
    }

    /**
     * Returns (task multi-basedata field, file payer id path). When isDependonOnTheoryPayer is
     * false this is (theorywelfarepayer, welfarepayertheory.id), otherwise (actualwelfarepayer,
     * welfarepayer.id); each call invokes the parameter service again.
     */
    public static Pair<String, String> getCompanyFieldForTaskAndFile() {
        String welfarePayerIdKeyForFile;
        String welfarePayerKeyForTask;
        if (!isDependonOnTheoryPayer()) {
            welfarePayerIdKeyForFile = "welfarepayertheory.id";
            welfarePayerKeyForTask = "theorywelfarepayer";
        } else {
            welfarePayerIdKeyForFile = "welfarepayer.id";
            welfarePayerKeyForTask = "actualwelfarepayer";
        }
        return new Pair<>(welfarePayerKeyForTask, welfarePayerIdKeyForFile);
    }

    /**
     * @param sinsurTaskDy  任务
     * @param newCompanyIds 新增的参保单位id
     * @param stockDataNum  存量数据数量
     */
    public static void updateCompanyInsuranceItemBy(DynamicObject sinsurTaskDy, Set<Long> newCompanyIds, int stockDataNum) {
        if (HRObjectUtils.isEmpty(sinsurTaskDy)) {
            return;
        }
        // 存量数据超过2000时不再查询数据库汇总，直接保存任务
        if (stockDataNum > 2000) {
            SINSURTASK_HELPER.saveOne(sinsurTaskDy);
            return;
        }
        long taskId = sinsurTaskDy.getLong("id");
        Set<Long> itemIds = new HashSet<>(16);
        // Distinct insurance item ids across all result entries of the task's calc persons; the
        // value 0 is skipped.
        String selectSql = "SELECT DISTINCT T1.FINSURANCEITEMID itemid " +
                "FROM T_HCSI_CALPERSONENTRY T1 INNER JOIN " +
                "T_HCSI_CALPERSON T2 ON T1.FID = T2.FID AND T2.FSINSURTASKID = ?";
        try (DataSet dataSet = HRDBUtil.queryDataSet("SinsurCalPersonResultUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, new Object[]{taskId})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long insuranceItemId = row.getLong("itemid");
                if (!Long.valueOf(0).equals(insuranceItemId)) {
                    itemIds.add(insuranceItemId);
                }
            }
        }

        // newCompanyIds, when non-null, is filled in place with the payers found below.
        Set<Long> sumCompanyIds = newCompanyIds;
        if (sumCompanyIds == null) {
            sumCompanyIds = new HashSet<>(16);
        }
        // Reads the column that pairs with getCompanyFieldForTaskAndFile: actual payer when the
        // parameter is on, theory payer otherwise; the value 0 is skipped.
        String companyField = isDependonOnTheoryPayer() ? "FWELFAREPAYERID" : "FWELFAREPAYERTHEORYID";
        selectSql = "SELECT DISTINCT T1." + companyField + " companyid " +
                "FROM T_HCSI_SINSURFILE T1 INNER JOIN " +
                "T_HCSI_CALPERSON T2 ON T1.FID = T2.FSINSURFILEVID AND T2.FSINSURTASKID = ?";
        try (DataSet dataSet = HRDBUtil.queryDataSet("SinsurCalPersonResultUpdateTask",
                SITBaseConstants.DB_ROUTE_SIT, selectSql, new Object[]{taskId})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long companyId = row.getLong("companyid");
                if (!Long.valueOf(0).equals(companyId)) {
                    sumCompanyIds.add(companyId);
                }
            }
        }

        // Both collections are cleared and refilled, so items and payers that no longer appear in
        // any calc person are removed from the task.
        addTaskMulBaseData(sinsurTaskDy, "mulinsuranceitem", itemIds);
        Pair<String, String> companyFieldForTaskAndFile = getCompanyFieldForTaskAndFile();
        addTaskMulBaseData(sinsurTaskDy, companyFieldForTaskAndFile.getKey(), sumCompanyIds);

        SINSURTASK_HELPER.saveOne(sinsurTaskDy);
    }

    private static void addTaskMulBaseData(DynamicObject sinsurTaskDy, String fieldKey, Set<Long> mulPkIds) {
        // Clears the collection first, then adds one row per id, so the field ends up holding
        // exactly the given ids.
        DynamicObjectCollection sinsurItemDys = sinsurTaskDy.getDynamicObjectCollection(fieldKey);
        sinsurItemDys.clear();
        mulPkIds.forEach(mulPkId -> sinsurItemDys.addNew().set("fbasedataid_id", mulPkId));
    }

    public static List<String> writeCache(ISITAppCache isitAppCache, Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap,
                                          Collection<PreCalCfgDTO> preCalCfgDTOs, DynamicObject taskDy,
                                          Long reportId, Map<Long, Long> taskToFileToWelfarePayerMap) {
        // Builds the batches, caches them together with the task's configs, and returns the batch
        // ids in creation order for publishMsgByPublisher.
        List<String> batchStrIds = Lists.newArrayListWithExpectedSize(10);
        Map<String, CalTaskBatchDTO> batchIdBatchDTOForOneTaskMap = getBatchIdBatchDTOMap
                (fileIdAndDetailDtoMap, taskDy, reportId, batchStrIds, taskToFileToWelfarePayerMap);
        writeBatchFileAndStdOnCache(isitAppCache, batchIdBatchDTOForOneTaskMap, taskDy.getLong("id"), preCalCfgDTOs);
        return batchStrIds;
    }

    public static String getTimeStr(Date calStartTime, Date calEndTime) {
        // A missing time or an end before the start gives an empty string.
        if ((calStartTime == null) || (calEndTime == null)) {
            return "";
        }
        long diff = calEndTime.getTime() - calStartTime.getTime();

        if (diff < 0) {
            return "";
        }
        // Splits the difference into whole days, hours, minutes and seconds, dropping
        // milliseconds; e.g. 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
        long day = diff / (24 * 60 * 60 * 1000);
        long hour = (diff / (60 * 60 * 1000) - (day * 24));
        long min = ((diff / (60 * 1000)) - (day * 24 * 60) - (hour * 60));
        long sd = (diff / 1000) - (day * 24 * 60 * 60) - (hour * 60 * 60) - (min * 60);
        StringBuilder sb = new StringBuilder();
        // Days are shown when non-zero, hours and minutes only when positive, and seconds always,
        // so a zero difference still gives "0" with the seconds unit.
        if (day != 0) {
            sb.append(day).append(ResManager.loadKDString("天", "SocialInsuranceCalHelper_20", "sit-hcsi-business"));
        }
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString("小时", "SocialInsuranceCalHelper_21", "sit-hcsi-business"));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString("分钟", "SocialInsuranceCalHelper_22", "sit-hcsi-business"));
        }
        sb.append(sd).append(ResManager.loadKDString("秒", "SocialInsuranceCalHelper_23", "sit-hcsi-business"));
        return sb.toString();
    }

    /**
     * 参保单位F7过滤
     *
     * @param param 列表参数
     */
    public static void setWelfarePayerF7Filter(ListShowParameter param, String entityName) {

        // Replaces any filter already on the list with the welfare-payer permission filter.
        QFilter qFilter = welfarePayerDataAuthFilter(entityName);
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取参保单位数据权限过滤条件
     *
     * @param entityName 实体
     * @return QFilter  过滤条件
     */
    public static QFilter welfarePayerDataAuthFilter(String entityName) {
        // Only audited, enabled payers; the org condition is added unless the user has permission
        // on all orgs, and the id condition only when the permission helper returns a set.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        //控制数据范围
        String appNumber = "31";
        String itemNumber = "2AXKDRPJUQ77";
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(appNumber, itemNumber, entityName, "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        Set<Long> welfarePayerIds = SITPermissionServiceHelper.getWelfarePayerSetByPermItem(itemNumber, entityName);
        if (welfarePayerIds != null) {
            qFilter.and("id", "in", welfarePayerIds);
        }
        return qFilter;
    }


    public static QFilter getAuthorizedDataRuleQFilterOf(String entityNumber, String calType) {
        // Starts as an always-true condition, so other entities and calc types get no data-rule
        // restriction.
        QFilter authorizedDataRuleQFilter = new QFilter("1", "=", 1);

        boolean needGetAuthorizedDataRuleQFilter = ("hcsi_sinsurfile".equals(entityNumber) || "hcsi_calperson".equals(entityNumber))
                && ("2".equals(calType) || "4".equals(calType));
        if (needGetAuthorizedDataRuleQFilter) {
            List<QFilter> authorizedDataRuleQFilters =
                    SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", entityNumber, "47150e89000000ac");

            // A null rule list turns the filter into an always-false condition, so no rows match;
            // an empty list leaves it always true.
            if (authorizedDataRuleQFilters == null) {
                authorizedDataRuleQFilter = new QFilter("1", "!=", 1);
            } else {
                for (QFilter filter : authorizedDataRuleQFilters) {
                    authorizedDataRuleQFilter.and(filter);
                }
            }
        }
        return authorizedDataRuleQFilter;
    }


    /**
     * 通过扩展点获取险种信息，扩展点未返回时按险种id查询
     *
     * @param evt 多险种事件
     * @return 险种信息
     */
    public static List<InsuredStandard> callExtPointForItemInfo(OnGetInsuredStandardListEvent evt) {
        // The default plugin is the fallback; callReplaceIfPresent lets a registered plugin fill
        // the event's standards.
        HRPluginProxy<ICalPersonListDisplayPlugin> proxy = HRPlugInProxyFactory.create(new DefaultCalPersonListDisplayPlugin(),
                ICalPersonListDisplayPlugin.class, "kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListDisplayPlugin" +
                        "#onGetInsuredStandardList", null);
        proxy.callReplaceIfPresent(plugin -> {
            plugin.onGetInsuredStandardList(evt);
            return null;
        });

        List<InsuredStandard> insuredStandards = evt.getInsuredStandards();
        // If no plugin filled the standards, they are queried from the event's item ids.
        if (insuredStandards == null || insuredStandards.isEmpty()) {
            insuredStandards = queryInsuredItemByIds(evt.getInsureItemIds());
        }
        if (insuredStandards == null) {
            return new ArrayList<>(10);
        }
        return insuredStandards;
    }

    /***
     * 获取组合项目列表
     * @return 组合项目列表
     */
    public static List<InsuredStandard> getInsuredSumItemList() {
        // Maps every current combined item to an InsuredStandard with the fourth argument "2",
        // whereas getInsureItemData passes "1" for ordinary items.
        List<InsuredSumItem> sumItemList = assembleSumItemList();
        List<InsuredStandard> standardList = new ArrayList<>(sumItemList.size());
        for (InsuredSumItem sumItem : sumItemList) {
            InsuredStandard standard = new InsuredStandard(sumItem.getSumItemId(), sumItem.getSumItemName(),
                    sumItem.getDataTypeId(), "2");
            standardList.add(standard);
        }
        return standardList;
    }

    /**
     * 获取启用且已审核的当前版本组合项目列表
     *
     * @return 组合项目列表
     */
    public static List<InsuredSumItem> assembleSumItemList() {
        // Combined items that are enabled, audited and current-version.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("iscurrentversion", "=", "1");
        return getSumItemList(filter);
    }

    /**
     * 按条件获取组合项目列表
     *
     * @param filter 自定义过滤条件
     * @return 组合项目列表
     */
    public static List<InsuredStandard> getInsuredSumItemList(QFilter filter) {
        // Same mapping as the no-argument form, but with the caller's filter.
        List<InsuredSumItem> sumItemList = getSumItemList(filter);
        List<InsuredStandard> standardList = new ArrayList<>(sumItemList.size());
        for (InsuredSumItem sumItem : sumItemList) {
            InsuredStandard standard = new InsuredStandard(sumItem.getSumItemId(), sumItem.getSumItemName(),
                    sumItem.getDataTypeId(), "2");
            standardList.add(standard);
        }
        return standardList;
    }


    /***
     * 根据条件获取组合项目列表
     * @return 组合项目列表
     */
    @SuppressWarnings("unchecked")
    public static List<InsuredSumItem> getSumItemList(QFilter filter) {
        List<InsuredSumItem> sumItemList = Lists.newArrayListWithExpectedSize(10);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
        // Sorted by index ascending; each combined item lists the insurance items it sums in its
        // entry rows.
        DynamicObject[] objects = helper.query("id,number,name,insuranceitem.id,index", new QFilter[]{filter},
                "index asc");
        if ((objects == null) || (objects.length == 0)) {
            return new ArrayList<>(0);
        }
        for (DynamicObject object : objects) {
            long itemId = object.getLong("id");
            String itemName = object.getString("name");
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            List<Long> insuranceItemIdList = new ArrayList<>(10);
            if ((entryentity != null) && (entryentity.size() > 0)) {
                insuranceItemIdList = (List<Long>) entryentity.stream()
                        .map(single -> single.getLong("insuranceitem.id"))
                        .collect(Collectors.toList());
            }
            // Every combined item is given the amount data type, whatever its member items are.
            InsuredSumItem insuredSumItem = new InsuredSumItem(itemId, itemName, insuranceItemIdList,
                    SitDataTypeEnum.AMOUNT.getId());
            sumItemList.add(insuredSumItem);
        }
        return sumItemList;
    }

    /**
     * 汇总组合项目的值，写入计算明细实体或字段集合
     *
     * @param sumItemList   组合项目列表
     * @param detailMap     计算明细字段集合
     * @param detailDy      计算明细实体
     * @param resultCol     险种结果集合
     * @param calOrQuitCode 为1时写入计算明细实体，否则写入字段集合
     */
    public static void assembleSumItemData(List<InsuredSumItem> sumItemList, Map<String, Object> detailMap,
                                           DynamicObject detailDy, DynamicObjectCollection resultCol, String calOrQuitCode) {
        // No results or no combined items leaves both targets untouched.
        if (SITListUtil.isEmpty(resultCol)) {
            return;
        }

        if (sumItemList.size() == 0) {
            return;
        }
        // Collectors.toMap throws IllegalStateException on a repeated key, so combined-item ids
        // must be unique, and so must the insurance item ids in resultCol.
        Map<Long, List<Long>> sumItemEntryMap = sumItemList.stream()
                .collect(Collectors.toMap(InsuredSumItem::getSumItemId, InsuredSumItem::getItemIdList));

        Map<Long, DynamicObject> resultMap = resultCol
                .stream().collect(Collectors.toMap(key -> key.getLong("insuranceitem.id"), Function.identity()));
        for (Map.Entry<Long, List<Long>> entry : sumItemEntryMap.entrySet()) {
            Long sumItemId = entry.getKey();
            BigDecimal value = BigDecimal.ZERO;
            List<Long> insuranceItemIdList = entry.getValue();
            for (Long itemId : insuranceItemIdList) {
                DynamicObject itemObj = resultMap.get(itemId);
                // Items with no result row or flagged isnull are skipped; an empty amount string
                // adds nothing.
                if ((itemObj != null) && !itemObj.getBoolean("isnull")) {
                    String singleValue = itemObj.getString(
                            "amountvalue");
                    if (SITStringUtils.isNotEmpty(singleValue)) {
                        value = value.add(new BigDecimal(singleValue));
                    }
                }
            }
            // Code "1" writes onto the detail object, any other code into the map, keyed by the
            // combined-item id as a string; the sum is rounded half-up to 2 places, e.g. 10.125 +
            // 0.3 = 10.425 becomes 10.43.
            if (SITStringUtils.equals("1", calOrQuitCode)) {
                detailDy.set(String.valueOf(sumItemId), value.setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                detailMap.put(String.valueOf(sumItemId), value.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }
    }


    /**
     * 按id查询参保项目基础信息
     *
     * @param insureItemIds 参保项目id
     * @return 参保项目实体信息
     */
    public static List<InsuredStandard> queryInsuredItemByIds(List<Long> insureItemIds) {
        // Null or empty ids return an empty list without a query.
        if ((insureItemIds == null) || insureItemIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("id", "in", insureItemIds);
        return getInsureItemData(filter);
    }

    /**
     * 获取参保项目数据
     *
     * @param filter 参保项目查询过滤条件
     * @return 参保项目数据
     */
    public static List<InsuredStandard> getInsureItemData(QFilter filter) {
        List<InsuredStandard> result = Lists.newArrayListWithExpectedSize(10);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        // Scale follows the same rule as getItemInfo, but rounding and data source are not read
        // and no sort order is given.
        DynamicObject[] itemDys = helper.query("id, name, datatype.id, dataprecision.scale,group.currency.amtprecision",
                new QFilter[]{filter});
        for (DynamicObject itemDy : itemDys) {
            InsuredStandard insuredStandard = new InsuredStandard(itemDy.getLong("id"),
                    itemDy.getString("name"), itemDy.getLong("datatype.id"), "1");
            if (SitDataTypeEnum.AMOUNT.getId() == itemDy.getLong("datatype.id")) {
                insuredStandard.setScale(itemDy.getInt("group.currency.amtprecision"));
            } else {
                insuredStandard.setScale(itemDy.getInt("dataprecision.scale"));
            }
            result.add(insuredStandard);
        }
        return result;
    }


    /**
     * 批量查询参保项目实体
     *
     * @param insureItemIds 参保项目id
     * @return 参保项目实体
     */
    public static List<DynamicObject> getInsureItemDyObjList(List<Long> insureItemIds) {
        // Returns the queried collection itself as the list, or an empty list when the query
        // returns null.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        QFilter filter = new QFilter("id", "in", insureItemIds);
        DynamicObjectCollection insuranceItemDys = helper.queryOriginalCollection(
                "id, name, datatype.id, dataprecision.scale,dataround.id", new QFilter[]{filter});
        if (insuranceItemDys == null) {
            return new ArrayList<>(0);
        }
        return insuranceItemDys;
    }

    public static QFilter getDataRuleQFilter(String permitId) {
        // An empty permission id falls back to the fixed default used elsewhere in this class.
        if (StringUtils.isEmpty(permitId)) {
            permitId = "47150e89000000ac";
        }
        QFilter qFilter = new QFilter("1", "=", 1);
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs("31",
                "2AXKDRPJUQ77", "hcsi_calperson", permitId);
        // The org.id condition is added unless the user has permission on all orgs; a null rule
        // list adds nothing here, unlike getAuthorizedDataRuleQFilterOf, which then matches no
        // rows.
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and("org.id", "in", permOrgs.getHasPermOrgs());
        }
        List<QFilter> qFilters = SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_calperson", permitId);
        if (qFilters != null) {
            qFilters.forEach(qFilter::and);
        }
        return qFilter;
    }

    /**
     * 作用：判断二次批量删除是否完成
     *
     * @param option 删除操作选项
     * @return 是否二次批量删除
     */
    public static boolean isBatchOpCompleted(OperateOption option) {
        // Reads the literal "batchop_completed" variable with "false" as the default, so a null
        // option or a missing variable gives false.
        return (option != null) && Boolean.parseBoolean(option.getVariableValue("batchop_completed",
                String.valueOf(false)));
    }


    /**
     * 作用：移除二次批量删除的标识
     *
     * @param formOperate 容器操作参数
     * @param opKeys      当前操作唯一标识集合
     */
    public static void removeSecondDeleteBatchKey(FormOperate formOperate, Collection<String> opKeys) {
        // Acts only when the current operation key is in opKeys; opKeys must be non-null whenever
        // formOperate is.
        if ((formOperate == null) || !opKeys.contains(formOperate.getOperateKey())) {
            return;
        }
        Map<String, String> variables = formOperate.getOption().getVariables();
        if (variables != null) {
            variables.remove(IS_SECOND_DELETE_BATCH);
        }
    }


    public static List<Long> getAllChineseWelfareTypeIdList() {
        // A null id collection means no id condition, so every type passing the fixed filter is
        // returned.
        return getChineseWelfareTypeIdList(null);
    }

    public static List<Long> getChineseWelfareTypeIdList(Collection<Long> ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        // Audited, enabled welfare types of one fixed country id; an empty or null id collection
        // adds no id condition.
        QFilter filter = new QFilter("country.id", "=", 1000001L);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        if (!CollectionUtils.isEmpty(ids)) {
            filter.and(new QFilter("id", "in", ids));
        }
        DynamicObject[] welfareTypes = helper.queryOriginalArray("id", new QFilter[]{filter});
        return Arrays.stream(welfareTypes).map(welfareType -> welfareType.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 判断两个福利类型集合是否有重合
     *
     * @param welfareTypeIdSet      福利类型id集合
     * @param usedWelfareTypes      福利类型动态对象集合
     * @param messageBuilder 收集重复福利类型名称
     * @return true：有交集，false：没交集
     */
    public static boolean checkWelfareTypeOverlap(Set<Long> welfareTypeIdSet, DynamicObjectCollection usedWelfareTypes,
                                                  StringBuilder messageBuilder) {
        // E.g. set {1,2} against used types 2 "B" and 3 gives "B" and true; a builder that already
        // has text gets "、" before each new name, so names from several calls accumulate.
        boolean isOverlap = false;
        for (DynamicObject welfaretype : usedWelfareTypes) {
            if (welfareTypeIdSet.contains(welfaretype.getLong("fbasedataid.id"))) {
                // 将交集福利类型名称添加到消息构建器中，并用"、"分隔
                if (messageBuilder != null) {
                    if (messageBuilder.length() > 0) {
                        messageBuilder.append('、');
                    }
                    messageBuilder.append(welfaretype.getString("fbasedataid.name"));
                }
                isOverlap = true;
            }
        }
        return isOverlap;
    }

    public static Map<Long, Set<Long>> getInsuredItemForTsak(Set<Long> taskIdSet) {
        Map<Long, Set<Long>> insuredItemMap = new HashMap<>(taskIdSet.size());
        Set<Long> targetTaskIdSet = new HashSet<>(taskIdSet.size());
        // Item sets are cached per task under the task id string in the "insuredItemForTask"
        // region; only tasks missing from the cache are queried.
        ISITAppCache appCache = SITAppCache.get("insuredItemForTask");
        for (Long taskId : taskIdSet) {
            Set<Long> cacheInsuredItemIdSet = (Set<Long>) appCache.get(String.valueOf(taskId), Set.class);
            if (cacheInsuredItemIdSet != null) {
                // 添加项目id
                Set<Long> insuredItemIdSet = new HashSet<>(cacheInsuredItemIdSet.size());
                // Cached ids may come back as Integer or Long, so each one is converted to Long.
                for (Object itemId : cacheInsuredItemIdSet) {
                    if (itemId instanceof Integer) {
                        insuredItemIdSet.add(((Integer) itemId).longValue());
                    } else {
                        insuredItemIdSet.add((Long) itemId);
                    }
                }
                insuredItemMap.put(taskId, insuredItemIdSet);
            } else {
                targetTaskIdSet.add(taskId);
            }
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // Loads only the uncached tasks; when all were cached the query runs with an empty id set.
        DynamicObject[] insuranceTaskDys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", targetTaskIdSet)});

        if ((insuranceTaskDys == null) || (insuranceTaskDys.length == 0)) {
            return insuredItemMap;
        }

        Set<Long> welfareTypeIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> taskToWelfareTypeMap = new HashMap<>(insuranceTaskDys.length);
        for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
            /* 获取任务中福利类型的id */
            Set<Long> idSet = insuranceTaskDy.getDynamicObjectCollection("welfaretype")
                    .stream().map(welfareType -> welfareType.getLong("fbasedataid.id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(idSet)) {
                welfareTypeIdSet.addAll(idSet);
                taskToWelfareTypeMap.put(insuranceTaskDy.getLong("id"), idSet);
            } else {
                // A task without welfare types is cached as an empty set but gets no key in this
                // call's result; later calls then return it from the cache with an empty set.
                appCache.put(String.valueOf(insuranceTaskDy.getLong("id")), new HashSet<>(0));
            }
        }

        if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
            return insuredItemMap;
        }

        /* 根据福利类型过滤险种 */
        helper.setEntityName("sitbs_insuranceitem");
        // All insurance items whose group is one of the collected welfare types, read in one
        // query.
        DynamicObjectCollection items = helper.queryOriginalCollection("id,group.id",
                new QFilter[]{new QFilter("group", "in", welfareTypeIdSet)});

        /* 整理福利类型对应的险种集合 */
        Map<Long, Set<Long>> welfareTypeToItemMap = new HashMap<>(welfareTypeIdSet.size());
        for (DynamicObject item : items) {
            Long typeId = item.getLong("group.id");
            Set<Long> itemIdSet = welfareTypeToItemMap.computeIfAbsent(typeId, key -> new HashSet<>(16));
            itemIdSet.add(item.getLong("id"));
        }

        /* 合并任务中各福利类型下的险种，并写入缓存 */
        for (Map.Entry<Long, Set<Long>> taskToWelfareTypeEntry : taskToWelfareTypeMap.entrySet()) {
            Long taskId = taskToWelfareTypeEntry.getKey();
            Set<Long> welfareTypeSet = taskToWelfareTypeEntry.getValue();
            // Each task's items are the union over its welfare types, and the same set is both
            // returned and cached.
            Set<Long> itemForTaskSet = insuredItemMap.computeIfAbsent(taskId, key -> new HashSet<>());
            for (Long welfareType : welfareTypeSet) {
                Set<Long> itemIdSet = welfareTypeToItemMap.get(welfareType);
                if (CollectionUtils.isEmpty(itemIdSet)) {
                    continue;
                }
                itemForTaskSet.addAll(itemIdSet);
            }
            appCache.put(String.valueOf(taskId), itemForTaskSet);
        }
        return insuredItemMap;
    }

    /**
     * 读取薪酬参数welfarepayerdependon，值为1时返回true，调用失败时返回false
     *
     * @return 参数welfarepayerdependon是否为1
     */
    public static boolean isDependonOnTheoryPayer () {
        // Calls the remote salary-parameter service on every invocation; any failure is logged and
        // treated as false.
        boolean isDependonOnTheoryPayer = false;
        try {
            Map<String, Object> paramMap = (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsbs",
                    "IHSBSSalaryParameterService", "getSalaryParam", new Object[]{1823372353397155840L});
            if (paramMap != null) {
                isDependonOnTheoryPayer = SITStringUtils.equals("1", (String) paramMap.get("welfarepayerdependon"));
            }
        } catch (Exception e) {
            log.error("invokeBizService error cause by：{}", e.getMessage());
        }
        return isDependonOnTheoryPayer;
    }

    /**
     * 查询有效的社保期间
     *
     * @param periodIds 期间ID集合
     * @return 期间ID与期间数据集合
     */
    public static Map<Long, DynamicObject> getValidPeriodMap(Collection<Long> periodIds) {
        // Empty or null ids give an empty map; otherwise only enabled, audited periods of the
        // fixed period type are returned, keyed by id.
        if (CollectionUtils.isEmpty(periodIds)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("id", "in", periodIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("periodtype", "=", 1010L);
        DynamicObject[] periodDys = (new HRBaseServiceHelper("sitbs_sinsurperiod"))
                .loadDynamicObjectArray(filter.toArray());
        Map<Long, DynamicObject> periodIdAndInfoMap = Arrays.stream(periodDys).collect(
                Collectors.toMap(periodDy -> periodDy.getLong("id"), periodDy -> periodDy));
        return periodIdAndInfoMap;
    }

    /**
     * 查询当前档案版本
     *
     * @param periodEndDate    期间结束日
     * @param insuredCompanyIdSet 参保单位id集合
     * @param hisFileList      历史档案版本集合
     * @return 当前档案版本集合
     */
    public static DynamicObject[] getCurrentFiles(Date periodEndDate, Set<Long> insuredCompanyIdSet,
                                                  List<DynamicObject> hisFileList, String calType) {
        // The data-rule filter applies only for calc types "2" and "4"; the history versions found
        // are then split into current rows and matching history rows.
        QFilter authorizedDataRuleQFilter = getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile", calType);

        log.info("查询档案版本方法结束，时间{}，参保单位Id{}，期间结束日期:{}", new Date(), insuredCompanyIdSet, periodEndDate);
        DynamicObject[] hisFileArray = queryHisFileByOnePeriodAndOneWelfarePayer(periodEndDate, insuredCompanyIdSet, authorizedDataRuleQFilter);
        return separateSInsurFiles(hisFileArray, hisFileList);
    }

    /**
     * 查询当前档案版本
     *
     * @param sinsurFileBoIds 档案boId集合
     * @param periodEndDate    期间结束日
     * @param hisFileList      历史档案版本集合
     * @return 当前档案版本集合
     */
    public static DynamicObject[] getCurrentFilesBy(Collection<Long> sinsurFileBoIds, Date periodEndDate, List<DynamicObject> hisFileList) {
        // Same selection as queryHisFileByOnePeriodAndOneWelfarePayer, but by file boid instead of
        // payer and without a data-rule filter.
        QFilter filter  = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        filter.and("sinsurstatus", "=", "normal");
        filter.and("boid", "in", sinsurFileBoIds);
        getDateFilter(filter, periodEndDate);
        andStatusFilter(filter);
        DynamicObject[] hisFileArray = SINSUR_FILE_HELPER.query(
                "id,boid,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name",
                filter.toArray());
        return separateSInsurFiles(hisFileArray, hisFileList);
    }

    /**
     * 分离历史档案版本和当前档案版本
     *
     * @param hisFileArray  历史档案版本数组
     * @param hisFileList  历史档案版本集合
     * @return 当前档案版本数组
     */
    public static DynamicObject[] separateSInsurFiles(DynamicObject[] hisFileArray, List<DynamicObject> hisFileList) {
        // Indexes history rows by boid; if a boid appears twice the last row is kept.
        Map<Long, DynamicObject> boIdHisFileMap = new HashMap<>(hisFileArray.length);
        for (DynamicObject hisFileDy : hisFileArray) {
            boIdHisFileMap.put(hisFileDy.getLong("boid"), hisFileDy);
        }

        log.info("SocialInsuranceCalHelper.separateSInsurFiles: end time is {}.",
                new Date());

        //筛选当前版本
        DynamicObject[] currentFileArray = getCurrentFileBoIdByOneWelfarePayer(boIdHisFileMap.keySet());
        // A history row is added to the caller's list only when its current row also passes the
        // status filter, so the list and the returned array stay aligned by file.
        for (DynamicObject currentFile : currentFileArray) {
            DynamicObject hisFile = boIdHisFileMap.get(currentFile.getLong("id"));
            if (hisFile != null) {
                hisFileList.add(hisFile);
            }
        }
        return currentFileArray;
    }

    /**
     * 查找启用且已审核的参保单位
     *
     * @param welfarePayerIdSet 参保单位id集合
     * @return 参保单位集合
     */
    public static DynamicObject[] getWelfarePayers(Set<Long> welfarePayerIdSet) {
        // Enabled, audited payers among the given ids, reading id, org and name.
        QFilter filter = new QFilter("id", "in", welfarePayerIdSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject[] welfarePayers = taskHelper.queryOriginalArray(
                "id,org.id,name", filter.toArray());
        return welfarePayers;
    }
    
    /**
     * 检查并初始化社保计算任务实体
     *
     * @param welfarePayer       参保单位实体
     * @param fileCount          档案个数
     * @param sinsurPeriod       期间实体
     * @param welfareTypeIdSet   福利类型id集合
     * @param apiResult          接口出参
     * @param cacheUUID          缓存key
     * @return  社保计算任务动态对象
     */
    public static DynamicObject checkAndCreateTask(DynamicObject welfarePayer, int fileCount,
                                                   DynamicObject sinsurPeriod, Set<Long> welfareTypeIdSet,
                                                   ApiResult apiResult, String cacheUUID) {
        Long sinsurPeriodId = sinsurPeriod.getLong("id");
        Long welfarePayerId = welfarePayer.getLong("id");
        // One lock per period and payer, so two launches for the same pair cannot both pass the
        // overlap check and create tasks.
        String lockKey = MessageFormat.format(LOCK_KEY, String.valueOf(sinsurPeriodId), String.valueOf(welfarePayerId));
        DynamicObject calTaskDy = null;
        try (DLock lock = DLock.create(lockKey)) {
            // Waits up to 60000 ms; if the lock is not obtained, null is returned with no message.
            if (!lock.tryLock(60000)  ) {
                return calTaskDy;
            }
            // 判断社保计算任务同一期间同一参保单位（且任务中的福利类型之间无交集）是否已存在
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
            QFilter qFilter  = new QFilter("welfarepayer", "=", welfarePayerId);
            qFilter.and("sinsurperiod", "=", sinsurPeriodId);
            DynamicObject[] taskDys = taskHelper.query(
                    "welfarepayer,welfaretype,sinsurperiod",
                    qFilter.toArray());

            // 若存在福利类型重合的任务，则不允许重复添加
            if ((taskDys != null) && (taskDys.length > 0)) {
                boolean isOverlap = false;
                String sinsurPeriodName = sinsurPeriod.getString("name");
                String welfarePayerName = welfarePayer.getString("name");
                StringBuilder overlapTypeBuilder = new StringBuilder();
                for (DynamicObject taskDy : taskDys) {
                    DynamicObjectCollection taskWelfareTypes = taskDy.getDynamicObjectCollection("welfaretype");
                    if (SocialInsuranceCalHelper.checkWelfareTypeOverlap(welfareTypeIdSet, taskWelfareTypes, overlapTypeBuilder)) {
                        isOverlap = true;
                    }
                }
                if (isOverlap) {
                    // 同一期间、同一参保单位已存在福利类型重合的任务
                    String errorMsg = CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED
                            .getErrInfo(sinsurPeriodName, welfarePayerName, overlapTypeBuilder);
                    // Errors go to the launch message cache when a cache UUID is given, otherwise
                    // into the API result, and to neither if both are null.
                    if (cacheUUID != null) {
                        new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, errorMsg);
                    } else if (apiResult != null) {
                        SocialInsuranceCalFilterHelper.setApiResult(apiResult, errorMsg, CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED,
                                "error", sinsurPeriodId, welfarePayerId);
                    }
                    return null;
                }
            }

            // 生成任务单号
            calTaskDy = generateCalTaskDy(fileCount, sinsurPeriod, apiResult, cacheUUID, welfarePayer);
            if (calTaskDy == null) {
                return null;
            }

            // 社保实际收付/归属单位
            DynamicObjectCollection welfarePayers;
            // Parameter on puts the payer into the theory collection, off into the actual
            // collection.
            if (SocialInsuranceCalHelper.isDependonOnTheoryPayer()) {
                welfarePayers = calTaskDy.getDynamicObjectCollection("theorywelfarepayer");
            } else {
                welfarePayers = calTaskDy.getDynamicObjectCollection("actualwelfarepayer");
            }
            welfarePayers.addNew().set("fbasedataid_id", welfarePayerId);
            calTaskDy.set("org", welfarePayer.getLong("org.id"));
            // 福利类型
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(welfareTypeIdSet)) {
                DynamicObjectCollection welfareType = calTaskDy.getDynamicObjectCollection("welfaretype");
                // Ids may arrive as Integer or Long, so Integer values are widened before they are
                // stored.
                for (Object welfareTypeId : welfareTypeIdSet) {
                    if (welfareTypeId instanceof Integer) {
                        welfareType.addNew().set("fbasedataid_id", ((Integer) welfareTypeId).longValue());
                    } else {
                        welfareType.addNew().set("fbasedataid_id", welfareTypeId);
                    }
                }
            }
            //保存社保计算任务
            new HRBaseServiceHelper("hcsi_sinsurtask").saveOne(calTaskDy);
        } catch (Exception exception) {
            // Any exception, including a lock failure, is logged and reported as a common system
            // error through the cache or the API result.
            log.error("SocialInsuranceCalHelper.checkAndCreateTask create dlock error", exception);
            if (cacheUUID != null) {
                new SinSurCalLaunchMsgHelper().addMessage(cacheUUID,  HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo());
            } else if (apiResult != null) {
                SocialInsuranceCalFilterHelper.setApiResult(apiResult,  HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo(),
                        CalApiResultErrInfoEnum.SYSTEM_ERROR, "error", sinsurPeriodId, welfarePayerId);
            }
        }
        return calTaskDy;
    }

    /**
     * 生成计算任务单号
     *
     * @param fileCount  档案个数
     * @param sinsurPeriod  期间实体
     * @param apiResult  接口出参
     * @param cacheUUID  缓存key
     * @param welfarePayer  参保单位实体
     * @return 社保计算任务
     */
    private static DynamicObject generateCalTaskDy(int fileCount, DynamicObject sinsurPeriod,
                                                   ApiResult apiResult, String cacheUUID,
                                                   DynamicObject welfarePayer) {
        Long welfarePayerId = welfarePayer.getLong("id");
        String welfarePayerName = welfarePayer.getString("name");
        Long sinsurPeriodId = sinsurPeriod.getLong("id");
        DynamicObjectType calTaskType = EntityMetadataCache.getDataEntityType("hcsi_sinsurtask");
        DynamicObject calTaskDy = (DynamicObject) calTaskType.createInstance();
        // New unsaved task with status "0", push status "0", push count 0, the given file count
        // and a fresh id from DB.genLongId.
        calTaskDy.set("taskstatus", "0");
        calTaskDy.set("creator", RequestContext.get().getCurrUserId());
        calTaskDy.set("createtime", new Date());
        calTaskDy.set("personcount", fileCount);
        calTaskDy.set("id", DB.genLongId("t_hcsi_sinsurtask"));//底层id
        calTaskDy.set("sinsurperiod", sinsurPeriod);
        calTaskDy.set("welfarepayer", welfarePayerId);//参保单位
        calTaskDy.set("pushstatus", "0");
        calTaskDy.set("pushcount", 0);

        try {
            // The number comes from the code rule for this object; on failure the rule's message,
            // or a generic one, is prefixed with the payer name and reported, and null is
            // returned.
            String number = CodeRuleHelper.getNumber(calTaskDy, null);
            calTaskDy.set("number", number);
        } catch (Exception exception) {
            log.error("SocialInsuranceCalHelper.checkAndCreateTask: ", exception);
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo == null) {
                // 生成单号异常！
                codeRuleInfo =  HCSIErrInfoEnum.COMMON_CODE_RULE_ERROR.getErrInfo();
            }
            codeRuleInfo = welfarePayerName + "：" + codeRuleInfo;
            if (cacheUUID != null) {
                new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, codeRuleInfo);
            } else if (apiResult != null) {
                SocialInsuranceCalFilterHelper.setApiResult(apiResult, codeRuleInfo,
                        CalApiResultErrInfoEnum.CODE_RULE_GEN_ERROR, "error", sinsurPeriodId, welfarePayerId);
            }
            return null;
        }
        return calTaskDy;
    }


    public static boolean checkCertInvalidForView(DynamicObject[] currentFileArray, Map<String, Object> resultMap) {
        // No files means there is nothing to check, so it reports the certificates as valid
        // (false).
        if (currentFileArray.length == 0) {
            return false;
        }
        long beginTime = System.currentTimeMillis();
        log.info("SocialInsuranceCalHelper.checkCertInvalidForView: begin to check cert, current time is {}",
                System.currentTimeMillis());
        SocialCalCertService certService = new SocialCalCertService();
        // checkCert returns true when the certificates are valid, so the result is inverted; any
        // result messages are copied into the caller's map.
        boolean isCertInvalid = !certService.checkCert(currentFileArray, "hcsi_sinsurtask");
        Map<String, Object> result = certService.getResultMsg();
        if ((result != null) && (result.size() > 0)) {
            resultMap.putAll(certService.getResultMsg());
        }
        long cost = System.currentTimeMillis() - beginTime;
        log.info("SocialInsuranceCalHelper.checkCertInvalidForView: end to check cert, cost time is {}",
                cost);
        return isCertInvalid;
    }


    /**
     * 刷新社保任务计算状态
     *
     * @param taskIds 社保任务id集合
     */
    public static void updateSinsurTaskCalStatus(Collection<Long> taskIds) {
        // Empty input, or no calc-person rows for the tasks, returns without saving anything.
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");

        DynamicObjectCollection calPersons = helper.queryOriginalCollection(
                "sinsurtask.id,calstatus",
                new QFilter[] {new QFilter("sinsurtask", "in", taskIds)});
        if (CollectionUtils.isEmpty(calPersons)) {
            return;
        }

        // Collects the distinct calc statuses per task; tasks without any rows get no entry and so
        // are not queried or changed.
        Map<Long, Set<String>> map = new HashedMap(taskIds.size());
        for (DynamicObject calPerson : calPersons) {
            Set<String> statusSet = map.computeIfAbsent(calPerson.getLong("sinsurtask.id"),
                    key -> new HashSet<>(3));
            statusSet.add(calPerson.getString("calstatus"));
        }
        helper.setEntityName("hcsi_sinsurtask");
        DynamicObject[] sinsurTasks = helper.query("id,taskstatus",
                new QFilter[] {new QFilter("id", "in", map.keySet())});

        for (DynamicObject sinsurTask : sinsurTasks) {
            Set<String> statusSet = map.get(sinsurTask.getLong("id"));
            // A task becomes "2" only when all its rows are "2"; any other mix, e.g. {"1","2"},
            // sets it back to "0".
            if ((statusSet.size() == 1) && statusSet.contains("2")) {
                sinsurTask.set("taskstatus", "2");
            } else {
                sinsurTask.set("taskstatus", "0");
            }
        }
        helper.save(sinsurTasks);
    }

    /**
     * 按参保单位对档案集合进行分组，并查询计算配置信息
     *
     * @param hisFileList  当前期间查询出的档案集合
     * @param endDate      期间结束日期
     * @param errorNameSet 摘要信息
     * @return 按参保单位对档案的分组信息
     */
    public static Map<Long, PreCalCfgDTO> getPreCalCfgDTOMap(List<DynamicObject> hisFileList, Date endDate,
                                                             Set<String> errorNameSet) {
        // A null list returns an empty map; configs are built once per distinct actual payer of
        // the files.
        if (hisFileList == null) {
            return new HashMap<>(0);
        }
        Map<Long, PreCalCfgDTO> preCalCfgDTOMap = new HashMap<>(16);
        Map<Long, String> welfarePayerNameMap = new HashMap<>(16);
        // A payer that appears in several files keeps the name of the last one.
        for (DynamicObject file : hisFileList) {
            welfarePayerNameMap.put(file.getLong("welfarepayer.id"),
                    file.getString("welfarepayer.name"));
        }

        for (Map.Entry<Long, String> entry : welfarePayerNameMap.entrySet()) {
            Long companyId = entry.getKey();
            PreCalCfgDTO preCalCfgDTO = SocialInsuranceCalHelper
                    .getStandardDTOByOnePeriodAndOneWelfarePayer(endDate, companyId);
            // Payers without any applicable standard are reported by name in errorNameSet and left
            // out of the result map.
            if (preCalCfgDTO.getInsuredStandardMap() == null || preCalCfgDTO.getInsuredStandardMap().isEmpty()) {
                errorNameSet.add(entry.getValue());
            } else {
                preCalCfgDTOMap.put(companyId, preCalCfgDTO);
            }
        }
        return preCalCfgDTOMap;
    }

}
