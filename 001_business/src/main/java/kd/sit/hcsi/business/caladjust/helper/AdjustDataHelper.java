/*
 * Builds QFilter conditions and runs queries over calculation persons (hcsi_calperson), adjustment
 * data (hcsi_sinsuradjdata), adjustment records (hcsi_sinsuradjrec), and insurance standards,
 * configs and items. It also fills a paged grid of adjusted values. Paging runs from loadGridData
 * to getPageData to assemblePersonAdjustDataMap: that step counts the permitted persons, loads one
 * page, and builds per-person display maps plus a per-file item value map. addAdjustEntryData then
 * writes the grid rows. Shared state lives in an app cache region per task, holding the item map,
 * the search text and the total count, keyed by task and page id. assembleAndCacheItemMap has to
 * run before paging, or no rows get added. deleteAdjustData removes adjustment rows, clears the
 * matching result entries and appends history lines.
 */
package kd.sit.hcsi.business.caladjust.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.common.enums.CalPersonStatusEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Stateless static helper. Each method creates its own HRBaseServiceHelper for the entity it
 * touches, so calls share nothing except the logger and the per-task app cache.
 */
public class AdjustDataHelper {
    private static final Log logger = LogFactory.getLog(AdjustDataHelper.class);

    /**
     * Queries only the selected fields, ordered by file number ascending. Returns a mutable list,
     * which is empty when the service returns null.
     */
    public static List<DynamicObject> queryCalPersonInfo(String selectInfo, QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObject[] calPersonDys = helper.query(selectInfo, filter.toArray(),"filenumberdb asc");
        if (calPersonDys == null) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(calPersonDys));
    }

    /**
     * Loads complete person objects, entries included, instead of selected columns. The result is
     * a fixed-size list view over the returned array.
     */
    public static List<DynamicObject> loadCalPersonInfo(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        return Arrays.asList(helper.loadDynamicObjectArray(filter.toArray()));
    }

    /**
     * Each id is converted through its string form, so Long, Integer and numeric-string ids all
     * work. A non-numeric value throws NumberFormatException.
     */
    public static QFilter getCalPersonFilter(List<Object> calPersons, Long taskId, boolean isView) {
        List<Long> personIdList = calPersons.stream().map(single ->
                Long.parseLong(single + "")).collect(Collectors.toList());
        return getValidCalPersonFilter(personIdList, taskId, isView);
    }

    /**
     * The filter always restricts to the task, and outside view mode also to calstatus "0". When
     * ids are given, the id condition becomes the root filter and the task/status filter is ANDed
     * onto it. A null or empty id list leaves only the task filter, which matches every person of
     * the task.
     */
    public static QFilter getValidCalPersonFilter(List<Long> personIdList, Long taskId, boolean isView) {
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        if(!isView){
            // 查看调整明细的情况下，不需要添加人员的状态过滤
            filter.and("calstatus", "=", "0");
        }
        if (!CollectionUtils.isEmpty(personIdList)) {
            QFilter calPersonFilter = new QFilter("id", "in", personIdList);
            calPersonFilter.and(filter);
            filter = calPersonFilter;
        }
        return filter;
    }

    /**
     * Matches persons of one task by file number, limited to calstatus "0".
     */
    public static QFilter getCalPersonFilterByFileNumberAndTaskId(Collection<String> sInsurFileNumbers, Long taskId) {
        return new QFilter("sinsurtask.id", "=", taskId)
                .and("filenumberdb", "in", sInsurFileNumbers)
                .and("calstatus", "=", "0");
    }

    /**
     * Same as the file-number variant, but matches on the file business id (sinsurfilev.boid).
     */
    public static QFilter getCalPersonFilterByFileBoIdAndTaskId(Collection<Long> sInsurFileBoIds, Long taskId) {
        return new QFilter("sinsurtask.id", "=", taskId)
                .and("sinsurfilev.boid", "in", sInsurFileBoIds)
                .and("calstatus", "=", "0");
    }

    public static QFilter getCalPersonFilterForAdjust(Collection<Object> calPersons) {
        return new QFilter("id", "in", calPersons);
    }

    /**
     * Uses "=" for exactly one task id and "in" otherwise. An empty collection takes the "in"
     * branch.
     */
    public static QFilter getCalPersonFilterByTaskId(Collection<Long> calTaskIds) {
        return calTaskIds.size() == 1 ? new QFilter("sinsurtask.id", "=", calTaskIds.iterator().next()) : new QFilter("sinsurtask.id", "in", calTaskIds);
    }

    /**
     * Returns the raw array from the service, with no null handling.
     */
    public static DynamicObject[] queryInsuranceStandardInfo(String selectInsuranceStandardInfo, QFilter insuranceStandardFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        return helper.query(selectInsuranceStandardInfo, insuranceStandardFilter.toArray());
    }

    public static QFilter getInsuranceStandardFilter(Collection<Long> insurStdIds) {
        return new QFilter("id", "in", insurStdIds);
    }

    /**
     * Returns a fixed-size list view over the query result array.
     */
    public static List<DynamicObject> queryInsuranceStandardCfgInfo(String selectInsuranceStandardCfgInfo, QFilter insuranceStandardCfgInfoFilter) {
        HRBaseServiceHelper helper =  new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        DynamicObject[] insuranceStandardCfgInfo = helper.query(selectInsuranceStandardCfgInfo, insuranceStandardCfgInfoFilter.toArray());
        return Arrays.asList(insuranceStandardCfgInfo);
    }

    /**
     * Detail lines come back newest operation first, then by item id descending.
     */
    public static List<DynamicObject> queryAdjustDataDetailRecord(String selectInfo ,QFilter adjustDataDetailRecordQFilter){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        return helper.queryOriginalCollection(selectInfo,adjustDataDetailRecordQFilter.toArray(),"entryentity.operatetime desc, entryentity.insuranceitem.id desc");
    }

    /**
     * Keeps only enabled configs whose rentryentity lines have data source "C".
     */
    public static QFilter getInsuranceStandardCfgInfoFilter(Collection<Long> insurTypeIdLinedSet) {
        return new QFilter("insurtype.id", "in", insurTypeIdLinedSet)
                .and("enable", "=", "1")
                .and("rentryentity.datasrc", "=", "C");
    }

    public static QFilter getAdjustDataDetailRecordQFilter(Long adjustDataId) {
        return new QFilter("id", "=", adjustDataId);
    }

    public static List<DynamicObject> querySocInsuranceAdjustDataRecordInfo(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        return Arrays.asList(helper.loadDynamicObjectArray(filter.toArray()));
    }

    /**
     * Matches adjustment records of one task whose file id is in the given collection.
     */
    public static QFilter sInsureAdjustDataRecordQFilter(Collection<Object> socInsuranceFileIdColl, Long calTaskId){
        return new QFilter("sinsurfile.id", "in", socInsuranceFileIdColl).and("sinsurtask.id", "=", calTaskId);
    }

    /**
     * All three conditions are ANDed. An item matches only if its id, its type attribute and its
     * group are each in the given sets.
     */
    public static QFilter getInsuranceItemQFilter(Collection<Long> insurItemIds, Collection<Long> insurTypeIds, Collection<Long> insurTypeAttrIds) {
        return new QFilter("id", "in", insurItemIds).and("insurancetypeattr.id", "in", insurTypeAttrIds)
                .and("group.id","in", insurTypeIds );
    }

    /**
     * Returns the distinct item ids that have adjustment data in the task. Because of the HashSet,
     * the list order does not follow the query order.
     */
    public static List<Long> getAdjustItemIdByTask(Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("insuranceitem.id", new QFilter[]{filter});
        if (SITListUtil.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        Set<Long> itemIdSet = dynamicObjects.stream().map(obj -> obj.getLong("insuranceitem.id")).collect(Collectors.toSet());
        return new ArrayList<>(itemIdSet);
    }

    public static List<DynamicObject> queryInsuranceItemInfo(String selectInfo, QFilter insuranceItemQFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        return helper.queryOriginalCollection(selectInfo, insuranceItemQFilter.toArray());
    }

    /**
     * A null or empty id collection returns an empty list without querying.
     */
    public static List<DynamicObject> queryInsurPropBy(Collection<Long> pkIds) {
        if(CollectionUtils.isEmpty(pkIds)){
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceprop");
        DynamicObject[] insurancePropDys = helper.loadDynamicObjectArray(new QFilter("id", "in", pkIds).toArray());
        return Arrays.asList(insurancePropDys);
    }

    /**
     * Returns the page index actually shown, which can differ from the requested one. It is set to
     * 1 when the total is under one page or nothing matched, and stepped back when the requested
     * page is empty.
     */
    public static int getPageData(String searchText, int pageRows,
                                  DynamicObjectCollection entryEntities,
                                  Integer pageIndex, Long taskId,
                                  String personPageId) {
        Map<String, String> rowsIdMap = new HashMap<>(16);
        long start = System.currentTimeMillis();
        // The cached item map is read once here. Its key set decides which key_<itemId> fields are
        // filled on each row.
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        Map<String, Map<String, String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(pageRows);
        Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
        // An empty file list means every adjusted file of the task is considered. itemDataMap and
        // matchPersonDataMap are out-parameters filled in place.
        pageIndex = assemblePersonAdjustDataMap(new ArrayList<>(0),itemDataMap,matchPersonDataMap,
                taskId, personPageId, pageRows, pageIndex, searchText);
        logger.info("assemblePersonAdjustDataMap end cost:{} ms", System.currentTimeMillis() - start);
        // No persons on the page, so the entry collection is left untouched.
        if(matchPersonDataMap.size() == 0){
            return 1;
        }
        // Keys are person ids as strings, in the LinkedHashMap insertion order, which follows the
        // file-number order of the page query.
        List<Long> personIdList = matchPersonDataMap.keySet().stream().map(single ->
                Long.parseLong(single)).collect(Collectors.toList());
        addAdjustEntryData(rowsIdMap, pageRows, entryEntities,
                pageIndex, itemMap.keySet(), matchPersonDataMap, personIdList, itemDataMap);
        return pageIndex;
    }

    /**
     * Clears the grid and refills one page. It then tells the entry state the total row count,
     * start index and page size so the paging control matches the data.
     */
    public static void loadGridData(Long taskId, String personPageId, IDataModel model,
                                    int pageIndex, int pageRows, IPageCache pageCache) {
        // 重新设置临时变量
        model.deleteEntryData("entryentity");
        DynamicObject dataEntity = model.getDataEntity(true);

        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        //获取搜索信息
        String searchText = getCacheSearchText(taskId, personPageId);
        int newPageIndex = getPageData(searchText, pageRows, entryEntities,
                pageIndex, taskId, personPageId);
        // 获取总计数
        int rowCount = getCacheAdjustDataCount(taskId, personPageId);
        logger.info("rowCount:{},entryEntities.size:{}",rowCount,entryEntities.size());
        // Uses the corrected page index. Example: page 3 with 20 rows per page gives start index
        // 40.
        int startRowIndex = (newPageIndex - 1) * pageRows;
        // Stores the corrected index so later paging actions start from the page really shown.
        pageCache.put("currentPageIndex", newPageIndex + "");
        dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
    }

    /**
     * 获得缓存的调整数据总数
     * @param taskId  任务主键
     * @param personPageId 调整页面缓存主键
     * @return 个数
     */
    public static int getCacheAdjustDataCount(Long taskId, String personPageId) {
        // The cache region is per task. The key adds the page id, so several open pages of the
        // same task keep separate counts.
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, personPageId);
        if (appCache == null) {
            return 0;
        }else {
            Integer count = appCache.get(cacheKey, Integer.class);
            return count == null ? 0 : count;
        }
    }

    /**
     * Returns "" instead of null when there is no cache region or no stored text.
     * getCalPersonFilters then treats it as no search.
     */
    public static String getCacheSearchText(Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return "";
        }else{
            String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
            String searchText = appCache.get(cacheKey, String.class);
            if(SITStringUtils.isEmpty(searchText)){
                searchText = "";
            }
            return searchText;
        }
    }

    /**
     * Does nothing when the task's cache region is unavailable.
     */
    public static void cacheSearchText(String searchText, Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return;
        }else{
            String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
            appCache.put(cacheKey, searchText);
        }
    }

    /**
     * Removes the search text and count for one page. The item map stored under the
     * adjustdataitem_ key stays cached.
     */
    public static void clearCache(Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return;
        }else{
            String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
            String cacheKey1 = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, pageId);
            appCache.remove(cacheKey);
            appCache.remove(cacheKey1);
        }
    }


    /**
     * Finds the files with adjustment data, counts the permitted persons among them, and caches
     * that count. It then loads the requested page, stepping back while pages are empty, and
     * builds the display and item maps. Example: if pages 5 and 4 come back empty and page 3 has
     * rows, 3 is returned.
     */
    public static int assemblePersonAdjustDataMap(List<Long> fileIdList,
                                                  Map<Long, Map<Long, Object>> itemDataMap,
                                                  Map<String, Map<String, String>> matchPersonDataMap,
                                                  Long taskId, String personPageId,
                                                  int pageSize, int pageIndex, String searchText) {
        // An empty fileIdList here means all files of the task.
        List<Long> adjustDataFileIdList = getAdjustDataFileIdList(taskId, fileIdList);
        if(SITListUtil.isEmpty(adjustDataFileIdList)){
            // 缓存总数置为0
            cacheAdjustDataCount(taskId, personPageId, 0);
            return 1;
        }
        List<DynamicObject> calPersonDyObjList;
        long start = System.currentTimeMillis();
        //计算总条数
        int count = getCalPersonDyObjCount(adjustDataFileIdList, searchText, taskId);
        logger.info("getCalPersonDyObjCount cost:{} ms", System.currentTimeMillis() - start);
        // 写入总条数，不足一页时直接取第一页
        cacheAdjustDataCount(taskId, personPageId, count);
        // When count is below pageSize, every row fits on page 1. When count equals pageSize, the
        // requested page is kept and the loop below handles an empty result.
        if(count < pageSize){
            pageIndex = 1;
        }
        start = System.currentTimeMillis();
        calPersonDyObjList = getCalPersonDyObjListByPageSize(adjustDataFileIdList, taskId,
                searchText, pageSize, pageIndex);
        logger.info("getCalPersonDyObjListByPageSize cost:{} ms", System.currentTimeMillis() - start);
        // Walks back one page at a time. Once pageIndex reaches 0 it stops and returns 1, with the
        // list possibly still empty.
        while (SITListUtil.isEmpty(calPersonDyObjList)){
            if(pageIndex <= 0){
                pageIndex = 1;
                break;
            }
            pageIndex = pageIndex - 1;
            calPersonDyObjList = getCalPersonDyObjListByPageSize(adjustDataFileIdList,
                    taskId, searchText, pageSize, pageIndex);
        }
        logger.info("calPersonDyObjList.size:{}", calPersonDyObjList.size());
        start = System.currentTimeMillis();
        // Also fills itemDataMap as a side effect.
        Map<String, Map<String, String>> personDataMap = assemblePersonDataMap(itemDataMap,
                calPersonDyObjList, taskId, personPageId);
        logger.info("assemblePersonDataMap cost:{} ms", System.currentTimeMillis() - start);
        matchPersonDataMap.putAll(personDataMap);
        return pageIndex;
    }

    /**
     * Maps each person id string to its display fields, keeping query order. Only when items are
     * cached does it also load the per-file item values into itemDataMap.
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                                          List<DynamicObject> calPersonDyObjList, Long taskId, String personPageId) {
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        if(SITListUtil.isEmpty(calPersonDyObjList)){
            return calPersonSimpleDataMap;
        }
        List<Long> fileIdList = calPersonDyObjList.stream().map(single ->
                single.getLong("sinsurfilev.boid")).collect(Collectors.toList());
        // Memo per file id. A file without an adjustment record gets a null memo.
        Map<Long, String> memoMap = assembleAdjustMemoMap(fileIdList, taskId);
        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String fileId = obj.getString("sinsurfilev.boid");
            // A repeated person id reuses its existing map and overwrites the fields.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("namedb"));
            dataMap.put("filenumber", obj.getString("filenumberdb"));
            dataMap.put("empnumber", obj.getString("empnumberdb"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            // Status code is turned into its display text through CalPersonStatusEnum.
            dataMap.put("calstatusname", CalPersonStatusEnum.getDescByCode(obj.getString("calstatus")));
            dataMap.put("sinsurfile", fileId);
            dataMap.put("sinsurstd", obj.getString("sinsurstdv.name"));
            dataMap.put("memo", memoMap.get(Long.parseLong(fileId)));
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        if (itemMap == null || itemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }
        // The cached item ids limit which adjustment values are loaded.
        List<Long> itemIds = itemMap.keySet().stream().collect(Collectors.toList());
        // Keyed by file business id, matching the "sinsurfile" value stored in each person map.
        Map<Long, Map<Long, Object>> itemDataMapTemp = assembleAdjustDataMap(taskId, fileIdList, itemIds);
        itemDataMap.putAll(itemDataMapTemp);
        return calPersonSimpleDataMap;
    }

    /**
     * 组装调整信息映射 <文件主键,备注>
     *
     * @param fileIdList  文件主键
     * @param taskId      任务主键
     * @return 调整字典
     */
    private static Map<Long, String> assembleAdjustMemoMap(List<Long> fileIdList, Long taskId) {
        // Reads one memo per file for the task. Collectors.toMap throws IllegalStateException if
        // two records share a file id, and NullPointerException for a null memo.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", fileIdList);
        DynamicObjectCollection adjustRecordObjs = helper.queryOriginalCollection("sinsurfile.id,memo", new QFilter[]{filter});
        if (SITListUtil.isEmpty(adjustRecordObjs)) {
            return new HashMap<>(0);
        }
        return adjustRecordObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("sinsurfile.id"), v2 -> v2.getString("memo")));
    }


    /**
     * Filters the person map down to persons whose file has at least one non-empty item value,
     * keeping insertion order.
     */
    private static Map<String, Map<String, String>> assembleItemDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                                        Map<String, Map<String, String>> calPersonSimpleDataMap) {
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            String fileId = entry.getValue().get("sinsurfile");
            Map<Long, Object> dataMap = itemDataMap.get(Long.parseLong(fileId));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            // 判断是否整行为空值，整行都是空值不展示
            boolean isEmpty = checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }
        return resultDataMap;
    }

    /**
     * 组装调整数据映射 <文件主键, <项目主键, 调整值>>
     *
     * @param taskId    任务主键
     * @param fileBoIds 文件主键列表
     * @param itemIds   项目主键列表
     * @return 调整字典
     */
    public static Map<Long, Map<Long, Object>> assembleAdjustDataMap(Long taskId, Collection<Long> fileBoIds, Collection<Long> itemIds) {
        // The result has one entry per requested file, each with one key per requested item. The
        // value is null where no adjustment exists and the adjvalue BigDecimal otherwise. A null
        // argument gives an empty map. Example: files {A,B}, items {1,2}, one row (A,1,5.00) gives
        // A={1:5.00, 2:null}, B={1:null, 2:null}.
        long st = System.currentTimeMillis();
        if (taskId == null || fileBoIds == null || itemIds == null) {
            return new HashMap<>(0);
        }
        // 先把所有数据都写为空的值
        Map<Long, Map<Long, Object>> coverResultMap = new LinkedHashMap<>(16);
        for (Long fileId : fileBoIds) {
            coverResultMap.put(fileId, new HashMap<>(16));
        }
        // 初始化项目集合相应的字典
        initEmptyItemValue(coverResultMap, itemIds);

        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", fileBoIds);
        filter.and("insuranceitem.id", "in", itemIds);
        String fields = "sinsurfile.id,insuranceitem.id,adjvalue,sinsurtask.id";
        // Loads only the listed fields of adjustment rows matching task, file and item.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hcsi_sinsuradjdata", fields, new QFilter[]{filter});
        logger.info("querycalresultcoverdata_finish,cost:{} ms", System.currentTimeMillis() - st);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return coverResultMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            // The filter limits rows to requested files, so each row finds its pre-created inner
            // map.
            Map<Long, Object> itemMap = coverResultMap.get(obj.getLong("sinsurfile.id"));
            BigDecimal value = obj.getBigDecimal("adjvalue");
            itemMap.put(obj.getLong("insuranceitem.id"), value);
        }
        return coverResultMap;
    }

    /**
     * Puts null for each given item in every inner map, overwriting existing values. With no
     * items, the maps are left unchanged.
     */
    public static void initEmptyItemValue(Map<Long, Map<Long, Object>> itemResultMap, Collection<Long> itemIds) {
        for (Map.Entry<Long, Map<Long, Object>> entry : itemResultMap.entrySet()) {
            Map<Long, Object> itemMap = entry.getValue();
            for (Long itemId : itemIds) {
                itemMap.put(itemId, null);
            }
        }
    }
    
    /**
     * pageIndex is 1-based here and is passed to the service minus one. Ordering by file number
     * keeps page contents stable between calls.
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> fileIdList,
                                                                       Long taskId,
                                                                       String searchText,
                                                                       int pageSize, int pageIndex){
        List<QFilter> calPersonFilters = getCalPersonFilters(fileIdList, searchText, taskId);
        //组装查询字段
        StringBuilder fields = new StringBuilder("id,filenumberdb,namedb,empnumberdb,calstatus,sinsurfilev.boid,sinsurstdv.name");
        String orderByStr = "filenumberdb asc";
        QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hcsi_calperson", fields.toString(), filters, orderByStr, pageIndex - 1, pageSize);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * 获得核算人员数据总数
     * @param fileIdList  文件ID列表
     * @param searchText  搜索文字
     * @param taskId  任务主键
     * @return 个数
     */
    public static int getCalPersonDyObjCount(List<Long> fileIdList, String searchText, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(fileIdList, searchText, taskId);
        return helper.count("hcsi_calperson", calPersonFilters.toArray(new QFilter[calPersonFilters.size()]));
    }

    /**
     * Returns the permission filters, an optional search filter and the task/file filter as
     * separate entries. Callers pass them together as one array.
     */
    public static List<QFilter> getCalPersonFilters(List<Long> fileIdList, String searchText, Long taskId){
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter personFilter = new QFilter("sinsurtask.id", "=", taskId);
        // An empty file list leaves the filter at task level only.
        if(!SITListUtil.isEmpty(fileIdList)){
            personFilter.and("sinsurfilev.boid", "in", fileIdList);

        }
        // Data-rule filters for hcsi_calperson from the permission service. A null result is
        // treated as no permission.
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77","hcsi_calperson","47150e89000000ac");
        if(authorizedDataRuleQFilter != null){
            filterList.addAll(authorizedDataRuleQFilter);
        }else{
            // 没有数据权限，查不到任何数据
            filterList.add(new QFilter("1", "!=", 1));
        }
        // 搜索条件
        if(SITStringUtils.isNotEmpty(searchText)) {
            // The search text is matched as a substring of file number, name or employee number.
            // The three conditions are ORed into one filter, so any field can match. A % or _ in
            // the text acts as a LIKE wildcard.
            QFilter filterLike = new QFilter("filenumberdb", "like", "%" + searchText + "%");
            filterLike.or("namedb", "like", "%" + searchText + "%");
            filterLike.or("empnumberdb", "like", "%" + searchText + "%");
            filterList.add(filterLike);
        }
        filterList.add(personFilter);
        return filterList;
    }

    /**
     * Returns the distinct file ids with adjustment rows in the task, limited to the given ids
     * when the list is non-empty. Order is not preserved.
     */
    public static List<Long> getAdjustDataFileIdList(Long taskId, List<Long> fileIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        if(!SITListUtil.isEmpty(fileIdList)){
            filter.and("sinsurfile.id", "in", fileIdList);
        }
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("sinsurfile.id", new QFilter[]{filter});
        if (SITListUtil.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        Set<Long> fileIdSet = dynamicObjects.stream().map(obj -> obj.getLong("sinsurfile.id")).collect(Collectors.toSet());
        return new ArrayList<>(fileIdSet);
    }

    /**
     * Returns one file id per matching person, so repeats stay if several persons share a file.
     */
    public static List<Long> getCalPersonFileIdList(List<Long> personIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("sinsurfilev.boid", new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(obj -> obj.getLong("sinsurfilev.boid")).collect(Collectors.toList());
    }

    /**
     * Appends one grid row per person whose file has at least one non-null item value. Persons
     * without item data are skipped, so a page can show fewer rows than pageRows. rowsIdMap
     * records the absolute row index of each added person.
     */
    private static void addAdjustEntryData(Map<String, String> rowsIdMap, int pageRows,
                                           DynamicObjectCollection entryEntities,
                                           int pageIndex, Set<Long> itemIdSet,
                                           Map<String, Map<String, String>> matchPersonDataMap,
                                           List<Long> personIdList,
                                           Map<Long, Map<Long, Object>> itemDataMap) {
        // 获取当前页第一条数据行
        int rowIndex = pageRows * (pageIndex - 1) -1;
        for (Long personId : personIdList) {
            Map<String, String> personMap = matchPersonDataMap.get(personId + "");
            // personMap is present because personIdList was built from this map's keys.
            String fileId = personMap.get("sinsurfile");
            Map<Long, Object> itemMap = itemDataMap.get(Long.parseLong(fileId));
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(itemMap);
            if(isEmpty){
                continue;
            }
            rowIndex++;
            DynamicObject singleEntry = entryEntities.addNew();
            // 获取除了项目数据的其余字段
            String fielNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            String sinsurstd = personMap.get("sinsurstd");
            String memo = personMap.get("memo");
            String status = personMap.get("calstatusname");
            // 填充数据
            singleEntry.set("idstr", fileId);
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", fielNumber);
            singleEntry.set("name", name);
            singleEntry.set("empnumber", empNumber);
            singleEntry.set("sinsurstd", sinsurstd);
            singleEntry.set("memo", memo);
            singleEntry.set("status", status);
            // Adds the item values after the fixed columns, using the item ids from the cached
            // map.
            addItemFieldData(singleEntry, itemIdSet, itemMap);
            rowsIdMap.put(rowIndex + "", personId + "");
        }
    }

    /**
     * Writes each item value as a plain decimal string into its key_<itemId> field, leaving the
     * field unset for null values. Any exception stops the remaining items of this row and is only
     * logged.
     */
    private static void addItemFieldData(DynamicObject singleEntry, Set<Long> itemIdSet, Map<Long, Object> itemDataMap) {
        try {
            for (Long itemId : itemIdSet) {
                String key = "key_" + itemId;
                Object value = itemDataMap.get(itemId);
                if (value != null) {
                    // toPlainString avoids scientific notation, so a value of 1E+3 is shown as
                    // 1000.
                    singleEntry.set(key, new BigDecimal(value.toString()).toPlainString());
                }
            }
        }catch (Exception exception){
            logger.error("date parse error", exception);
        }
    }

    /**
     * ObjectUtils.isEmpty treats null, empty strings and empty collections or arrays as empty. A
     * BigDecimal zero counts as non-empty, so a 0 adjustment still shows its row.
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!ObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    // 获得缓存项
    public static Map<Long, Map<String, Object>> getCacheItemMap(Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdataitem_%d_%s", taskId, personPageId);
        String itemMapStr = appCache.get(cacheKey, String.class);
        if (SITStringUtils.isEmpty(itemMapStr)) {
            return new HashMap<>(0);
        }
        // Unchecked cast. It relies on cacheItemMap being the only writer of this key.
        return (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(itemMapStr);
    }

    /**
     * Keeps only items whose data source is in ADJUST_DATA_SRC. Several standards with the same
     * item id collapse into one entry, and the last one's attributes win. LinkedHashMap keeps the
     * order returned for the task.
     */
    public static void assembleAndCacheItemMap(Long taskId, String pageId){
        Map<Long, Map<String, Object>> itemMap = new LinkedHashMap<>(16);

        List<InsuredStandard> insuredStandards = SocialInsuranceCalHelper.getInsuranceItemInfoGroupByTask(taskId);
        for (InsuredStandard insuredStandard : insuredStandards) {
            if(AdjustDataConstants.ADJUST_DATA_SRC.contains(insuredStandard.getDataSrc())){
                Map<String, Object> dataMap = itemMap.computeIfAbsent(insuredStandard.getInsuredItemId(), map -> new HashMap<>(16));
                dataMap.put("itemId", insuredStandard.getInsuredItemId());
                dataMap.put("itemName", insuredStandard.getInsuredItemName());
                dataMap.put("dataType", insuredStandard.getDataTypeId());
                dataMap.put("scale", insuredStandard.getScale());
                dataMap.put("roundType", insuredStandard.getDataRound());
            }
        }
        cacheItemMap(itemMap, taskId, pageId);
    }

    /**
     * Serialises the map to Base64 under the task/page key, and does nothing when the region is
     * unavailable.
     */
    public static void cacheItemMap(Map<Long, Map<String, Object>> itemMap, Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdataitem_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(itemMap));
    }

    // 写入个总数
    private static void cacheAdjustDataCount(Long taskId, String personPageId, int count) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, count);
    }

    // 删除社保调整数据
    public static void deleteAdjustData(Long taskId, List<String> selectedFileIdList) {
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        DynamicObjectCollection validPersonList = getValidDeletePersonObjList(fileIdList, taskId);
        List<Long> validPersonIdList = new ArrayList<>(validPersonList.size());
        List<Long> validFileIdList = new ArrayList<>(validPersonList.size());
        for (DynamicObject personObj : validPersonList) {
            validPersonIdList.add(personObj.getLong("id"));
            validFileIdList.add(personObj.getLong("sinsurfilev.boid"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", validFileIdList);
        // fileItemMap lists the adjusted item ids per file, and oldAdjDataMap holds their values
        // before deletion.
        Map<Long, List<Long>> fileItemMap = new HashMap<>(validFileIdList.size());
        Map<Long, Map<Long, Object>> oldAdjDataMap = new HashMap<>(16);
        DynamicObjectCollection fileAdjDataObjs = helper.queryOriginalCollection("sinsurfile.id,insuranceitem.id,adjvalue", new QFilter[]{filter});
        for (DynamicObject adjDataObj : fileAdjDataObjs) {
            long fileId = adjDataObj.getLong("sinsurfile.id");
            long itemId = adjDataObj.getLong("insuranceitem.id");
            Object adjValue = adjDataObj.get("adjvalue");
            List<Long> itemIdList = fileItemMap.computeIfAbsent(fileId, single -> new ArrayList<>(0));
            Map<Long, Object> oldDataMap = oldAdjDataMap.computeIfAbsent(fileId, single -> new HashMap<>(0));
            oldDataMap.put(itemId, adjValue);
            itemIdList.add(itemId);
        }
        // 先删除掉所有的调整数据
        helper.deleteByFilter(new QFilter[]{filter});
        // 查询人员调整明细数据
        QFilter recFilter = new QFilter("sinsurfile.id", "in", validFileIdList).and("sinsurtask.id", "=", taskId);
        List<DynamicObject> adjDataRecordDyList = querySocInsuranceAdjustDataRecordInfo(recFilter);
        // One record per file. Collectors.toMap throws IllegalStateException if a file has two
        // records in the task.
        Map<Long, DynamicObject> adjDataRecordDyMap = adjDataRecordDyList.stream().collect(Collectors.toMap(v1 -> v1.getLong("sinsurfile.id"), Function.identity()));
        // 更新任务人员数据
        String selectCalPersonInfo =
                "id,sinsurfilev.boid,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,welfarepayer.id," +
                "storagetype,insuranceitem.id,amountvalue,numvalue,isnull,datasrc";
        // Reloads the valid persons with their entries, again limited to status "0" through
        // getValidCalPersonFilter.
        List<DynamicObject> calPeronInfoList = queryCalPersonInfo(selectCalPersonInfo, getValidCalPersonFilter(validPersonIdList, taskId, false));
        Date nowDate = new Date();
        for (DynamicObject calPeronInfo : calPeronInfoList) {
            long fileId = calPeronInfo.getLong("sinsurfilev.boid");
            List<Long> itemIdList = fileItemMap.get(fileId);
            // Persons whose file had no adjustment rows keep their results unchanged.
            if (SITListUtil.isEmpty(itemIdList)) {
                continue;
            }
            DynamicObjectCollection resultEntryEntity = calPeronInfo.getDynamicObjectCollection("entryentity");
            DynamicObject recordDyObj = adjDataRecordDyMap.get(fileId);
            // History lines are appended to the record that belongs to the person's file.
            DynamicObjectCollection recordDetails = recordDyObj.getDynamicObjectCollection("entryentity");
            // 更新记录的操作人
            recordDyObj.set("modifier", RequestContext.get().getCurrUserId());
            recordDyObj.set("modifytime", nowDate);
            for (DynamicObject resultEntry : resultEntryEntity) {
                Long insuranceItemId = resultEntry.getLong("insuranceitem.id");
                if (itemIdList.contains(insuranceItemId)) {
                    // 新增调整明细记录并清空结果值
                    DynamicObject adjRecordObj = recordDetails.addNew();
                    boolean isNumber = "number".equals(resultEntry.getString("storagetype"));
                    if (isNumber) {
                        resultEntry.set("numvalue", null);
                    } else {
                        resultEntry.set("amountvalue", null);
                    }
                    resultEntry.set("amountvalue", null);
                    // isnull true marks the result entry as having no value after the adjustment
                    // is removed.
                    resultEntry.set("isnull", true);
                    Map<Long, Object> adjDataMap = oldAdjDataMap.get(fileId);
                    adjRecordObj.set("insuranceitem", insuranceItemId);
                    // The history line keeps the deleted adjustment as old value and null as new
                    // value, showing the item was reset.
                    adjRecordObj.set("oldvalue", adjDataMap.get(insuranceItemId));
                    adjRecordObj.set("oldvalueisnull",false);
                    adjRecordObj.set("newvalue", null);
                    adjRecordObj.set("operator", RequestContext.get().getCurrUserId());
                    adjRecordObj.set("operatetime", nowDate);
                }
            }
            // Sets the modified entry collection back onto the person before the update.
            calPeronInfo.set("entryentity", resultEntryEntity);
        }
        helper = new HRBaseServiceHelper("hcsi_calperson");
        // Persons are updated before records are saved. Both use the same nowDate for modifytime
        // and operatetime.
        helper.update(calPeronInfoList.toArray(new DynamicObject[0]));

        // 更新社保调整明细数据
        Collection<DynamicObject> recordObjs = adjDataRecordDyMap.values();
        helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        helper.save(recordObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Returns id and file business id of the task's persons with status "0" among the given files.
     */
    public static DynamicObjectCollection getValidDeletePersonObjList(List<Long> fileIdList, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfilev.boid", "in", fileIdList);
        filter.and("calstatus", "=", "0");
        return helper.queryOriginalCollection("id,sinsurfilev.boid", new QFilter[]{filter});
    }

    /**
     * File ids arrive as strings and are parsed to Long, so a non-numeric value throws
     * NumberFormatException.
     */
    public static List<Object> getPersonIdByFileId(List<String> selectedFileIdList, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("calstatus", "=", "0");
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        filter.and("sinsurfilev.boid", "in", fileIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The result is keyed by person id, not file id. Person rows map file business id to person
     * id, and each adjustment row is then attached to its person. Only items in the cached item
     * map count, and persons without adjustments are absent.
     */
    public static Map<Long, Map<Long, BigDecimal>> queryItemAdjustData(LinkedHashSet<Object> calPersonIdLinkedSet,
                                                                       Long taskId, String personPageId) {
        Map<Long, Map<Long, BigDecimal>> adjustDataMap = new HashMap<>(16);
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("id", "in", calPersonIdLinkedSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,sinsurfilev.boid", new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return adjustDataMap;
        }

        // Collectors.toMap throws IllegalStateException if two selected persons share a file
        // business id.
        Map<Long, Long> filePersonIdMap = personObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("sinsurfilev.boid") , v2 -> v2.getLong("id")));
        helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter adjDataFilter = new QFilter("sinsurtask.id", "=", taskId);
        adjDataFilter.and("sinsurfile.id", "in", filePersonIdMap.keySet());
        adjDataFilter.and("insuranceitem.id", "in", itemMap.keySet());
        DynamicObjectCollection adjDataDys = helper.queryOriginalCollection("sinsurfile.id,insuranceitem.id,adjvalue", new QFilter[]{adjDataFilter});
        if (SITListUtil.isEmpty(adjDataDys)) {
            return adjustDataMap;
        }
        for (DynamicObject adjDataDy : adjDataDys) {
            // Groups the values under the person id found through the file business id.
            Map<Long, BigDecimal> adjDataMap = adjustDataMap.computeIfAbsent(filePersonIdMap.get(adjDataDy.getLong("sinsurfile.id")), value -> new HashMap<>(16));
            adjDataMap.put(adjDataDy.getLong("insuranceitem.id"), adjDataDy.getBigDecimal("adjvalue"));
        }
        return adjustDataMap;
    }

    /**
     * Counts adjustment rows of the task for the given files, for example to test whether a
     * selection has any data.
     */
    public static int querySelectAdjustData(Long taskId, List<Long> fileIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter adjDataFilter = new QFilter("sinsurtask.id", "=", taskId);
        adjDataFilter.and("sinsurfile.id", "in", fileIdList);
        return helper.count("hcsi_sinsuradjdata", new QFilter[]{adjDataFilter});
    }

    /**
     * Keeps ids that pass getAdjustFilter: status "0", isadjust true and the data rules for the
     * operation key. distinct removes repeated ids.
     */
    public static List<Object> getCalPersonIdsWithAdjustAuthor(List<Object> personIdList, String operateKey) {
        if(personIdList == null || personIdList.isEmpty()){
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter idFilter = new QFilter("id", "in", personIdList);
        QFilter filter = getAdjustFilter(operateKey);
        idFilter.and(filter);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id", new QFilter[]{idFilter});
        if(SITListUtil.isEmpty(personObjs)){
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(calPersonDy -> calPersonDy.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * Base conditions are calstatus "0" and isadjust true. Permission rules depend on the
     * operation key, and a null rule list means no rows match.
     */
    public static QFilter getAdjustFilter(String operateKey) {
        QFilter filter = new QFilter("calstatus", "=", "0");
        filter.and("isadjust", "=", Boolean.TRUE);
        // 添加权限
        List<QFilter> exportAdjustDataFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77",
                "hcsi_calperson", operateKey);
        if (exportAdjustDataFilter == null) {
            // 没有权限则不展示任何数据
            filter.and("1", "!=", 1);
        }else {
            // Each rule filter is ANDed onto the base filter, so a person must satisfy all of
            // them.
            exportAdjustDataFilter.forEach(filter::and);
        }
        return filter;
    }

    /**
     * Returns the file business id of every person matching the filter, repeats included.
     */
    public static List<Long> queryCalPersonFileIds(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("sinsurfilev.boid", new QFilter[]{filter});
        if(SITListUtil.isEmpty(personObjs)){
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("sinsurfilev.boid")).collect(Collectors.toList());
    }
}
