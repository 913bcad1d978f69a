/*
 * Supports viewing, saving, exporting and importing adjusted social-insurance calculation results.
 * getAdjustDataDTOByCalPerson builds an adjustment DTO from calculation-person records flagged for
 * adjustment; that DTO holds a table keyed by calculation-person id and column key. The DTO is
 * kept in a per-page cache between requests. saveAdjustData compares the edited table with a table
 * of prior values, such as the one getCalPersonInfo fills. It writes the new values back into the
 * calculation results, appends detail rows to adjustment records and replaces adjustment data, all
 * inside one new transaction. The remaining methods write an xlsx export and prepare import
 * parameters: item columns, scales and rounding, carried between calls as a Base64-serialized map.
 */
package kd.sit.hcsi.business.caladjust.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.InsurTypeAttrEntity;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SITShowType;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 调整数据相关服务
 */
public class AdjustDataService {

    private static final Log logger = LogFactory.getLog(AdjustDataService.class);

    /**
     * Project identifier passed to every ResManager.loadKDString call in this class, together with
     * each resource key.
     */
    private static final String SYSTEM_TYPE = "sit-hcsi-business";

    /**
     * 获取调整数据参数
     */
    public static AdjustDataDTO getAdjustDataDTO(String parentPageId) {
        // Reads the cache region of the parent page, so the parent page and its child pages share
        // one DTO.
        return getAdjustDataDTOFromCache(parentPageId);
    }

    /**
     * 从缓存中获取调整数据参数
     */
    public static AdjustDataDTO getAdjustDataDTOFromCache(String pageId) {
        // Each page id gets its own cache region. Inside that region the DTO always sits under the
        // same fixed key, so writing for one page never overwrites another page's DTO.
        IHRAppCache appCache = HRAppCache.get("adjust_data_cache_key" + pageId);
        AdjustDataDTO adjustDataDTO = null;
        // The DTO is stored as a Base64-serialized string, so it has to be deserialized and cast
        // back.
        String adjustDataDTOStr = appCache.get("adjust_data_cache_key", String.class);
        if (adjustDataDTOStr != null) {
            adjustDataDTO = (AdjustDataDTO) SerializationUtils.deSerializeFromBase64(adjustDataDTOStr);
        }
        // On a cache miss null is handed to updateInstance, the same call
        // getAdjustDataDTOByCalPerson uses to start a DTO from nothing.
        return AdjustDataDTO.updateInstance(adjustDataDTO);
    }

    /**
     * 将调整数据参数更新到缓存中
     *
     * @param adjustDataDTO 调整数据参数
     */
    public static void updateAdjustDataDTOToCache(AdjustDataDTO adjustDataDTO, String parentPageId) {
        // Must be called with the same page id that later reads use; otherwise
        // getAdjustDataDTOFromCache looks in a different region and does not find this DTO.
        IHRAppCache appCache = HRAppCache.get("adjust_data_cache_key" + parentPageId);
        appCache.put("adjust_data_cache_key", SerializationUtils.serializeToBase64(adjustDataDTO));
    }

    /**
     * 删除编辑缓存
     *
     * @param pageId 当前编辑缓存页面
     */
    public static void clearCache(String pageId) {
        // Uses the same region name as the read and write methods and clears every key in that
        // region, not only the DTO entry.
        ISITAppCache appCache = SITAppCache.get("adjust_data_cache_key" + pageId);
        appCache.clear();
    }

    /**
     * 调整数据获取调整数据参数
     *
     * @param calPersons 计算人员ID集合
     * @param taskId     任务ID
     * @param isView     是否查看视图
     * @return 调整数据参数
     */
    public static AdjustDataDTO getAdjustDataDTOByCalPerson(List<Object> calPersons, Long taskId, boolean isView) {
        // The entry-level fields (insuranceitem.id, amountvalue, isnull, datasrc) come back inside
        // each record's entryentity collection, which is read further down.
        String selectCalPersonInfo = "id,sinsurfilev.boid,sinsurfilev.id,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,welfarepayer.id,insuranceitem.id,amountvalue,isnull,datasrc";
        QFilter filter = AdjustDataHelper.getCalPersonFilter(calPersons, taskId, isView);
        // Only calculation records flagged as adjustable are loaded.
        filter.and("isadjust", "=", Boolean.TRUE);
        // 查询所有个人的社保险种计算结果信息DY集合
        List<DynamicObject> calPeronDys = AdjustDataHelper.queryCalPersonInfo(selectCalPersonInfo, filter);
        if (calPeronDys.isEmpty()) {
            // Returns null rather than an empty DTO when nothing matches, so callers must check
            // for null.
            return null;
        }
        // Insertion-ordered set. The filter call below fills it only with persons that keep at
        // least one adjustable entry.
        Set<Long> calPersonIdLinkedSet = new LinkedHashSet<>(calPeronDys.size());
        // Mutates calPeronDys in place: entries whose data source is not an adjustment source are
        // removed, and persons left with no entries are dropped from the list, so every later loop
        // sees only adjustable data.
        Set<Long> validItemIds = filterCalPersonAndGetAllValidItemId(calPeronDys, calPersonIdLinkedSet);
        // 查询结果险种信息
        Map<Long, InsuredStandard> itemInfo = SocialInsuranceCalHelper.getItemInfo(validItemIds);

        AdjustDataDTO adjustDataDTO = AdjustDataDTO.updateInstance(null);
        List<Long> fileBoIds = new ArrayList<>(calPeronDys.size());
        Set<Long> insurStdVIds = new HashSet<>(16);
        // Collects file business ids for the adjustment-data lookup and standard version ids for
        // the rounding lookup, using the already filtered list.
        calPeronDys.forEach(calPeronDy1 -> {
            fileBoIds.add(calPeronDy1.getLong("sinsurfilev.boid"));
            insurStdVIds.add(calPeronDy1.getLong("sinsurstdv.id"));
        });

        // Row key is the insurance standard version id, column key is the insurance item id, and
        // the value is the rounding type configured in that standard.
        Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable = InsuranceStandardService.getInsuranceStandardBy(insurStdVIds, null);
        logger.info("AdjustDataService.getAdjustDataDTOByCalPerson, stdIdAndInsurItemIdAndRoundTypeInStdTable info is {}", JSON.toJSONString(stdIdAndInsurItemIdAndRoundTypeInStdTable));
        // 查询个人调整数据 相同类型的调整数据只会存在一条
        // key: salaryFileId + insuranceItemId inner，value: 调整后金额
        Map<Long, Map<Long, Object>> itemDataMapTemp = AdjustDataHelper.assembleAdjustDataMap(taskId, fileBoIds, itemInfo.keySet());

        for (DynamicObject calPeronDy : calPeronDys) {
            // The DTO returns its own table, so every put below lands directly in the DTO that is
            // returned.
            Table<Object, String, Object> calPersonIdAndDetailInfoBasedTable = adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable();
            // 计算人员ID
            Long calPersonId = calPeronDy.getLong("id");
            // 初始化一些字段到表格查询到的数据集
            initFixedColumns(calPersonIdAndDetailInfoBasedTable, calPeronDy, calPersonId);
            long fileBoId = calPeronDy.getLong("sinsurfilev.boid");

            // 当前人员的调整数据按险种分类信息，key：insuranceItemId outer
            Map<Long, Object> personAdjDataMap = itemDataMapTemp.get(fileBoId);

            DynamicObjectCollection resultEntryEntity = calPeronDy.getDynamicObjectCollection("entryentity");
            // 计算结果的险种id集合
            List<Long> resultItemList = resultEntryEntity.stream()
                    .map(single -> single.getLong("insuranceitem.id"))
                    .collect(Collectors.toList());
            // Item ids are kept as strings because the DTO table uses string column keys.
            List<String> validItemIdList = new ArrayList<>(10);
            // 参保标准版本ID
            long tmpStdVID = calPeronDy.getLong("sinsurstdv.id");
            // The rounding type is resolved per item, from the standard first and from the item
            // second. Example for item 1001: if the standard has a value, the key is
            // 1001roundtype_1; if only the item has one, the key is 1001roundtype_2. If neither
            // has a value, the item still enters validItemIdList, but neither its adjusted amount
            // nor a rounding entry is stored.
            for (Long itemId : resultItemList) {
                validItemIdList.add(itemId + "");
                String roundTypeStr = itemId + "roundtype";
                Object roundType = stdIdAndInsurItemIdAndRoundTypeInStdTable.get(tmpStdVID, itemId);
                // 获取参保标准中的取整方式
                if (roundType != null && String.valueOf(roundType).length() > 0) {
                    roundTypeStr += "_1";
                } else {
                    InsuredStandard insuredStandard = itemInfo.get(itemId);
                    // 获取险种中的取整方式
                    if (insuredStandard != null) {
                        // getDataRound may itself return null, which leads to the skip just below.
                        roundType = insuredStandard.getDataRound();
                        roundTypeStr += "_2";
                    }
                }
                if (roundType == null) {
                    logger.info("AdjustDataService.getAdjustDataDTOByCalPerson, itemId:{}, roundType is null", itemId);
                    continue;
                }
                // The adjusted amount is stored under the plain item id string, the same column
                // key saveAdjustData later matches against calculation entries.
                if (personAdjDataMap != null && personAdjDataMap.get(itemId) != null) {
                    // 存入调整后金额
                    calPersonIdAndDetailInfoBasedTable.put(calPersonId, String.valueOf(itemId), personAdjDataMap.get(itemId));
                }
                // 取整方式存完整，已在参保标准中找到的后面带 _1，找险种中的数据则带_2
                calPersonIdAndDetailInfoBasedTable.put(calPersonId, roundTypeStr, roundType);
            }
            // 存入当前人员计算结果的险种id集合，用于与其最后的调整数据选中险种项进行匹配
            calPersonIdAndDetailInfoBasedTable.put(calPersonId, "validItemIdList", validItemIdList);
        }
        // The task id is kept in the DTO so that later saves and searches on the page refer to the
        // same task.
        adjustDataDTO.setCalTaskId(taskId);
        // The requested ids are added in their input order and then intersected with the surviving
        // persons. Example: calPersons [5, 3, 9] with survivors {3, 5} leaves [5, 3].
        adjustDataDTO.getSearchedCalPersonIdLinkedSet().addAll(new LinkedHashSet<>(calPersons));
        adjustDataDTO.getSearchedCalPersonIdLinkedSet().retainAll(calPersonIdLinkedSet);

        LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap = adjustDataDTO.getDynamicFieldIdAndAttrMap();
        // 以下构建险种信息，目的是在进入调整数据页面的时候就记载上所有险种的信息，当编辑表格某一行的调整数据时，其所有险种都有可编辑状态
        for (InsuredStandard insuredStandard : itemInfo.values()) {
            // Keyed by the item id string, matching the column keys of the detail table.
            Map<String, Object> itemAttMap = dynamicFieldIdAndAttrMap.computeIfAbsent(String.valueOf(insuredStandard.getInsuredItemId()), key -> new HashMap<>(4));
            itemAttMap.put("name", insuredStandard.getInsuredItemName());
            // When the item has no scale, the defaults are scale 2 and round 4; otherwise the
            // item's own scale and rounding are copied.
            if (insuredStandard.isScaleEmpty()) {
                itemAttMap.put("scale", 2);
                itemAttMap.put("round", 4);
            } else {
                itemAttMap.put("scale", insuredStandard.getScale());
                itemAttMap.put("round", insuredStandard.getDataRound());
            }
        }

        return adjustDataDTO;
    }

