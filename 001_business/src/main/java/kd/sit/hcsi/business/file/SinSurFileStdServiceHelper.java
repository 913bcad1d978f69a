/*
 * Supplies the lookups and checks used when files get insurance standards and base amounts. It
 * finds a company's place of welfare and standard references, and loads standard versions grouped
 * by business object and sorted by effective date. It reads limit values and rounding codes from a
 * standard for a person's dimensions. It also detects when a person is insured for the same
 * welfare type in another normal-contribution file over overlapping dates, and it builds new or
 * changed base objects and saves history changes. Version lists come from groupVersions and are
 * searched by getCoverVersion; person dimensions come from querySinSurPersonVersion and are
 * compared in matchPersonDimension.
 */
package kd.sit.hcsi.business.file;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseParamAbstract;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

/**
 * 档案参保标准、参保基数服务：参保标准（版本、维度、上下限、舍位）、参保单位关联参保标准、
 * 同一险种重复参保校验及参保基数的生成
 */
public class SinSurFileStdServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdServiceHelper.class);

    /**
     * 缴费基数字段与保险类别属性（key：字段名，value：保险类别属性id），与参数校验共用同一份
     */
    public static final Map<String, Long> FILED_INSURANCE_TYPE_ATTR_MAP = SinSurFileBaseParamAbstract.COLUMN_INSURANCE_TYPE_ATTR_MAP;

    /**
     * 缴费基数上下限字段与保险类别属性（key：字段名，value：保险类别属性id）
     */
    public static final Map<String, Long> SYSTEM_WELFARE_TYPE_MAP = new HashMap<>(8);

    /**
     * 标准未指定维度时，按社保人员的这些字段匹配
     */
    private static final String[] PERSON_DIMENSIONS = {"registertype", "category"};

    /**
     * Entity names that also serve as keys of the per-person data maps and of the conflict maps
     * returned by the list validation.
     */
    private static final String SIN_SUR_FILE = "hcsi_sinsurfile";

    private static final String SIN_SUR_BASE = "hcsi_sinsurbase";

    static {
        // Filled once at class load: the four limit fields map to the employee and company upper
        // and lower base attributes.
        SYSTEM_WELFARE_TYPE_MAP.put("personalupperlimit", InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId());
        SYSTEM_WELFARE_TYPE_MAP.put("personallowerlimit", InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId());
        SYSTEM_WELFARE_TYPE_MAP.put("companyupperlimit", InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId());
        SYSTEM_WELFARE_TYPE_MAP.put("companylowerlimit", InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId());
    }

    private SinSurFileStdServiceHelper() {
    }

    /**
     * 默认失效日期（与历史模型保存的最大失效日期一致）
     */
    public static Date generateBsledDate() {
        return BaseDataHisHelper.getMaxBsled();
    }

    /**
     * 参保单位的参保地id
     */
    public static Long queryPlaceOfWelfareId(long welfarePayerId) {
        // Returns null when the company is missing or has no place of welfare, because such ids
        // are left out of the map.
        return queryPlaceOfWelfareIds(Collections.singleton(welfarePayerId)).get(welfarePayerId);
    }

    /**
     * 参保单位的参保地id（key：参保单位id，value：参保地id）
     */
    public static Map<Long, Long> queryPlaceOfWelfareIds(Set<Long> welfarePayerIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (welfarePayerIds == null || welfarePayerIds.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfarepayer");
        // One query covers all ids. Companies whose place-of-welfare id is 0 are skipped, so an
        // absent key means the company has no place of welfare.
        DynamicObject[] welfarePayers = helper.query("id,placeofwelfare", new QFilter[]{new QFilter("id", "in", welfarePayerIds)});
        for (DynamicObject welfarePayer : welfarePayers) {
            long placeOfWelfareId = welfarePayer.getLong("placeofwelfare.id");
            if (placeOfWelfareId != 0L) {
                result.put(welfarePayer.getLong("id"), placeOfWelfareId);
            }
        }
        return result;
    }

    /**
     * 各福利类别是否配置了各保险类别属性的险种（配置了才可录入对应缴费基数）；每个福利类别、属性都有值
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(Collection<Long> welfareTypeIds, Collection<Long> attrIds) {
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(16);
        if (welfareTypeIds == null || welfareTypeIds.isEmpty()) {
            return result;
        }
        // Items are looked up once for all welfare types. Example: types {1,2} and attributes
        // {a,b}, where only type 1 has an item for a, give {1:{a:true,b:false},
        // 2:{a:false,b:false}}.
        Map<Long, Map<Long, DynamicObject>> insuranceItems = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, DynamicObject> attrItems = insuranceItems.get(welfareTypeId);
            Map<Long, Boolean> attrSetting = new HashMap<>(attrIds.size());
            for (Long attrId : attrIds) {
                attrSetting.put(attrId, attrItems != null && attrItems.get(attrId) != null);
            }
            result.put(welfareTypeId, attrSetting);
        }
        return result;
    }

    /**
     * 参保标准的版本（key：参保标准id，value：按生效日期排序的版本，含分录）
     */
    public static Map<Long, List<DynamicObject>> querySinSurStdVersions(Set<Long> sinSurStdIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (sinSurStdIds == null || sinSurStdIds.isEmpty()) {
            return result;
        }
        // Only non-current versions with status C and an effective data status are loaded; they
        // are grouped by boid and sorted by bsed.
        QFilter filter = new QFilter("boid", "in", sinSurStdIds);
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("status", "=", "C");
        filter.and("datastatus", "in", SITBaseConstants.getEffectStatus());
        DynamicObject[] versions = new HRBaseServiceHelper("sitbs_sinsurstd").loadDynamicObjectArray(filter.toArray());
        return groupVersions(versions, "boid");
    }

    /**
     * 日期所在的参保标准版本，无则为null
     */
    public static DynamicObject querySinSurStdVersion(Date date, long sinSurStdId) {
        // get returns null when the standard has no such versions, and getCoverVersion then
        // returns null as well.
        List<DynamicObject> versions = querySinSurStdVersions(Collections.singleton(sinSurStdId)).get(sinSurStdId);
        return getCoverVersion(date, versions);
    }

    /**
     * 参保单位关联参保标准的版本（key：参保单位id，value：按生效日期排序的版本，含多选的参保标准）
     */
    public static Map<Long, List<DynamicObject>> queryWelfarePayerSinSurStd(Set<Long> welfarePayerIds) {
        if (welfarePayerIds == null || welfarePayerIds.isEmpty()) {
            return new HashMap<>(16);
        }
        // Same version rules as the standard query plus enable 1, grouped by company id.
        QFilter filter = new QFilter("welfarepayer", "in", welfarePayerIds);
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("datastatus", "in", SITBaseConstants.getEffectStatus());
        DynamicObject[] versions = new HRBaseServiceHelper("sitbs_coanddimref").loadDynamicObjectArray(filter.toArray());
        return groupVersions(versions, "welfarepayer.id");
    }

    /**
     * 参保单位在该日期生效的关联参保标准版本，无则为null
     */
    public static DynamicObject queryCoandDimRef(Date bsed, Long welfarePayerId) {
        if (bsed == null || welfarePayerId == null) {
            return null;
        }
        List<DynamicObject> versions = queryWelfarePayerSinSurStd(Collections.singleton(welfarePayerId)).get(welfarePayerId);
        return getCoverVersion(bsed, versions);
    }

    /**
     * 参保单位在该日期可用的参保标准（已审核、已启用、在组织范围内），无则为null
     */
    public static List<DynamicObject> querySinSurStd(Date bsed, long welfarePayerId, QFilter orgBaseDataFilter) {
        // Standards come from the multi-select mulsinsurstd of the reference version covering
        // bsed. Each one is then reloaded and kept only if it has status C, is enabled and, when
        // given, lies inside orgBaseDataFilter.
        DynamicObject coandDimRef = queryCoandDimRef(bsed, welfarePayerId);
        if (coandDimRef == null) {
            return null;
        }
        List<Long> sinSurStdIds = new ArrayList<>(10);
        for (DynamicObject mulSinSurStd : coandDimRef.getDynamicObjectCollection("mulsinsurstd")) {
            sinSurStdIds.add(mulSinSurStd.getLong("fbasedataid.id"));
        }
        if (sinSurStdIds.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", sinSurStdIds);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        QFilter[] filters = orgBaseDataFilter == null ? filter.toArray() : new QFilter[]{filter, orgBaseDataFilter};
        DynamicObject[] sinSurStds = new HRBaseServiceHelper("sitbs_sinsurstd").loadDynamicObjectArray(filters);
        // Returns null rather than an empty list when nothing qualifies, like the other misses
        // above.
        return sinSurStds == null || sinSurStds.length == 0 ? null : new ArrayList<>(Arrays.asList(sinSurStds));
    }

    /**
     * 人员在该参保地、该日期生效的社保人员版本（含标准维度字段），无则为null
     */
    public static DynamicObject querySinSurPersonVersion(Date date, long personId, Long placeOfWelfareId) {
        if (date == null || placeOfWelfareId == null) {
            return null;
        }
        QFilter filter = new QFilter("person", "=", personId);
        filter.and("placeofwelfare", "=", placeOfWelfareId);
        filter.and("datastatus", "in", SITBaseConstants.getEffectStatus());
        // Both ends are inclusive, bsed <= date <= bsled; if several versions match, the first row
        // returned is used.
        filter.and("bsed", "<=", date);
        filter.and("bsled", ">=", date);
        DynamicObject[] versions = new HRBaseServiceHelper("hcsi_sinsurperson").loadDynamicObjectArray(filter.toArray());
        return versions == null || versions.length == 0 ? null : versions[0];
    }

    /**
     * 参保标准中各福利类别的系统值（如缴费基数上下限）；标准维度的险种按人员维度取唯一匹配行
     *
     * @return key：福利类别id，value：（key：保险类别属性id，value：值），每个福利类别都有（可能为空的）值
     */
    public static Map<Long, Map<Long, String>> parseSinSurStd(List<Long> welfareTypeIds, Map<String, Long> systemMap,
                                                            DynamicObject sinSurStdVersion, long personId, Long placeOfWelfareId, Date date) {
        // Every welfare type gets a map, empty when the standard has no entry for it, so callers
        // can look up any type without checking for null.
        Map<Long, Map<Long, String>> result = new HashMap<>(welfareTypeIds.size());
        DynamicObject sinSurPersonVersion = null;
        // The person version is queried at most once per call, and only when some entry uses
        // standard dimensions.
        boolean personQueried = false;
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, String> attrValues = new HashMap<>(systemMap.size());
            result.put(welfareTypeId, attrValues);
            DynamicObject stdEntry = getStdEntry(sinSurStdVersion, welfareTypeId);
            if (stdEntry == null) {
                continue;
            }
            boolean stdDim = stdEntry.getBoolean("isstddim");
            if (stdDim && !personQueried) {
                sinSurPersonVersion = querySinSurPersonVersion(date, personId, placeOfWelfareId);
                personQueried = true;
            }
            // For each attribute in systemMap, the sub-entry rows whose item has that attribute
            // are collected; when the entry uses dimensions, a row must also match the person.
            for (Long attrId : systemMap.values()) {
                List<DynamicObject> rows = new ArrayList<>(4);
                for (DynamicObject row : stdEntry.getDynamicObjectCollection("subentryentity")) {
                    if (row.getLong("insuritem.insurancetypeattr.id") == attrId
                            && (!stdDim || matchPersonDimension(row, stdEntry, sinSurPersonVersion))) {
                        rows.add(row);
                    }
                }
                // No row, or more than one row under dimensions, leaves the attribute unset;
                // without dimensions the first row is used. Example: under dimensions, upper-limit
                // rows for registertype 1 and 2 and a person with registertype 1 leave one row,
                // and its itemvalue 30000.00 is stored as "30000.00".
                if (rows.isEmpty() || (stdDim && rows.size() > 1)) {
                    continue;
                }
                BigDecimal itemValue = rows.get(0).getBigDecimal("itemvalue");
                if (itemValue != null) {
                    attrValues.put(attrId, itemValue.toPlainString());
                }
            }
        }
        return result;
    }

    /**
     * 参保标准是否为该险种项目设置了舍位方式
     */
    public static boolean isContainsTruncation(DynamicObject sinSurStdVersion, Long welfareTypeId, Long insuranceItemId) {
        // Returns true as soon as any sub-entry row of the item has a non-empty roundtype, and
        // false when the entry or the item is missing.
        for (DynamicObject row : getItemRows(getStdEntry(sinSurStdVersion, welfareTypeId), insuranceItemId)) {
            if (HRStringUtils.isNotEmpty(row.getString("roundtype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 该福利类别是否启用标准维度（按人员的维度取值）
     */
    public static boolean isStdDim(DynamicObject sinSurStdVersion, Long welfareTypeId) {
        DynamicObject stdEntry = getStdEntry(sinSurStdVersion, welfareTypeId);
        return stdEntry != null && stdEntry.getBoolean("isstddim");
    }

    /**
     * 险种项目的舍位方式（TruncationEnum 的编码）：标准维度时取与人员维度唯一匹配的行，匹配不到或不唯一时为null
     */
    public static String getTruncationCode(DynamicObject sinSurPersonVersion, DynamicObject sinSurStdVersion, boolean stdDim,
                                           Long welfareTypeId, Long insuranceItemId) {
        DynamicObject stdEntry = getStdEntry(sinSurStdVersion, welfareTypeId);
        List<DynamicObject> rows = getItemRows(stdEntry, insuranceItemId);
        // With dimensions, a null person, no match or two matches give null. Example: rows for
        // category X and Y and a person in X return X's roundtype as stored. Without dimensions,
        // the first non-empty roundtype among the item's rows is returned.
        if (stdDim) {
            if (sinSurPersonVersion == null) {
                return null;
            }
            DynamicObject matched = null;
            for (DynamicObject row : rows) {
                if (matchPersonDimension(row, stdEntry, sinSurPersonVersion)) {
                    if (matched != null) {
                        return null;
                    }
                    matched = row;
                }
            }
            return matched == null ? null : matched.getString("roundtype");
        }
        for (DynamicObject row : rows) {
            if (HRStringUtils.isNotEmpty(row.getString("roundtype"))) {
                return row.getString("roundtype");
            }
        }
        return null;
    }

    /**
     * 日期所在的版本，否则取在其后生效的第一个版本，否则为null（版本按生效日期升序）
     */
    public static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> versions) {
        // Expects bsed ascending and non-null dates. Returns the first version that starts or ends
        // on or after the date. Example: versions covering days 1–90 and 91–365 with date 130: the
        // first ends before it and the second ends after it, so the second is returned; date 400
        // gives null.
        for (DynamicObject version : versions) {
            if (bsed.compareTo(version.getDate("bsed")) <= 0 || bsed.compareTo(version.getDate("bsled")) <= 0) {
                return version;
            }
        }
        return null;
    }

    /**
     * 同一人员的其他正常缴纳的档案在[bsed, bsled]内是否已参保该福利类别
     *
     * @param bsled 为null表示不限
     * @return 已参保的档案（含编号），无则为null
     */
    public static DynamicObject welfareTypeInsuredFile(long sinSurFileId, long personIndexId, long welfareTypeId, Date bsed, Date bsled) {
        // 未关联人员索引的档案无法判断是否同一人员
        if (personIndexId <= 0L || bsed == null) {
            // A null bsed also ends the check, since the base query needs a start date.
            return null;
        }
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper(SIN_SUR_FILE);
        DynamicObject sinSurFile = fileHelper.queryOne("id,boid", sinSurFileId);
        // When the file is missing or has boid 0, its own id is used. Both ids are excluded below,
        // so no version of this file counts as another file.
        long sinSurFileBoId = sinSurFile == null || sinSurFile.getLong("boid") == 0L ? sinSurFileId : sinSurFile.getLong("boid");
        // Other files of the same person index must be current versions, must not have status E,
        // and must have sinsurstatus normal.
        QFilter fileFilter = new QFilter("personindexid", "=", personIndexId);
        fileFilter.and("iscurrentversion", "=", Boolean.TRUE);
        fileFilter.and("status", "!=", "E");
        fileFilter.and("sinsurstatus", "=", "normal");
        fileFilter.and("id", "not in", Arrays.asList(sinSurFileId, sinSurFileBoId));
        DynamicObject[] files = fileHelper.query("id,number,boid", fileFilter.toArray());
        if (files.length == 0) {
            return null;
        }
        Map<Long, DynamicObject> fileMap = new HashMap<>(files.length);
        for (DynamicObject file : files) {
            fileMap.put(file.getLong("id"), file);
        }
        // Overlap means the base ends on or after bsed and, when bsled is given, starts on or
        // before bsled. Example: checking days 10–20 against a base covering days 15–40 gives 40
        // >= 10 and 15 <= 20, so it conflicts.
        QFilter baseFilter = new QFilter("sinsurfile", "in", fileMap.keySet());
        baseFilter.and("welfaretype", "=", welfareTypeId);
        baseFilter.and("insured", "=", Boolean.TRUE);
        baseFilter.and("datastatus", "in", SITBaseConstants.getEffectStatus());
        baseFilter.and("bsled", ">=", bsed);
        if (bsled != null) {
            baseFilter.and("bsed", "<=", bsled);
        }
        DynamicObject[] bases = new HRBaseServiceHelper(SIN_SUR_BASE).query("sinsurfile,welfaretype,bsed,bsled", baseFilter.toArray());
        // Only the first conflicting base is used; its file comes from the map with id, number and
        // boid.
        return bases.length == 0 ? null : fileMap.get(bases[0].getLong("sinsurfile.id"));
    }

    /**
     * 同 welfareTypeInsuredFile，在已查询的人员参保数据（SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases）中校验
     *
     * @return 已参保的档案（含编号），无则为null
     */
    public static DynamicObject validateWelfareTypeInsuredFile(Date bsed, DynamicObject sinSurFile,
                                                               Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases,
                                                               Long welfareTypeId, Date bsled) {
        // Index 1 of the pair is the file; the base at index 0 is not returned here.
        DynamicObject[] conflict = findInsuredConflict(bsed, bsled, sinSurFile, personIndexSinSurBases, welfareTypeId);
        return conflict == null ? null : conflict[1];
    }

    /**
     * 档案保存或变为正常缴纳时，校验档案生效期间已参保的险种是否在同一人员其他正常缴纳的档案中也已参保
     *
     * @return key：档案boid，value：冲突的参保基数（hcsi_sinsurbase）及档案（hcsi_sinsurfile）；无冲突时为null
     */
    public static Map<Long, Map<String, DynamicObject>> validateWelfareTypeInsuredFile(List<DynamicObject> sinSurFiles) {
        // Only files whose sinsurstatus is normal are checked; with none, null is returned without
        // any query.
        List<DynamicObject> normalFiles = new ArrayList<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            if (HRStringUtils.equals("normal", sinSurFile.getString("sinsurstatus"))) {
                normalFiles.add(sinSurFile);
            }
        }
        if (normalFiles.isEmpty()) {
            return null;
        }
        // One batch query gives each person index its files and bases keyed by entity name, so the
        // loop below does not query bases again.
        Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases =
                SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(normalFiles, null);
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject sinSurFile : normalFiles) {
            // Bases point to files by their business object id, so comparing with getBoId picks
            // this file's own bases.
            long boId = getBoId(sinSurFile);
            Date fileBsed = sinSurFile.getDate("bsed");
            Date fileBsled = sinSurFile.getDate("bsled");
            Map<String, List<DynamicObject>> personData = personIndexSinSurBases.get(sinSurFile.getLong("personindexid"));
            List<DynamicObject> bases = personData == null ? null : personData.get(SIN_SUR_BASE);
            if (bases == null || fileBsed == null) {
                continue;
            }
            for (DynamicObject base : bases) {
                if (base.getLong("sinsurfile.id") != boId || !base.getBoolean("insured")) {
                    continue;
                }
                // 档案生效期间与本档案参保基数期间的交集
                Date start = maxDate(fileBsed, base.getDate("bsed"));
                // A null file end takes the base end as it is, and the start is the later of the
                // two starts. Example: a file from day 1 with no end and a base on days 5–30 give
                // 5–30. A file on days 40–60 against that base gives start 40 after end 30, so the
                // base is skipped.
                Date end = fileBsled == null ? base.getDate("bsled") : minDate(fileBsled, base.getDate("bsled"));
                if (end != null && start.after(end)) {
                    continue;
                }
                DynamicObject[] conflict = findInsuredConflict(start, end, sinSurFile, personIndexSinSurBases,
                        base.getLong("welfaretype.id"));
                if (conflict != null) {
                    Map<String, DynamicObject> conflictMap = new HashMap<>(2);
                    conflictMap.put(SIN_SUR_BASE, conflict[0]);
                    conflictMap.put(SIN_SUR_FILE, conflict[1]);
                    result.put(boId, conflictMap);
                    // Only the first conflict per file is kept, and the loop moves on to the next
                    // file.
                    break;
                }
            }
        }
        // Returns null instead of an empty map when there is no conflict.
        return result.isEmpty() ? null : result;
    }

    /**
     * 在人员参保数据中查找与[bsed, bsled]重叠、已参保该福利类别的其他正常缴纳档案
     *
     * @return [冲突的参保基数, 冲突的档案（含编号）]，无则为null
     */
    private static DynamicObject[] findInsuredConflict(Date bsed, Date bsled, DynamicObject sinSurFile,
                                                       Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases,
                                                       Long welfareTypeId) {
        Map<String, List<DynamicObject>> personData = personIndexSinSurBases.get(sinSurFile.getLong("personindexid"));
        // Needs a positive person index and both lists in the person data; otherwise there is no
        // conflict.
        if (sinSurFile.getLong("personindexid") <= 0L || personData == null || personData.get(SIN_SUR_BASE) == null
                || personData.get(SIN_SUR_FILE) == null) {
            return null;
        }
        long sinSurFileId = sinSurFile.getLong("id");
        long sinSurFileBoId = getBoId(sinSurFile);
        Set<Long> otherFileIds = new HashSet<>(16);
        for (DynamicObject file : personData.get(SIN_SUR_FILE)) {
            long fileId = file.getLong("id");
            // Uses the same file rules as the database check: current, not E, normal, and neither
            // this file's id nor its boid.
            if (file.getBoolean("iscurrentversion") && !"E".equals(file.getString("status"))
                    && HRStringUtils.equals("normal", file.getString("sinsurstatus"))
                    && fileId != sinSurFileId && fileId != sinSurFileBoId) {
                otherFileIds.add(fileId);
            }
        }
        // Same overlap test as welfareTypeInsuredFile, with a null bsled meaning an open end. The
        // first hit returns after loading only the id and number of the other file.
        for (DynamicObject base : personData.get(SIN_SUR_BASE)) {
            if (otherFileIds.contains(base.getLong("sinsurfile.id")) && base.getBoolean("insured")
                    && base.getLong("welfaretype.id") == welfareTypeId
                    && (bsled == null || base.getDate("bsed").compareTo(bsled) <= 0)
                    && base.getDate("bsled").compareTo(bsed) >= 0) {
                DynamicObject file = new HRBaseServiceHelper(SIN_SUR_FILE).queryOne("id,number", base.getLong("sinsurfile.id"));
                return new DynamicObject[]{base, file};
            }
        }
        return null;
    }

    /**
     * 移除已废弃（状态E）档案的版本（key：档案boid）
     */
    public static void filterAbandonedSinSurFile(Map<Long, List<DynamicObject>> boIdSinSurFiles) {
        // A business object is removed with all its versions when any version that is current, or
        // whose id equals the boid key, has status E.
        boIdSinSurFiles.entrySet().removeIf(entry -> {
            for (DynamicObject version : entry.getValue()) {
                boolean current = version.getBoolean("iscurrentversion") || version.getLong("id") == entry.getKey();
                if (current && "E".equals(version.getString("status"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * 由数据库版本复制一个变更版本：清空id，保留boid，由调用方设置id及修改人
     */
    public static DynamicObject createChangedDynamicObject(HRBaseServiceHelper helper, DynamicObject dbVersion) {
        DynamicObject changed = helper.generateEmptyDynamicObject();
        // The copy gets its id cleared so it is saved as a new row. Its boid comes from getBoId,
        // so a source with boid 0 points to its own id.
        HRDynamicObjectUtils.copy(dbVersion, changed);
        changed.set("id", null);
        changed.set("boid", getBoId(dbVersion));
        return changed;
    }

    /**
     * 历史变更保存（saveafteraudit），列表为空时返回null
     */
    public static OperationResult hisChangeSinSurBase(List<DynamicObject> dys) {
        if (dys == null || dys.isEmpty()) {
            return null;
        }
        // All objects go through the saveafteraudit operation in one local call with default
        // options.
        return new OperationServiceImpl().localInvokeOperation("saveafteraudit", dys.toArray(new DynamicObject[0]),
                OperateOption.create());
    }

    /**
     * 由标准设置的一行分录生成新的参保基数（id由调用方设置）
     *
     * @param insuranceItemMap key：福利类别id，value：（key：保险类别属性id，value：险种项目）
     */
    public static DynamicObject createNewSinSurBase(HRBaseServiceHelper sinSurBaseHelper, DynamicObject sinSurFileStd,
                                                    DynamicObject stdEntryRow, Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        // The entry row's welfaretypeid chooses both the welfare type and its insurance items.
        long welfareTypeId = stdEntryRow.getLong("welfaretypeid");
        DynamicObject sinSurBase = sinSurBaseHelper.generateEmptyDynamicObject();
        sinSurBase.set("sinsurfile", sinSurFileStd.get("sinsurfile"));
        sinSurBase.set("sinsurfilestd", sinSurFileStd);
        sinSurBase.set("sinsurstd", sinSurFileStd.get("sinsurstd"));
        // The welfare type is loaded in full, one load for each base created.
        sinSurBase.set("welfaretype", new HRBaseServiceHelper("sitbs_welfaretype").loadSingle(welfareTypeId));
        sinSurBase.set("bsed", stdEntryRow.getDate("entrybsed"));
        sinSurBase.set("bsled", stdEntryRow.getDate("entrybsled"));
        sinSurBase.set("insured", stdEntryRow.getBoolean("insured"));
        sinSurBase.set("description", stdEntryRow.getString("entrydescription"));
        Map<Long, DynamicObject> attrItems = insuranceItemMap.get(welfareTypeId);
        DynamicObjectCollection entries = sinSurBase.getDynamicObjectCollection("entryentity");
        // One entry row is added for every field in the shared attribute map, even when there is
        // no item, so every new base gets the same set of attribute rows.
        for (Map.Entry<String, Long> fieldAttr : FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            DynamicObject insuranceItem = attrItems == null ? null : attrItems.get(fieldAttr.getValue());
            DynamicObject entry = sinSurBaseHelper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("insuranceprop", fieldAttr.getValue());
            entry.set("insuranceitem", insuranceItem);
            // 参保且该福利类别配置了此属性的险种时才记录缴费基数
            BigDecimal value = stdEntryRow.getBigDecimal(fieldAttr.getKey());
            if (stdEntryRow.getBoolean("insured") && insuranceItem != null && value != null) {
                // toPlainString avoids exponent notation; for example 1E+4 is stored as "10000".
                entry.set("numvalue", value.toPlainString());
            }
            entries.add(entry);
        }
        return sinSurBase;
    }

    /**
     * 档案当前版本的参保标准设置（含id），无则为null
     */
    public static DynamicObject queryCurrentVersionFileSinSurStd(Long fileId) {
        DynamicObjectCollection sinSurFileStds = queryCurrentVersionFileSinSurStd(Collections.singletonList(fileId));
        // When several current rows exist, only the first is used.
        return sinSurFileStds.isEmpty() ? null : sinSurFileStds.get(0);
    }

    /**
     * 档案当前版本的参保标准设置id
     */
    public static DynamicObjectCollection queryCurrentVersionFileSinSurStd(List<Long> fileIds) {
        return queryCurrentVersionAttach("hcsi_sinsurfilestd", fileIds);
    }

    /**
     * 档案当前版本的参保基数id
     */
    public static DynamicObjectCollection queryCurrentVersionSinSurBase(List<Long> fileIds) {
        return queryCurrentVersionAttach(SIN_SUR_BASE, fileIds);
    }

    private static DynamicObjectCollection queryCurrentVersionAttach(String entityName, List<Long> fileIds) {
        QFilter filter = new QFilter("sinsurfile", "in", fileIds);
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        // Only the id column is read, one row per current attached object.
        return new HRBaseServiceHelper(entityName).queryOriginalCollection("id", filter.toArray());
    }

    /**
     * 档案的参保标准设置（key：档案id），未设置的档案不在结果中
     */
    public static Map<Long, DynamicObject> queryFileStd(List<Long> fileIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        QFilter filter = new QFilter("sinsurfile", "in", fileIds);
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        DynamicObject[] sinSurFileStds = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("id,sinsurfile,sinsurstd,bsed,bsled",
                filter.toArray());
        for (DynamicObject sinSurFileStd : sinSurFileStds) {
            // If a file has several current rows, the last one read wins.
            result.put(sinSurFileStd.getLong("sinsurfile.id"), sinSurFileStd);
        }
        return result;
    }

    /**
     * 扩展点：引入时给参保基数的扩展字段赋值；无扩展插件时不处理
     */
    public static void addImportAttribute(SinSurFileBaseAddAttributeEvent event) {
        // Only writes a debug log and leaves the event unchanged.
        LOGGER.debug("addImportAttribute: no extension");
    }

    /**
     * 扩展点：页面保存时给参保基数的扩展字段赋值；无扩展插件时不处理
     */
    public static void addAttribute(SinSurFileBaseAddAttributeEvent event) {
        // Only writes a debug log and leaves the event unchanged.
        LOGGER.debug("addAttribute: no extension");
    }

    /**
     * 扩展点：扩展字段是否变更；无扩展插件时不变更
     */
    public static void isChange(SinSurFileBaseHisChangeEvent event) {
        // Only writes a debug log, so the event keeps whatever change flag it already had.
        LOGGER.debug("isChange: no extension");
    }

    /**
     * 扩展点：页面分录的扩展字段赋值；无扩展插件时不处理
     */
    public static void tableValueSetterAddAttribute(SinSurFileBaseAddPageAttributeEvent event) {
        // Only writes a debug log and leaves the event unchanged.
        LOGGER.debug("tableValueSetterAddAttribute: no extension");
    }

    /**
     * 扩展点：引入模板追加扩展列；无扩展插件时不处理
     */
    public static void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent event) {
        // Only writes a debug log and adds no columns.
        LOGGER.debug("addExcelColumn: no extension");
    }

    private static long getBoId(DynamicObject dynamicObject) {
        long boId = dynamicObject.getLong("boid");
        // An object without a boid (0) is its own business object.
        return boId == 0L ? dynamicObject.getLong("id") : boId;
    }

    /**
     * 按 key 分组并按生效日期升序排列
     */
    private static Map<Long, List<DynamicObject>> groupVersions(DynamicObject[] versions, String key) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject version : versions) {
            // Versions are grouped by the key's long value, with keys in first-seen order. Each
            // list is then sorted by bsed ascending, and getCoverVersion returns the first
            // covering version in that order.
            result.computeIfAbsent(version.getLong(key), k -> new ArrayList<>(4)).add(version);
        }
        for (List<DynamicObject> list : result.values()) {
            list.sort(Comparator.comparing(version -> version.getDate("bsed")));
        }
        return result;
    }

    /**
     * 生效日期在[bsed, bsled]内的第一个版本
     */
    private static DynamicObject getCoverVersion(Date date, List<DynamicObject> versions) {
        if (versions == null || date == null) {
            return null;
        }
        for (DynamicObject version : versions) {
            // Both ends are inclusive, and the first covering version in list order wins.
            if (version.getDate("bsed").compareTo(date) <= 0 && version.getDate("bsled").compareTo(date) >= 0) {
                return version;
            }
        }
        return null;
    }

    /**
     * 参保标准版本中该福利类别的分录行
     */
    private static DynamicObject getStdEntry(DynamicObject sinSurStdVersion, Long welfareTypeId) {
        if (sinSurStdVersion == null || welfareTypeId == null) {
            return null;
        }
        for (DynamicObject stdEntry : sinSurStdVersion.getDynamicObjectCollection("stdentryentity")) {
            // An entry matches when its insurtype equals the welfare type id, and the first match
            // is returned.
            if (stdEntry.getLong("insurtype.id") == welfareTypeId) {
                return stdEntry;
            }
        }
        return null;
    }

    /**
     * 福利类别分录中该险种项目的子分录行
     */
    private static List<DynamicObject> getItemRows(DynamicObject stdEntry, Long insuranceItemId) {
        List<DynamicObject> rows = new ArrayList<>(4);
        if (stdEntry == null || insuranceItemId == null) {
            return rows;
        }
        for (DynamicObject row : stdEntry.getDynamicObjectCollection("subentryentity")) {
            // Rows match on insuritem id, and all matching rows are kept in their original order.
            if (row.getLong("insuritem.id") == insuranceItemId) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 子分录行的维度值是否与社保人员一致；维度取福利类别分录的 stddim（逗号分隔的人员字段），为空时取户籍类型和户口性质
     */
    private static boolean matchPersonDimension(DynamicObject row, DynamicObject stdEntry, DynamicObject sinSurPersonVersion) {
        if (sinSurPersonVersion == null) {
            return false;
        }
        String stdDim = stdEntry.getString("stddim");
        // An empty stddim falls back to registertype and category. Blank parts from split, as in
        // "a,,b", are skipped.
        String[] dimensions = HRStringUtils.isEmpty(stdDim) ? PERSON_DIMENSIONS : stdDim.split(",");
        for (String dimension : dimensions) {
            String field = dimension.trim();
            // Each dimension compares the base-data ids of row and person, so 0 on both sides
            // counts as equal.
            if (!field.isEmpty() && row.getLong(field + ".id") != sinSurPersonVersion.getLong(field + ".id")) {
                return false;
            }
        }
        return true;
    }

    private static Date maxDate(Date first, Date second) {
        // A null second date yields the first date; the first date must not be null.
        return second == null || first.after(second) ? first : second;
    }

    private static Date minDate(Date first, Date second) {
        // A null second date yields the first date; the first date must not be null.
        return second == null || first.before(second) ? first : second;
    }
}