    /**
     * For null or empty input, returns an empty set and touches nothing. Otherwise it edits both
     * lists in place and returns the ids of every entry that kept an adjustment data source.
     */
    private static Set<Long> filterCalPersonAndGetAllValidItemId(List<DynamicObject> calPeronInfoList, Set<Long> calPersonIds) {
        if (calPeronInfoList == null || calPeronInfoList.size() == 0) {
            return new HashSet<>(0);
        }
        Set<Long> validItemIds = new HashSet<>(16);
        List<DynamicObject> removeCalPersonDys = new ArrayList<>(10);
        for (DynamicObject calPersonDy : calPeronInfoList) {
            // 个人社保险种计算结果分录数据
            DynamicObjectCollection entryEntity = calPersonDy.getDynamicObjectCollection("entryentity");
            // Entries to drop are gathered first and removed after the loop, so the collection is
            // not changed while it is being iterated.
            List<DynamicObject> removeEntities = new ArrayList<>(10);
            for (DynamicObject entity : entryEntity) {
                if (AdjustDataConstants.ADJUST_DATA_SRC.contains(entity.getString("datasrc"))) {
                    // 数据源属于调整数据源的险种才可以进入调整数据
                    validItemIds.add(entity.getLong("insuranceitem.id"));
                } else {
                    removeEntities.add(entity);
                }
            }
            entryEntity.removeAll(removeEntities);
            // A person whose entries were all removed is dropped entirely and never added to
            // calPersonIds.
            if (entryEntity.isEmpty()) {
                removeCalPersonDys.add(calPersonDy);
            } else if (calPersonIds != null) {
                calPersonIds.add(calPersonDy.getLong("id"));
            }
        }
        // Removal happens after the loop for the same reason as with the entries above.
        calPeronInfoList.removeAll(removeCalPersonDys);
        return validItemIds;

    }

    /**
     * 根据社保档案编号查询社保险种计算结果记录，并设置到 calPersonIdAndDetailInfoBasedTable 中
     */
    public static void getCalPersonInfo(Long taskId, Set<String> sInsurFileNumbers,
                                        Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable,
                                        Map<String, Long> sInsurFileNumberAndCalPersonIdMap,
                                        Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable) {
        // Loads the same records as the DTO builder, adding storagetype and numvalue so that
        // number-type items can be read correctly.
        String selectCalPersonInfo = "id,sinsurfilev.boid,sinsurfilev.number,sinsurfilev.number,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,welfarepayer.id,insuranceitem.id,amountvalue,isnull,datasrc,storagetype,numvalue";
        QFilter filter = AdjustDataHelper.getCalPersonFilterByFileNumberAndTaskId(sInsurFileNumbers, taskId);
        // As in the DTO builder, only records flagged as adjustable are loaded.
        filter.and("isadjust", "=", Boolean.TRUE);
        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo(selectCalPersonInfo, filter);
        for (DynamicObject calPeronInfoDy : calPeronInfoList) {
            Long calPersonId = calPeronInfoDy.getLong("id");
            // The file-number mapping is written before the entries are filtered. A person with no
            // adjustable entries is still mapped but gets no row in the table. If a file number
            // repeats, the later record wins.
            sInsurFileNumberAndCalPersonIdMap.put(calPeronInfoDy.getString("sinsurfilev.number"), calPersonId);
            // 个人社保险种计算结果分录数据
            DynamicObjectCollection resultEntryEntity = calPeronInfoDy.getDynamicObjectCollection("entryentity");
            // 移除数据源不属于调整数据源的计算结果
            resultEntryEntity.removeIf(entity -> !AdjustDataConstants.ADJUST_DATA_SRC.contains(entity.getString("datasrc")));
            // Such persons get no fixed columns either, so the table holds rows only for persons
            // with adjustable items.
            if (resultEntryEntity.isEmpty()) {
                continue;
            }
            initFixedColumns(calPersonIdAndDetailInfoInDbBasedTable, calPeronInfoDy, calPersonId);
            long standardVId = calPeronInfoDy.getLong("sinsurstdv.id");
            for (DynamicObject resultEntity : resultEntryEntity) {
                Long insuranceItemId = resultEntity.getLong("insuranceitem.id");
                // Zero when the entry is flagged null; otherwise numvalue or amountvalue,
                // depending on the storage type.
                Object itemAmountValue = getCalPersonItemVal(resultEntity);
                String roundType = insuranceItemId + "roundtype";
                // The rounding type is taken only from the standard, and its key here has no _1 or
                // _2 suffix, unlike the keys in the DTO builder. It is stored only when the
                // standard defines one.
                String roundTypeVal = stdIdAndInsurItemIdAndRoundTypeInStdTable.get(standardVId, insuranceItemId);
                if (roundTypeVal != null) {
                    calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, roundType, roundTypeVal);
                }
                calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, String.valueOf(insuranceItemId), itemAmountValue);
                // Stored under the key itemId + isnull; saveAdjustData reads this flag to decide
                // whether the old value was empty.
                calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, insuranceItemId + "isnull", resultEntity.getBoolean("isnull"));
            }
        }
    }

    /**
     * 获取计算结果明细分录的值，如果是数值类型的，则取数值，而不是金额
     *
     * @param resultEntity 明细分录
     * @return 字段值
     */
    public static BigDecimal getCalPersonItemVal(DynamicObject resultEntity) {
        // Example: isnull true gives 0 whatever the stored value. Storage type number gives
        // numvalue. Any other storage type gives amountvalue.
        boolean isNull = resultEntity.getBoolean("isnull");
        boolean isNumber = "number".equals(resultEntity.getString("storagetype"));
        return isNull ? BigDecimal.ZERO : (isNumber ? resultEntity.getBigDecimal("numvalue") : resultEntity.getBigDecimal("amountvalue"));
    }

    /**
     * Writes the fixed columns shared by the view and the save path: file business id, employee
     * id, name, employee number and standard version id.
     */
    private static void initFixedColumns(Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable, DynamicObject calPeronInfoDy, Long calPersonId) {
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, "hcsi_sinsurfile", calPeronInfoDy.getLong("sinsurfilev.boid"));
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, "hrpi_employee", calPeronInfoDy.getLong("employee.id"));
        String personName = calPeronInfoDy.getString("namedb");
        // A missing name or number becomes a single space instead of null, so these cells always
        // have a value.
        personName = personName == null ? " " : personName;
        String personNum = calPeronInfoDy.getString("empnumberdb");
        personNum = personNum == null ? " " : personNum;
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, "name", personName);
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, "empnumber", personNum);
        calPersonIdAndDetailInfoInDbBasedTable.put(calPersonId, "sitbs_sinsurstd", calPeronInfoDy.getLong("sinsurstdv.id"));
    }

    /**
     * 参数一：当前任务taskId，参数二：当前调整数据查询结果（包括计算结果信息），参数三：初始调整数据查询结果（只有计算结果信息）
     * 这样便可以判断用户是否对某一行数据进行过修改
     */
    public static void saveAdjustData(Long taskId, Table<Object, String, Object> currPersonIdAndDetailInfoBasedTable, Table<Object, String, Object> preCalPersonIdAndDetailInfoBasedTable) {
        // Returns without saving anything when either table is empty, because there is nothing to
        // compare.
        if (currPersonIdAndDetailInfoBasedTable.cellSet().isEmpty() || preCalPersonIdAndDetailInfoBasedTable.cellSet().isEmpty()) {
            return;
        }
        // File ids are read from the prior-values table for each current row; a row missing from
        // that table contributes null to the list.
        List<Object> socInsuranceFileIdColl = currPersonIdAndDetailInfoBasedTable.rowKeySet().stream()
                .map(calPersonId -> preCalPersonIdAndDetailInfoBasedTable.row(calPersonId).get("hcsi_sinsurfile"))
                .collect(Collectors.toList());

        // 查询社保档案调整数据记录单据列表，后续需要使用到该信息，此处可以使用一次查询
        List<DynamicObject> socInsuranceAdjustDataRecordDys =
                AdjustDataHelper.querySocInsuranceAdjustDataRecordInfo(AdjustDataHelper.sInsureAdjustDataRecordQFilter(socInsuranceFileIdColl, taskId));

        // Maps a file id to its existing adjustment record; if two records share a file id, the
        // later one wins.
        Map<Long, DynamicObject> sInsurFileIdAndAdjustDataRecordInfoMap = new HashMap<>(socInsuranceAdjustDataRecordDys.size());
        socInsuranceAdjustDataRecordDys
                .forEach(adjustDataRecordDy -> sInsurFileIdAndAdjustDataRecordInfoMap.put(adjustDataRecordDy.getLong("sinsurfile.id"), adjustDataRecordDy));

        // Loads the full calculation-person objects. Their entries are changed below and saved
        // again in updateData.
        List<DynamicObject> calPersonInfoDys = AdjustDataHelper.loadCalPersonInfo(AdjustDataHelper.getCalPersonFilterForAdjust(currPersonIdAndDetailInfoBasedTable.rowKeySet()));
        // 人ID，险种ID，险种计细分录DY表
        Table<Object, String, DynamicObject> calPersonIdAndItemIdAndDyBasedTable = HashBasedTable.create(16, 16);
        // Collectors.toMap throws IllegalStateException if the same id appears twice.
        Map<Object, DynamicObject> calPersonObjMap = calPersonInfoDys.stream().collect(Collectors.toMap(key1 -> key1.getLong("id"), Function.identity()));
        calPersonInfoDys.forEach(calPersonInfoDy -> {
            Object calPersonIdObj = calPersonInfoDy.getPkValue();
            DynamicObjectCollection insuranceItemEntryEntity = calPersonInfoDy.getDynamicObjectCollection("entryentity");
            insuranceItemEntryEntity.forEach(insuranceItemEntity -> calPersonIdAndItemIdAndDyBasedTable.put(calPersonIdObj, insuranceItemEntity.getString("insuranceitem.id"), insuranceItemEntity));
        });
        HRBaseServiceHelper insuranceAdjustDataRecordHelper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        HRBaseServiceHelper adjustDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        Date nowDate = new Date();
        // 新产生的调整数据记录
        int size = currPersonIdAndDetailInfoBasedTable.rowMap().size() - socInsuranceAdjustDataRecordDys.size();
        List<DynamicObject> newInsuranceAdjustDataRecords = new ArrayList<>(10);
        // Returns null when size is not positive, which is why pkIdArr is null-checked everywhere
        // below.
        long[] pkIdArr = getPkIdArr(size);
        int index = 0;
        // 需要新增的数据源为调整数据的险种
        List<DynamicObject> personAdjustDataList = new ArrayList<>(10);
        Map<Long, List<Long>> personAdjustItemMap = new HashMap<>(16);
        // 保存时判断当前人员是否有需要保存的险种
        boolean hasSaveItem;
        // rowKeySet is a live view of the prior-values table; only persons present there are
        // processed.
        Set<Object> changedPersonIds = preCalPersonIdAndDetailInfoBasedTable.rowKeySet();
        for (Map.Entry<Object, Map<String, Object>> currPersonIdAndDetailInfoMapLinkedEntry : currPersonIdAndDetailInfoBasedTable.rowMap().entrySet()) {
            Object calPersonIdObj = currPersonIdAndDetailInfoMapLinkedEntry.getKey();
            if (!changedPersonIds.contains(calPersonIdObj)) {
                continue;
            }
            Long insuranceFileId = calPersonObjMap.get(calPersonIdObj).getLong("sinsurfilev.boid");
            Long employeeId = calPersonObjMap.get(calPersonIdObj).getLong("employee.id");
            DynamicObject adjustDataRecordDy = sInsurFileIdAndAdjustDataRecordInfoMap.get(insuranceFileId);

            // Works on a copy so that removing memo does not change the caller's table. The copy
            // is shallow, so list values such as waitDeleteItemIdList are still the caller's
            // objects.
            Map<String, Object> personDetailInfoMap = new LinkedHashMap<>(currPersonIdAndDetailInfoMapLinkedEntry.getValue());
            // 单独对备注字段进行更新
            Object memo = personDetailInfoMap.get("memo");
            boolean isNew = false;
            // A new record is created only for a person with no existing record, and only while
            // ids were allocated.
            if (adjustDataRecordDy == null && pkIdArr != null && size > 0) {
                adjustDataRecordDy = insuranceAdjustDataRecordHelper.generateEmptyDynamicObject();
                newInsuranceAdjustDataRecords.add(adjustDataRecordDy);
                isNew = true;
            }
            // A memo counts only when it is non-null and its text is not empty.
            boolean hasMemo = !Objects.isNull(memo) && SITStringUtils.isNotEmpty(memo + "");
            if (hasMemo && adjustDataRecordDy != null) {
                adjustDataRecordDy.set("memo", memo);
            }
            personDetailInfoMap.remove("memo");
            // A memo alone is something to save too, so a new record for it gets its header below.
            hasSaveItem = hasMemo || getHasSaveItem(personDetailInfoMap);
            // 无需保存的险种、缺少调整记录或主键不足时跳过
            boolean isContinue = !hasSaveItem || adjustDataRecordDy == null || (isNew && pkIdArr != null && index >= pkIdArr.length);
            if (isContinue) {
                logger.error("AdjustDataService.saveAdjustData: calPersonId is {}, insuranceFileId is {}, and {}", calPersonIdObj, insuranceFileId, adjustDataRecordDy == null ? "adjustDataRecordDy is null" : "index out of range.");
                continue;
            }
            // 新数据，设置部分通用字段
            if (isNew && pkIdArr != null && index < pkIdArr.length) {
                long pkId = pkIdArr[index];
                adjustDataRecordDy.set("id", pkId);
                adjustDataRecordDy.set("sinsurfile", insuranceFileId);
                adjustDataRecordDy.set("sinsurtask", taskId);
                adjustDataRecordDy.set("employee", employeeId);
                adjustDataRecordDy.set("sinsurperiod", calPersonObjMap.get(calPersonIdObj).getLong("sinsurperiod.id"));
                adjustDataRecordDy.set("welfarepayer", calPersonObjMap.get(calPersonIdObj).getLong("welfarepayer.id"));
                adjustDataRecordDy.set("creator", RequestContext.get().getCurrUserId());
                adjustDataRecordDy.set("createtime", nowDate);
                index++;
            } else {
                // Existing records only get their modifier and modify time refreshed.
                adjustDataRecordDy.set("modifier", RequestContext.get().getCurrUserId());
                adjustDataRecordDy.set("modifytime", nowDate);
            }
            DynamicObjectCollection adjustDataRecordEntryEntity = adjustDataRecordDy.getDynamicObjectCollection("entryentity");
            // Item ids the page marked for deletion. Items reassigned in the loop below are
            // removed from this list, so only the remaining ones are cleared afterwards.
            List<String> waitDeleteItemIdList = (List<String>) personDetailInfoMap.get("waitDeleteItemIdList");
            // Every remaining key is visited, but only keys that match a result entry of this
            // person, which are item id strings, get past the null check below. Fixed columns and
            // rounding keys are therefore ignored.
            for (Map.Entry<String, Object> entry : personDetailInfoMap.entrySet()) {
                if (SITStringUtils.equals("validItemIdList", entry.getKey()) || SITStringUtils.equals("waitDeleteItemIdList", entry.getKey())) {
                    continue;
                }
                Object newValue = entry.getValue();
                // 险种id
                String insuranceItemIdStr = entry.getKey();

                // 已重新赋值的险种不再删除
                handelWaitDeleteItem(waitDeleteItemIdList, insuranceItemIdStr);
                // 用于将操作修改的数据保存到社保险种计算结果中
                DynamicObject calPersonItemEntity = calPersonIdAndItemIdAndDyBasedTable.get(calPersonIdObj, insuranceItemIdStr);

                if (calPersonItemEntity == null) {
                    continue;
                }
                // 存储类型
                String storageType = (String) calPersonItemEntity.get("storagetype");
                // Writes to the same field that getCalPersonItemVal reads: numvalue for the number
                // storage type, amountvalue otherwise.
                String fieldKey = SITStringUtils.equals("number", storageType) ? "numvalue" : "amountvalue";
                // 将调整后的值写回计算结果分录
                calPersonItemEntity.set(fieldKey, newValue);
                // Objects.equals also compares types, so only an Integer 0 sets isnull to true; a
                // BigDecimal zero leaves it false.
                calPersonItemEntity.set("isnull", Objects.equals(newValue, 0));
                // 数据来源设置为 R
                calPersonItemEntity.set("datasrc", "R");
                // 记录调整记录详情
                DynamicObject adjustDataDetailRecordDy = adjustDataRecordEntryEntity.addNew();
                adjustDataDetailRecordDy.set("insuranceitem", Long.valueOf(insuranceItemIdStr));
                // The old value and its null flag come from the prior-values table, under the keys
                // that getCalPersonInfo wrote.
                Object preInsuranceItemVal = preCalPersonIdAndDetailInfoBasedTable.get(calPersonIdObj, insuranceItemIdStr);
                boolean isNull = Boolean.TRUE.equals(preCalPersonIdAndDetailInfoBasedTable.get(calPersonIdObj, insuranceItemIdStr + "isnull"));
                setAdjustDetailDataItemValue(adjustDataDetailRecordDy, preInsuranceItemVal, isNull);
                adjustDataDetailRecordDy.set("newvalue", newValue);
                adjustDataDetailRecordDy.set("operator", RequestContext.get().getCurrUserId());
                adjustDataDetailRecordDy.set("operatetime", nowDate);
                // 组装人员调整数据
                assemblePersonAdjustDataObjs(taskId, adjustDataHelper, insuranceFileId,
                        newValue, Long.valueOf(insuranceItemIdStr), personAdjustDataList, personAdjustItemMap);
            }
            // Runs after the loop, so it sees only the pending deletions that were not reassigned
            // a value.
            deleteItemLater(preCalPersonIdAndDetailInfoBasedTable, calPersonIdAndItemIdAndDyBasedTable, nowDate, personAdjustItemMap, calPersonIdObj, insuranceFileId, adjustDataRecordEntryEntity, waitDeleteItemIdList);
        }
        // 保存数据
        updateData(taskId, socInsuranceAdjustDataRecordDys, calPersonInfoDys, newInsuranceAdjustDataRecords, personAdjustDataList, personAdjustItemMap);
    }

    /**
     * Removes the item from the pending-delete list once it has been given a new value, so it is
     * not cleared later.
     */
    private static void handelWaitDeleteItem(List<String> waitDeleteItemIdList, String insuranceItemIdStr) {
        if (!SITListUtil.isEmpty(waitDeleteItemIdList) && waitDeleteItemIdList.contains(insuranceItemIdStr)) {
            waitDeleteItemIdList.remove(insuranceItemIdStr);
        }
    }

    /**
     * Allocates size ids for the adjustment record entity in one call, or returns null when size
     * is zero or negative.
     */
    private static long[] getPkIdArr(int size) {
        long[] pkIdArr = null;
        if (size > 0) {
            pkIdArr = DB.genLongIds("hcsi_sinsuradjrec", size);
        }
        return pkIdArr;
    }

    /**
     * A null or empty old value is recorded as 0 with oldvalueisnull true, and a BigDecimal is
     * recorded as is. Any other type leaves both fields unset.
     */
    private static void setAdjustDetailDataItemValue(DynamicObject adjustDataDetailRecordDy, Object preInsuranceItemVal, boolean isNull) {
        if (isNull || (preInsuranceItemVal == null)) {
            adjustDataDetailRecordDy.set("oldvalue", new BigDecimal(0));
            adjustDataDetailRecordDy.set("oldvalueisnull", Boolean.TRUE);
        } else if (preInsuranceItemVal instanceof BigDecimal) {
            adjustDataDetailRecordDy.set("oldvalue", preInsuranceItemVal);
            adjustDataDetailRecordDy.set("oldvalueisnull", Boolean.FALSE);
        }
    }

    /**
     * For each item still pending deletion: appends a detail row with newvalue null, clears the
     * result entry's value field, sets its isnull flag and sets its data source to R. It also
     * records the item so that its existing adjustment data is deleted, but no replacement
     * adjustment data is queued.
     */
    private static void deleteItemLater(Table<Object, String, Object> preCalPersonIdAndDetailInfoBasedTable, Table<Object, String, DynamicObject> calPersonIdAndItemIdAndDyBasedTable, Date nowDate, Map<Long, List<Long>> personAdjustItemMap, Object calPersonIdObj, Long insuranceFileId, DynamicObjectCollection adjustDataRecordEntryEntity, List<String> waitDeleteItemIdList) {
        if (!SITListUtil.isEmpty(waitDeleteItemIdList)) {
            for (String itemId : waitDeleteItemIdList) {
                DynamicObject adjustDataDetailRecordDy = adjustDataRecordEntryEntity.addNew();
                adjustDataDetailRecordDy.set("insuranceitem", Long.valueOf(itemId));
                DynamicObject calPersonItemEntity = calPersonIdAndItemIdAndDyBasedTable.get(calPersonIdObj, itemId);
                String storageType = (String) calPersonItemEntity.get("storagetype");
                if (SITStringUtils.equals("number", storageType)) {
                    calPersonItemEntity.set("numvalue", null);
                } else {
                    calPersonItemEntity.set("amountvalue", null);
                }
                calPersonItemEntity.set("isnull", Boolean.TRUE);
                calPersonItemEntity.set("datasrc", "R");
                Object preInsuranceItemVal = preCalPersonIdAndDetailInfoBasedTable.get(calPersonIdObj, itemId);
                if (preInsuranceItemVal == null) {
                    adjustDataDetailRecordDy.set("oldvalue", new BigDecimal(0));
                    adjustDataDetailRecordDy.set("oldvalueisnull", Boolean.TRUE);
                } else if (preInsuranceItemVal instanceof BigDecimal) {
                    adjustDataDetailRecordDy.set("oldvalue", preInsuranceItemVal);
                    adjustDataDetailRecordDy.set("oldvalueisnull", Boolean.FALSE);
                }
                adjustDataDetailRecordDy.set("newvalue", null);
                adjustDataDetailRecordDy.set("operator", RequestContext.get().getCurrUserId());
                adjustDataDetailRecordDy.set("operatetime", nowDate);
            }
            // The pending items join the same per-file list that assemblePersonAdjustDataObjs
            // fills, so deleteExistAdjustData removes their stored rows.
            List<Long> itemIdList = personAdjustItemMap.computeIfAbsent(insuranceFileId, list -> new ArrayList<>(10));
            itemIdList.addAll(waitDeleteItemIdList.stream().map(Long::valueOf).collect(Collectors.toList()));
        }
    }

    /**
     * True when the row holds at least one key outside the fixed list, or when deletions are
     * pending. Keys are compared whole, so a key such as 1001roundtype_1 still counts as a key to
     * save.
     */
    private static boolean getHasSaveItem(Map<String, Object> personDetailInfoMap) {
        int count = 0;
        List<String> fixKeyList = Arrays.asList("roundtype", "waitDeleteItemIdList", "validItemIdList", "memo");
        for (String key : personDetailInfoMap.keySet()) {
            if (fixKeyList.contains(key)) {
                continue;
            }
            count++;
        }
        List<String> waitDeleteItemIdList = (List<String>) personDetailInfoMap.get("waitDeleteItemIdList");
        return count > 0 || !SITListUtil.isEmpty(waitDeleteItemIdList);
    }

    /**
     * A new adjustment-data row is made only for a non-null value that is not Integer 0. The item
     * is recorded for deletion in every case. Example: a value of 0 deletes the stored row and
     * adds none.
     */
    private static void assemblePersonAdjustDataObjs(Long taskId, HRBaseServiceHelper adjustDataHelper, Long insuranceFileId, Object value, Long itemId, List<DynamicObject> personAdjustDataList, Map<Long, List<Long>> personAdjustItemMap) {
        if (value != null && !Objects.equals(value, 0)) {
            // 创建人员调整数据对象
            DynamicObject adjustDataObj = adjustDataHelper.generateEmptyDynamicObject();
            adjustDataObj.set("sinsurfile", insuranceFileId);
            adjustDataObj.set("sinsurtask", taskId);
            adjustDataObj.set("insuranceitem", itemId);
            adjustDataObj.set("adjvalue", value);
            personAdjustDataList.add(adjustDataObj);
        }
        List<Long> itemIdList = personAdjustItemMap.computeIfAbsent(insuranceFileId, list -> new ArrayList<>(10));
        itemIdList.add(itemId);
    }

    /**
     * 更新数据至数据库表
     */
    private static void updateData(Long taskId, List<DynamicObject> socInsuranceAdjustDataRecordDys, List<DynamicObject> calPersonInfoDys, List<DynamicObject> newInsuranceAdjustDataRecords, List<DynamicObject> personAdjustDataList, Map<Long, List<Long>> personAdjustItemMap) {
        // TX.requiresNew opens a transaction of its own, so this save commits or rolls back
        // independently of any transaction the caller holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            HRBaseServiceHelper socInsuranceAdjRecordHelper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
            HRBaseServiceHelper adjustDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
            if (!CollectionUtils.isEmpty(calPersonInfoDys)) {
                // Writes back the calculation-person objects whose entries were changed in
                // saveAdjustData.
                socInsuranceAdjRecordHelper.save(calPersonInfoDys.toArray(new DynamicObject[0]));
            }
            if (newInsuranceAdjustDataRecords != null && !newInsuranceAdjustDataRecords.isEmpty()) {
                socInsuranceAdjRecordHelper.save(newInsuranceAdjustDataRecords.toArray(new DynamicObject[0]));
            }
            // Existing records carry the modifier, memo and detail rows added during the save.
            socInsuranceAdjRecordHelper.update(socInsuranceAdjustDataRecordDys.toArray(new DynamicObject[0]));
            // Old adjustment data for the touched file and item pairs is deleted before the new
            // rows are saved, so each pair ends with at most the newly built row.
            deleteExistAdjustData(taskId, adjustDataHelper, personAdjustItemMap);
            adjustDataHelper.save(personAdjustDataList.toArray(new DynamicObject[0]));
            logger.info("AdjustDataService.saveAdjustData: save successfully.");
            // The operation log is written after commit, so the success entry is recorded only for
            // a committed save.
            txHandle.commit();
            SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo(), HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo()));
        } catch (Exception e) {
            // On any failure: a failure log is written, the transaction is marked for rollback,
            // and the exception is rethrown as a KDBizException. The finally block always closes
            // the handle.
            SITLogServiceHelper.addLog("hcsi", "hcsi_calperson", HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo(), HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(HCSIErrInfoEnum.ADJUST_DATA_OPERATE_NAME.getErrInfo()));
            txHandle.markRollback();
            logger.error("AdjustDataService.saveAdjustData save error: ", e);
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * The query below combines all file ids and all item ids, so it also matches pairs that were
     * never touched together. Each row is checked against its own file's list before deletion.
     * Example: file A with items [1] and file B with items [2] can return A with item 2, which is
     * kept.
     */
    private static void deleteExistAdjustData(Long sinsurtask, HRBaseServiceHelper adjustDataHelper, Map<Long, List<Long>> personAdjustItemMap) {
        Set<Long> salaryFileIdList = personAdjustItemMap.keySet();
        Set<Long> itemIdSet = new HashSet<>(16);
        for (List<Long> items : personAdjustItemMap.values()) {
            itemIdSet.addAll(items);
        }
        QFilter filter = new QFilter("sinsurtask.id", "=", sinsurtask);
        filter.and("sinsurfile.id", "in", salaryFileIdList);
        filter.and("insuranceitem.id", "in", itemIdSet);
        DynamicObjectCollection adjustDataObjs = adjustDataHelper.queryOriginalCollection("id,sinsurfile.id,insuranceitem.id", new QFilter[]{filter});
        // Returns early when nothing stored matches, so delete is not called.
        if (SITListUtil.isEmpty(adjustDataObjs)) {
            return;
        }
        List<Long> existAdjustDataIdList = new ArrayList<>(10);

        for (DynamicObject adjustDataObj : adjustDataObjs) {
            long salaryFileId = adjustDataObj.getLong("sinsurfile.id");
            long itemId = adjustDataObj.getLong("insuranceitem.id");
            long id = adjustDataObj.getLong("id");
            List<Long> itemIdList = personAdjustItemMap.get(salaryFileId);
            if (!SITListUtil.isEmpty(itemIdList) && itemIdList.contains(itemId)) {
                existAdjustDataIdList.add(id);
            }
        }
        // Deletes in one call only the ids of rows whose file and item pair was actually recorded.
        adjustDataHelper.delete(existAdjustDataIdList.toArray());
    }

    /**
     * 获取社保属性字段的编码，名称和含义
     *
     * @return 社保属性字段的编码，名称和含义的映射
     */
    public static Map<String, InsurTypeAttrEntity> getInsurTypeAttrFieldKeyAndEntityMap() {
        // Maps each configured field key to its insurance-type attribute (id, number, name).
        // Attributes without a field key are left out.
        Map<Long, String> insurTypeAttrIdAndFieldKeyMap = getInsurTypeIdAndAttFieldKeyInTmpMap();
        List<DynamicObject> insurancePropDys = AdjustDataHelper.queryInsurPropBy(insurTypeAttrIdAndFieldKeyMap.keySet());
        Map<String, InsurTypeAttrEntity> insurTypeAttrFieldKeyAndEntityMap = new HashMap<>(8);
        for (DynamicObject insurancePropDy : insurancePropDys) {
            InsurTypeAttrEntity insurTypeAttrEntity = new InsurTypeAttrEntity(insurancePropDy.getLong("id"), insurancePropDy.getString("number"), insurancePropDy.getString("name"));
            String fieldKey = insurTypeAttrIdAndFieldKeyMap.get(insurTypeAttrEntity.getId());
            if (fieldKey != null) {
                insurTypeAttrEntity.setFieldKey(fieldKey);
                insurTypeAttrFieldKeyAndEntityMap.put(fieldKey, insurTypeAttrEntity);
            }
        }
        return insurTypeAttrFieldKeyAndEntityMap;
    }

    private static Map<Long, String> getInsurTypeIdAndAttFieldKeyInTmpMap() {
        // A BiMap keeps both the attribute ids and the field keys unique. Guava's put throws
        // IllegalArgumentException when a value is already bound to another key, which the checks
        // below avoid.
        BiMap<Long, String> insurTypeAttrIdAndFieldKeyMap = HashBiMap.create(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insurfieldcfg");
        QFilter filter = new QFilter("id", "=", 1010L);
        DynamicObject cfgDy = helper.loadDynamicObject(filter.toArray());
        if (cfgDy != null) {
            DynamicObjectCollection dynamicObjectCollection = cfgDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                String cfgField = entry.getString("cfgfield");
                long insurTypeAttrId = entry.getLong("insurancetypeattr.id");
                // An entry is added only when it has a field, a non-zero attribute id, and neither
                // that id nor that trimmed field has been added yet, so the first configured entry
                // wins.
                boolean isNeedAdd = HRStringUtils.isNotEmpty(cfgField) && insurTypeAttrId != 0L
                        && !insurTypeAttrIdAndFieldKeyMap.containsKey(insurTypeAttrId)
                        && !insurTypeAttrIdAndFieldKeyMap.containsValue(cfgField.trim());
                if (isNeedAdd) {
                    insurTypeAttrIdAndFieldKeyMap.put(insurTypeAttrId, cfgField.trim());
                }
            }
        }
        // Falls back to the four default mappings when the configuration is missing or yields
        // nothing.
        if (insurTypeAttrIdAndFieldKeyMap.isEmpty()) {
            insurTypeAttrIdAndFieldKeyMap = getDefaultInsurTypeAttrIdAndFieldKeyMap();
        }
        // 检查是否存在该字段，不存在则移除
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("hcsi_sinsuradjrecmd").getProperties();
        insurTypeAttrIdAndFieldKeyMap.values().removeIf(fieldKey -> !properties.containsKey(fieldKey));
        return insurTypeAttrIdAndFieldKeyMap;
    }

    /**
     * Default mapping from the four payment and compensation attributes, employee and company
     * side, to the field keys of the record entity.
     */
    private static BiMap<Long, String> getDefaultInsurTypeAttrIdAndFieldKeyMap() {
        // 存默认配置
        BiMap<Long, String> insurTypeAttrIdAndFieldKeyMap = HashBiMap.create(16);
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.PAY_AMOUNT_OF_EMPLOYEE.getId(), "paybyemployee");
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.PAY_AMOUNT_OF_COMPANY.getId(), "paybycompany");
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.COMP_AMOUNT_OF_EMPLOYEE.getId(), "compbyemployee");
        insurTypeAttrIdAndFieldKeyMap.put(InsurTypeAttrEnum.COMP_AMOUNT_OF_COMPANY.getId(), "compbycompany");
        return insurTypeAttrIdAndFieldKeyMap;
    }

    public void exportAdjustData(Long taskId, String pageId, IFormView view, List<String> idStrList) {
        // Keeps 500 rows in memory while writing; try-with-resources closes the workbook on every
        // path.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            String searchText = AdjustDataHelper.getCacheSearchText(taskId, pageId);
            // Long.valueOf throws NumberFormatException for a non-numeric id; the catch below
            // turns this into an error notification.
            List<Long> fileIdList = idStrList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            // 查询导出人员险种信息(根据任务过滤险种)
            Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId, pageId);
            // 获取所有调整数据类型的人员ID
            List<Long> adjustDataFileIdList = AdjustDataHelper.getAdjustDataFileIdList(taskId, fileIdList);
            // 过滤模板中导出的人员ID存在调整数据的情况 人员 ---》 调整数据
            if (SITListUtil.isEmpty(adjustDataFileIdList)) {
                return;
            }
            // 查询计算结果计数
            int count = AdjustDataHelper.getCalPersonDyObjCount(fileIdList, searchText, taskId);
            // 定位当前人员信息  文件编号---》当前人员信息Map
            Map<String, Map<String, String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(count);
            Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
            logger.info("getPersonDataMap begin");
            long start = System.currentTimeMillis();
            // Fills itemDataMap (file id to item id to value) and matchPersonDataMap (file number
            // to row fields) in place.
            AdjustDataHelper.assemblePersonAdjustDataMap(fileIdList, itemDataMap, matchPersonDataMap, taskId, pageId, count, 1, searchText);
            logger.info("assemblePersonAdjustDataMap end cost:{} ms", System.currentTimeMillis() - start);
            // No file is produced when no person matched.
            if (matchPersonDataMap.size() == 0) {
                return;
            }
            // The eight-digit yyyyMMdd string keeps only its last four digits, MMdd, for the file
            // name.
            String dd = SITDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            String exportFileName = MessageFormat.format(ResManager.loadKDString("社保调整数据_{0}.xlsx", "AdjustDataService_0", SYSTEM_TYPE, new Object[0]), dd);
            createAdjustDataSheet(wb, itemMap, itemDataMap, matchPersonDataMap);
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            logger.error("CalResultCoverImportService  error ", exception);
            String str = ResManager.loadKDString("引出失败", "AdjustDataService_1", SYSTEM_TYPE, new Object[0]);
            // The error is shown on the form view and not rethrown, so callers cannot see that the
            // export failed.
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        // The workbook is stored and a URL is returned; the download starts only when that URL is
        // not empty.
        String url = ExcelHelper.storeFile(wb, fileName);
        if (SITStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    private void createAdjustDataSheet(SXSSFWorkbook wb, Map<Long, Map<String, Object>> itemMap, Map<Long, Map<Long, Object>> itemDataMap, Map<String, Map<String, String>> matchPersonDataMap) {
        String sheetName = ResManager.loadKDString("调整数据", "AdjustDataService_2", SYSTEM_TYPE, new Object[0]);
        // A window size of -1 tells SXSSF to keep every row of this sheet in memory.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        sheet.setRandomAccessWindowSize(-1);
        // Column widths and the header in row 0 come before the data, which starts at row 1.
        setSheetColumnWidth(sheet, itemMap);
        writeExportHeadRow(sheet, itemMap);
        if (matchPersonDataMap.size() > 0) {
            writeAdjustData(sheet, matchPersonDataMap, itemDataMap, itemMap);
        }
    }

    /**
     * Writes one row per matched person, starting at row 1 under the header. The first six cells
     * are fixed text; item cells follow in itemMap order, the same order the header uses.
     */
    public void writeAdjustData(SXSSFSheet sheet, Map<String, Map<String, String>> matchPersonDataMap, Map<Long, Map<Long, Object>> itemDataMap, Map<Long, Map<String, Object>> itemMap) {
        int dataIndex = 1;
        for (Map.Entry<String, Map<String, String>> entry : matchPersonDataMap.entrySet()) {
            Map<String, String> personMap = entry.getValue();
            // Long.parseLong throws when a person map lacks sinsurfile or holds a non-numeric
            // value.
            Long fileId = Long.parseLong(personMap.get("sinsurfile"));

            Map<Long, Object> valueMap = itemDataMap.get(fileId);
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            String sinsurstd = personMap.get("sinsurstd");
            String calstatusname = personMap.get("calstatusname");
            String memo = personMap.get("memo");
            createCell(row, 0, fileNumber, name, empNumber, sinsurstd, calstatusname, memo);
            addItemRowData(row, itemMap, valueMap);
        }
    }

    /**
     * Item cells start at column 6, after the fixed columns. A cell is created for every item even
     * without a value, so columns stay aligned with the header.
     */
    private void addItemRowData(SXSSFRow row, Map<Long, Map<String, Object>> itemMap, Map<Long, Object> value) {
        int index = 6;
        for (Map.Entry<Long, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            SXSSFCell itemCell = row.createCell(index++);
            Long itemId = itemEntry.getKey();
            Map<String, Object> itemInfo = itemEntry.getValue();
            int scale = (Integer) itemInfo.get("scale");
            if (value != null && value.get(itemId) != null) {
                // The value is truncated to the item's scale and not rounded. Example: 12.349 with
                // scale 2 becomes the text 12.34.
                BigDecimal showValue = new BigDecimal(value.get(itemId).toString()).setScale(scale, BigDecimal.ROUND_DOWN);
                itemCell.setCellValue(showValue.toPlainString());
            }
        }
    }

    /**
     * All header cells share one grey, bordered, text-format style. Each header cell gets a
     * comment describing the expected input: text for the six fixed columns, and for item columns
     * a message chosen by the item's dataType.
     */
    public void writeExportHeadRow(SXSSFSheet sheet, Map<Long, Map<String, Object>> itemMap) {
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        SXSSFRow headRow = sheet.createRow(0);
        // 创建第一行
        CellStyle headColumnStyle = getColumnStyle(2, SITShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        createCell(0, headRow, ResManager.loadKDString("档案编号", "AdjustDataService_3", SYSTEM_TYPE, new Object[0]), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(1, headRow, ResManager.loadKDString("姓名", "AdjustDataService_4", SYSTEM_TYPE, new Object[0]), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(2, headRow, ResManager.loadKDString("工号", "AdjustDataService_5", SYSTEM_TYPE, new Object[0]), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(3, headRow, ResManager.loadKDString("参保标准", "AdjustDataService_6", SYSTEM_TYPE, new Object[0]), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(4, headRow, ResManager.loadKDString("状态", "AdjustDataService_7", SYSTEM_TYPE, new Object[0]), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        createCell(5, headRow, ResManager.loadKDString("备注", "AdjustDataService_8", SYSTEM_TYPE, new Object[0]), drawingPatriarch, headColumnStyle, SITShowType.TEXT.getCode());
        int index = 6;
        for (Map.Entry<Long, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            createCell(index++, headRow, itemEntry.getValue().get("itemName") + "", drawingPatriarch, headColumnStyle, itemEntry.getValue().get("dataType") + "");
        }
    }

    /**
     * Creates a header cell with its text, a format comment and the shared style.
     */
    private SXSSFCell createCell(int index, SXSSFRow headRow, String name, SXSSFDrawing
            drawingPatriarch, CellStyle columnStyle, String dataType) {
        SXSSFCell cell = headRow.createCell(index);
        cell.setCellValue(name);
        cell.setCellComment(getComment(drawingPatriarch, cell, dataType));
        cell.setCellStyle(columnStyle);
        return cell;
    }

    /**
     * Writes the values into consecutive cells starting at startIndex, without any style.
     */
    private void createCell(SXSSFRow row, int startIndex, String... values) {
        for (String value : values) {
            SXSSFCell cell = row.createCell(startIndex++);
            cell.setCellValue(value);
        }
    }

    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // 创建xlsx用的批注对象
        Comment comment = drawingPatriarch
                .createCellComment(new XSSFClientAnchor(cell.getColumnIndex(), cell.getRowIndex(),
                        cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(), cell.getRowIndex(),
                        cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * Amount and number types ask for a number, the date type asks for a YYYY-MM-DD date, and
     * anything else, including an unknown type, asks for text.
     */
    private String assembleCommentText(String dataType) {
        String text;
        if (SITShowType.AMOUNT.getCode().equals(dataType) || SITShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。", "CalResultCoverImportService_59", SYSTEM_TYPE, new Object[0]);
        } else if (SITShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写YYYY-MM-DD格式的日期。", "CalResultCoverImportService_60", SYSTEM_TYPE, new Object[0]);
        } else {
            text = ResManager.loadKDString("请填写文本格式。", "CalResultCoverImportService_61", SYSTEM_TYPE, new Object[0]);
        }
        return text;
    }

    /**
     * 设置 cell 的 style
     */
    public static CellStyle getColumnStyle(int precision, String columnType, HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
        // The amount type gets a numeric format with precision decimals; every other type gets the
        // text format. Borders are hair lines only when needBoard is set. setHidden hides formulas
        // when the sheet is protected.
        CellStyle headColumnStyle = wb.createCellStyle();
        short format;
        DataFormat dataFormat = wb.createDataFormat();

        if (SITStringUtils.equals(SITShowType.AMOUNT.getCode(), columnType)) {
            String amountFormat = getAmountFormat(precision);
            format = dataFormat.getFormat(amountFormat);

        } else {
            format = dataFormat.getFormat("text");
        }
        headColumnStyle.setDataFormat(format);
        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }
        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * 获取金额类型的格式
     */
    private static String getAmountFormat(int precision) {
        // 准备格式化模板
        StringBuilder format = new StringBuilder("0");
        // Example: precision 2 builds 0.00; precision 0 or a negative value builds 0.
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    private void setSheetColumnWidth(SXSSFSheet sheet, Map<Long, Map<String, Object>> itemMap) {
        // 预设前六列
        for (int i = 0; i < 6; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
        int itemIndex = 6;
        for (Map.Entry<Long, Map<String, Object>> item : itemMap.entrySet()) {
            String itemName = item.getValue().get("itemName") + "";
            // Each item column is sized from the byte length of its item name.
            sheet.setColumnWidth(itemIndex++, calcColumnWidth(itemName));
        }
    }

    private static int calcColumnWidth(String caption) {
        // POI measures column width in 1/256 of a character, so each UTF-8 byte adds one
        // character's width. A two-character CJK name is 6 bytes, giving 1536. POI rejects widths
        // above 255 characters with an IllegalArgumentException.
        return 256 * caption.getBytes(StandardCharsets.UTF_8).length;
    }

    public static Map<String, Object> getExtParams(String pageId, String opKey) {
        // Returns an empty map when the list view for pageId is not in the session.
        IFormView calPersonListView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (calPersonListView != null) {
            List<Long> insuredStandardVIds = InsuranceStandardService.getInsurStdVIdsOfCalPerson(calPersonListView.getFormShowParameter().getCustomParams());
            Long taskId = (Long) calPersonListView.getFormShowParameter().getCustomParam("taskId");
            HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurtask");
            DynamicObject taskDy = helper.loadSingle(taskId);
            // Item ids come from the task's multi-select insurance item field.
            Set<Long> insuranceItemIds = SocialInsuranceCalHelper.getMulBaseDataIdsInTask(taskDy, "mulinsuranceitem");
            Map<String, Object> extParamMap = new HashMap<>(16);
            // taskId, the item ids, the standard versions and opKey are added only when the task
            // has items; parentPageId is always added.
            if (!insuranceItemIds.isEmpty()) {
                extParamMap.put("insuranceItemIds", insuranceItemIds);
                extParamMap.put("insuredStandardVIds", insuredStandardVIds);
                extParamMap.put("taskId", taskId);
                extParamMap.put("opKey", opKey);
            }
            extParamMap.put("parentPageId", pageId);
            return extParamMap;
        }
        return Collections.emptyMap();
    }

    /**
     * Adds one decimal import column per insurance item, keyed by item number, and sets both scale
     * and precision to the item's scale (2 when it has none). Items with a null value object are
     * skipped, and a null argument means nothing is added.
     */
    public static void createExcelDynamicColumn(Map<String, InsuranceItemVo> itemInfoMap, List<String> fields, Map<String, Map<String, Object>> properties) {
        if (itemInfoMap == null || fields == null || properties == null) {
            return;
        }
        // 填充动态列
        for (Map.Entry<String, InsuranceItemVo> insuranceItemEntry : itemInfoMap.entrySet()) {
            String number = insuranceItemEntry.getKey();
            InsuranceItemVo insuranceItemVo = insuranceItemEntry.getValue();
            if (insuranceItemVo == null) {
                continue;
            }
            String name = insuranceItemVo.getName();
            fields.add(number);
            Map<String, Object> property = new HashMap<>(10);
            property.put("DisplayName", name);
            property.put("InputType", "decimal");
            Map<String, Integer> decimalMap = new HashMap<>(2);
            Integer scale = insuranceItemVo.getScale();
            scale = scale == null ? 2 : scale;
            decimalMap.put("scale", scale);
            decimalMap.put("precision", scale);
            property.put("DecimalFormat", decimalMap);
            property.put("PropType", null);
            property.put("MustInput", Boolean.FALSE);
            property.put("InputDesc", HCSIErrInfoEnum.ADJUST_DATA_IMPORT_EXT_FIELD_DESC.getErrInfo());
            properties.put(number, property);
        }
    }

    public static Map<String, InsuranceItemVo> getSInsuranceItemDys(AbstractEventArgs args) {
        // Reads the item map through getExtParamMap, which builds and caches it on args when it is
        // absent.
        return (Map<String, InsuranceItemVo>) getExtParamMap(args).getOrDefault("itemInfoMap", Collections.emptyMap());
    }

    public static Map<String, InsuranceItemVo> getItemInfoMap(Map<String, Object> extParamMap) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("sitbs_insuranceitem");
        // Only items whose insurance-type attribute has an adjustment data source are candidates.
        QFilter filter = new QFilter("insurancetypeattr.datasrc", "in", AdjustDataConstants.ADJUST_DATA_SRC);
        if (extParamMap != null) {
            // Prefers item ids taken from the calculation persons this user is authorized to see;
            // otherwise uses the task's item ids carried in the parameters. With no parameters at
            // all, no id filter is added.
            Optional<Collection<Long>> itemIdsOp = getInsuranceItemIds(extParamMap.get("taskId"), (String) extParamMap.get("opKey"));
            if (itemIdsOp.isPresent()) {
                filter.and("id", "in", itemIdsOp.get());
            } else {
                @SuppressWarnings("unchecked")
                Set<Long> insuranceItemIds = (Set<Long>) extParamMap.getOrDefault("insuranceItemIds", Collections.emptySet());
                filter.and("id", "in", insuranceItemIds);
            }
        }
        // Sorted by group number and then item number; the LinkedHashMap below keeps this order
        // for the import columns.
        List<DynamicObject> itemDys = helper.queryOriginalCollection("id,name,number,dataround.id,datatype.id,dataprecision.scale,group.currency.amtprecision", filter.toArray(), "group.number asc,number asc");
        if (itemDys != null && !itemDys.isEmpty()) {
            Map<String, InsuranceItemVo> itemInfoMap = new LinkedHashMap<>(itemDys.size());
            for (DynamicObject itemDy : itemDys) {
                long dataTypeId = itemDy.getLong("datatype.id");
                int itemScale = itemDy.getInt("dataprecision.scale");
                int typeScale = itemDy.getInt("group.currency.amtprecision");
                // Amount-type items take their scale from the group currency's amount precision;
                // all other items use their own data precision.
                Integer scale = (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) ? typeScale : itemScale;
                long roundId = itemDy.getLong("dataround.id");
                Integer round = DataRoundEnum.roundById(roundId);
                InsuranceItemVo insuranceItemVo = new InsuranceItemVo(itemDy.getLong("id"), itemDy.getString("name"), itemDy.getString("number"), round, scale);
                // Keyed by item number; if two items share a number, the later one wins.
                itemInfoMap.put(itemDy.getString("number"), insuranceItemVo);
            }
            return itemInfoMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 获取有权限的计算人员中可调整的险种ID
     */
    private static Optional<Collection<Long>> getInsuranceItemIds(Object taskId, String opKey) {
        // Returns empty, so the caller falls back to the task's items, in four cases: there are no
        // permission filters, no authorized person exists, more than 1000 persons are authorized,
        // or no adjustable entry is found.
        List<QFilter> authorizedCalPersonQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", "hcsi_calperson", opKey);
        if (authorizedCalPersonQFilters == null || authorizedCalPersonQFilters.size() == 0) {
            return Optional.empty();
        }
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        // Every permission filter is ANDed with the task filter.
        authorizedCalPersonQFilters.forEach(filter::and);
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_calperson");
        int calPersonSize = helper.count("hcsi_calperson", filter.toArray());
        if (calPersonSize > 1000 || calPersonSize <= 0) {
            return Optional.empty();
        }
        // The query returns one row per entry, so each row's own data source is checked again in
        // memory before its item is collected.
        filter.and("entryentity.datasrc", "in", AdjustDataConstants.ADJUST_DATA_SRC);
        DynamicObjectCollection calPersonDys = helper.queryOriginalCollection("entryentity.insuranceitem.id,entryentity.datasrc", filter.toArray());
        if (calPersonDys != null && calPersonDys.size() > 0) {
            Set<Long> itemIds = calPersonDys.stream().filter(calPersonDy -> AdjustDataConstants.ADJUST_DATA_SRC.contains(calPersonDy.getString("entryentity.datasrc")))
                    .map(calPersonDy -> calPersonDy.getLong("entryentity.insuranceitem.id")).collect(Collectors.toSet());
            if (itemIds.size() > 0) {
                return Optional.of(itemIds);
            }
        }
        return Optional.empty();
    }

    /**
     * A null or empty string gives a new empty map; anything else is Base64-deserialized and cast
     * to a map.
     */
    public static Map<String, Object> getExtParamMap(String extParams) {
        Map<String, Object> extParamMap;
        if (!StringUtils.isEmpty(extParams)) {
            extParamMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(extParams);
        } else {
            extParamMap = new HashMap<>(0);
        }
        return extParamMap;
    }

    /**
     * Computes the item map only on the first call and writes the updated map back into args as
     * Base64. Later calls on the same args find itemInfoMap already present and do not query
     * again.
     */
    public static Map<String, Object> getExtParamMap(AbstractEventArgs args) {
        String extParams = args.getExtParams();
        Map<String, Object> extParamMap = getExtParamMap(extParams);
        Map<String, InsuranceItemVo> itemInfoMap = (Map<String, InsuranceItemVo>) extParamMap.get("itemInfoMap");
        if (itemInfoMap != null) {
            return extParamMap;
        }
        itemInfoMap = getItemInfoMap(extParamMap);
        extParamMap.put("itemInfoMap", itemInfoMap);
        extParams = SerializationUtils.serializeToBase64(extParamMap);
        args.setExtParams(extParams);
        return extParamMap;
    }

    /**
     * 按照险种精度和取整方式重写导出数据
     */
    public static void rebuildExportedData(List<Map<Integer, Map<String, Object>>> tplDataRows, Map<String, InsuranceItemVo> allItemVoMap, Map<String, BigDecimal> calPersonItemInfoMap, Map<String, String> sinsurFileNumberAndRefMemo, Map<String, CellStyle> itemStyleMap) {
        // For each template row: finds the file number cell (key filenumberdb), the memo cell and
        // the cells of known insurance items, then replaces their values with this person's data.
        // Rows without a file number are left unchanged.
        String fileNumberVal;
        for (Map<Integer, Map<String, Object>> row : tplDataRows) {
            // Reset for each row, so a row without a file number cannot reuse the previous row's
            // values.
            fileNumberVal = null;
            Map<String, Object> memoMap = null;
            Map<String, Map<String, Object>> itemNumAndColInfo = new LinkedHashMap<>(16);
            for (Iterator<Map.Entry<Integer, Map<String, Object>>> iterator = row.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, Map<String, Object>> next = iterator.next();
                Map<String, Object> map = next.getValue();
                // Cells that are empty or null have no key and are skipped.
                if (map == null || map.isEmpty()) {
                    continue;
                }
                String colKey = (String) map.get("key");
                if ("filenumberdb".equals(colKey)) {
                    fileNumberVal = (String) map.get("val");
                } else if ("memo".equals(colKey)) {
                    memoMap = map;
                } else {
                    // Only columns whose key is a known item number are rewritten; other columns
                    // keep their template values.
                    if (allItemVoMap.containsKey(colKey)) {
                        itemNumAndColInfo.put(colKey, map);
                    }
                }
            }
            if (fileNumberVal == null || fileNumberVal.trim().length() == 0) {
                continue;
            }
            if (memoMap != null && !memoMap.isEmpty()) {
                // The memo is replaced by the file's own memo and becomes null when the file has
                // none.
                memoMap.put("val", sinsurFileNumberAndRefMemo.get(fileNumberVal));
            }
            for (Map.Entry<String, Map<String, Object>> entry : itemNumAndColInfo.entrySet()) {
                Map<String, Object> itemMap = entry.getValue();
                String insuranceItemNumber = entry.getKey();
                // Values are looked up under the key fileNumber,itemNumber.
                BigDecimal itemVal = calPersonItemInfoMap.get(fileNumberVal + "," + insuranceItemNumber);
                InsuranceItemVo insuranceItemVo = allItemVoMap.get(insuranceItemNumber);
                if (itemMap != null) {
                    if (itemVal != null) {
                        // Without a known scale the value is rounded half up to 2 decimals;
                        // otherwise the item's scale and rounding mode are used. Example: 12.345
                        // with no scale gives 12.35.
                        itemVal = (insuranceItemVo == null || insuranceItemVo.getScale() == null) ? itemVal.setScale(2, BigDecimal.ROUND_HALF_UP) : itemVal.setScale(insuranceItemVo.getScale(), insuranceItemVo.getRound());
                        itemMap.put("val", String.valueOf(itemVal));
                    }
                    // Marked numeric, and given the item's style when one exists, even if the
                    // person has no value for that item.
                    itemMap.put("isNumber", "Y");
                    CellStyle newCellStyle = itemStyleMap.get(insuranceItemNumber);
                    if (newCellStyle != null) {
                        itemMap.put("style", newCellStyle);
                    }
                }
            }
        }
    }
}
