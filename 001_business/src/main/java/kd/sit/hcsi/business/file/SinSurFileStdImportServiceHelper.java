/*
 * Queries several social insurance entities ("hcsi_sinsurbase", "hcsi_sinsurfilestd",
 * "sitbs_sinsurstdcfg", "hcsi_sinsurfile") through HRBaseServiceHelper with chained QFilter
 * conditions, then groups the rows into nested maps for the caller. The batch path runs through
 * querySinSurFileAttach, which groups an entity's rows by file number and then by their
 * iscurrentversion flag. queryInsuranceItem picks one insurance item per type attribute for each
 * welfare type. getDBSinSurBaseVersion picks the version that covers a date.
 * queryPersonIndexSinSurBases loads the file versions of a set of persons and attaches their
 * bases. The logger is the only shared state.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * All methods are static and keep no state between calls, so they can be called in any order.
 */
public class SinSurFileStdImportServiceHelper implements SITBaseConstants {
    /**
     * SinSurFileStdImportServiceHelper logger
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdImportServiceHelper.class);

    /**
     * 查询参保信息-生效版本
     *
     * @param bsed          日期
     * @param welfaretypeId 福利类别id
     * @param sinSurFile    个人参保档案
     * @return sinSurBase      参保信息
     */
    public static DynamicObject querySinSurFileBases(final Date bsed, final Long welfaretypeId,
                                                     DynamicObject sinSurFile) {
        // 参保信息实体
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // 福利类别ID q
        QFilter welfarePayerFilter = new QFilter("welfaretype", "=", welfaretypeId);
        // 参保档案ID q
        QFilter fileIdFilter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        // 历史版本 q
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", false);
        // 开始日期 q
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        // Combined with the start-date filter, this keeps versions whose inclusive range covers
        // the date; a version running from day 1 to day 31 matches a date on day 1, on day 31 or
        // anywhere between.
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        // 数据状态 q
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", "-2");
        // Each condition is ANDed onto fileIdFilter, so this single filter is the only one passed
        // to the query. Because iscurrentversion must be false, a current version covering the
        // date is never returned here.
        fileIdFilter.and(currentVersionFilter);
        fileIdFilter.and(welfarePayerFilter);
        fileIdFilter.and(bsedFilter);
        fileIdFilter.and(bsledFilter);
        fileIdFilter.and(dataStatusFilter);
        // Entry fields are listed with the "entryentity." prefix so that the base's insurance
        // items and their values come back with the header.
        final String selectProperties = "boid,description,status,datastatus,"
                + "iscurrentversion,modifier,modifytime,bsed,bsled,sinsurfilestd,sinsurfile,"
                + "welfaretype,sinsurstd,insured,"
                + "entryentity.insuranceitem,entryentity.insuranceprop,entryentity.numvalue,entryentity.entryboid";

        // The single matched object is returned without further checks.
        DynamicObject sinsurBases = hrBaseServiceHelper.queryOne(selectProperties, new QFilter[]{fileIdFilter});

        return sinsurBases;

    }

    /**
     * 查询参保信息-当前版本
     *
     * @param welfaretypeId 福利类别id
     * @param sinSurFile    个人参保档案
     * @return sinSurBase      参保信息
     */
    public static DynamicObject querySinSurFileBase(final Long welfaretypeId, DynamicObject sinSurFile) {
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        final QFilter welfarePayerFilter = new QFilter("welfaretype", "=", welfaretypeId);
        final QFilter fileIdFilter = new QFilter("sinsurfile", "=", sinSurFile.getLong("id"));
        // Unlike the dated overload, this one has no date or data status condition; it relies only
        // on the current-version flag.
        final QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        fileIdFilter.and(currentVersionFilter);
        fileIdFilter.and(welfarePayerFilter);
        DynamicObject sinsurBases = hrBaseServiceHelper
                .queryOne(BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"), new QFilter[]{fileIdFilter});
        return sinsurBases;
    }

    /**
     * 根据参保档案查询参保福利版本
     *
     * @param sinSurFiles 参保档案列表
     * @return 参保档案标准
     */
    public static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileStds(
            Collection<DynamicObject> sinSurFiles) {
        // Uses the standard history-entity field list for "hcsi_sinsurfilestd", so the returned
        // rows carry the version fields read elsewhere, such as iscurrentversion.
        return querySinSurFileAttach(sinSurFiles, "hcsi_sinsurfilestd",
                BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"));
    }

    /**
     * 查询单个参保档案的参保福利非当前版本
     *
     * @param sinSurFile 参保档案
     * @return 非当前版本列表，无数据时为null
     */
    public static List<DynamicObject> querySinSurFileStds(DynamicObject sinSurFile) {
        // The single file is wrapped in a list so that the batch query can be reused.
        List<DynamicObject> sinSurFiles = new ArrayList<>(10);
        sinSurFiles.add(sinSurFile);
        Map<String, Map<Boolean, List<DynamicObject>>> result = querySinSurFileAttach(sinSurFiles,
                "hcsi_sinsurfilestd", BaseDataHisHelper.getSelectProperties("hcsi_sinsurfilestd"));
        // The batch result is keyed by file number, so the same key is used for the lookup.
        Map<Boolean, List<DynamicObject>> listSinSurFiles = result.get(sinSurFile.getString("number"));
        if (listSinSurFiles == null) {
            return null;
        }
        // The inner map only holds keys seen in the queried rows, so this returns null when the
        // file has no non-current versions.
        return listSinSurFiles.get(Boolean.FALSE);
    }

    /**
     * 根据参保档案查询参保信息版本
     *
     * @param sinSurFiles 参保档案列表
     * @return 参保信息版本
     */
    public static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileBases(
            Collection<DynamicObject> sinSurFiles) {
        // Same grouping as for file standards, applied to the base entity.
        return querySinSurFileAttach(sinSurFiles, "hcsi_sinsurbase",
                BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"));
    }

    /**
     * 查询参保
     *
     * @param sinSurFiles    参保档案
     * @param entityName     实体名称
     * @param selectProperty 查询字段
     * @return 参保档案
     */
    private static Map<String, Map<Boolean, List<DynamicObject>>> querySinSurFileAttach(
            Collection<DynamicObject> sinSurFiles, String entityName, String selectProperty) {
        // All three collections are sized from the input count, since each file adds at most one
        // entry to each.
        Map<String, Map<Boolean, List<DynamicObject>>> result = new HashMap<>(sinSurFiles.size());
        Map<String, DynamicObject> sinSurFileMapNumber = new HashMap<>(sinSurFiles.size());
        List<Long> sinSurFileIds = new ArrayList<>(sinSurFiles.size());

        for (DynamicObject sinSurFile : sinSurFiles) {
            // A duplicate file number replaces the earlier file in both maps, although its id is
            // still added to the query list.
            sinSurFileMapNumber.put(sinSurFile.getString("number"), sinSurFile);
            sinSurFileIds.add(sinSurFile.getLong("id"));
            Map<Boolean, List<DynamicObject>> isCurrentVersionMap = new HashMap<>(16);
            // Each file is given an empty inner map in advance, so every input number appears in
            // the result even when no rows exist for it.
            result.put(sinSurFile.getString("number"), isCurrentVersionMap);
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter dataStatusQFilter = new QFilter("datastatus", "!=", "-2");
        // One "in" query covers all files, and rows with data status "-2" are left out.
        QFilter sinSurFileIdQFilter = new QFilter("sinsurfile", "in", sinSurFileIds);
        sinSurFileIdQFilter.and(dataStatusQFilter);
        long startQuerySinSurFileBasesTime = System.currentTimeMillis();
        // Rows come back sorted by start date ascending; they are appended in that order, so each
        // list in the result stays in ascending start-date order.
        DynamicObject[] sinSurFileAttachs = hrBaseServiceHelper.query(selectProperty,
                new QFilter[]{sinSurFileIdQFilter}, "bsed asc");
        long endQuerySinSurFileBasesTime = System.currentTimeMillis();
        // Logs the entity name and the query time in milliseconds.
        LOGGER.info("querySinSurFileAttach" + "：" + " {} cost time :{}", entityName,
                (endQuerySinSurFileBasesTime - startQuerySinSurFileBasesTime));
        Map<Long, List<DynamicObject>> sinSurFileAttachBySinSurFileId = new HashMap<>(sinSurFileAttachs.length);
        for (DynamicObject sinSurFileAttach : sinSurFileAttachs) {
            // Rows are grouped by the id of their file, so each file's rows can be looked up in
            // one step below.
            List<DynamicObject> sinSurFileAttachTemps = sinSurFileAttachBySinSurFileId
                    .computeIfAbsent(sinSurFileAttach.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurFileAttachTemps.add(sinSurFileAttach);
        }

        sinSurFileMapNumber.forEach((key, value) -> {
            long sinSurFileId = value.getLong("id");
            List<DynamicObject> sinSurFileAttachTemps = sinSurFileAttachBySinSurFileId.get(sinSurFileId);
            // Returning from the lambda skips this file, which keeps its empty inner map.
            if (sinSurFileAttachTemps == null) {
                return;
            }
            sinSurFileAttachTemps.forEach(sinSurFileAttachTemp -> {
                Map<Boolean, List<DynamicObject>> isCurrentVersionMap = result.computeIfAbsent(key,
                        key1 -> new HashMap<>());
                // Splits the rows by their flag. For example, a file with a history version
                // starting on day 1 and a current one starting on day 10 yields {false:[day 1
                // row], true:[day 10 row]}.
                List<DynamicObject> dynamicObjects = isCurrentVersionMap
                        .computeIfAbsent(sinSurFileAttachTemp.getBoolean("iscurrentversion"), key1 -> new ArrayList<>());
                dynamicObjects.add(sinSurFileAttachTemp);
                isCurrentVersionMap.put(sinSurFileAttachTemp.getBoolean("iscurrentversion"), dynamicObjects);
            });
        });
        return result;
    }

    /**
     * queryInsuranceItem
     *
     * @param welfareTypeIds
     * @return Map<Long, Map<Long, DynamicObject>>
     */
    public static Map<Long, Map<Long, DynamicObject>> queryInsuranceItem(Collection<Long> welfareTypeIds) {
        // Every requested welfare type starts with an empty map, so types without a matching
        // configuration still map to an empty map.
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(16);
        for (Long welfareTypeId : welfareTypeIds) {
            result.put(welfareTypeId, new HashMap<>(16));
        }
        DynamicObject[] sinSurStdCfgs = querySinSurStdCfg(welfareTypeIds);
        for (DynamicObject sinSurStdCfg : sinSurStdCfgs) {
            // The welfare type is read from the configuration's insurtype. A second configuration
            // for the same type replaces the first at the put below.
            long welfareTypeId = sinSurStdCfg.getLong("insurtype.id");
            Map<Long, DynamicObject> insuranceItemMap = new HashMap<>(16);
            DynamicObjectCollection rentryentity = sinSurStdCfg.getDynamicObjectCollection("rentryentity");
            // For each attribute in SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP, the
            // entry rows are scanned and an item whose insurancetypeattr id equals the attribute's
            // Long value is stored under that value. When several items share the attribute, the
            // last one scanned wins.
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                for (DynamicObject dynamicObject : rentryentity) {
                    DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                    // The Long value is unboxed, so this compares numbers rather than references.
                    if (insuranceItem.getLong("insurancetypeattr.id") == mapEntry.getValue()) {
                        insuranceItemMap.put(mapEntry.getValue(), insuranceItem);
                    }
                }
            }
            result.put(welfareTypeId, insuranceItemMap);
        }

        return result;
    }

    /**
     * querySinSurStdCfg
     *
     * @param welfareTypeIds
     * @return DynamicObject[]
     */
    public static DynamicObject[] querySinSurStdCfg(Collection<Long> welfareTypeIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");

        QFilter inSurTypeQFilter = new QFilter("insurtype", "in", welfareTypeIds);
        // Only configurations that are enabled, in status "C" and in their current version are
        // read.
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", true);
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);

        // Only the entry insurance item and insurtype fields are loaded, which are the ones
        // queryInsuranceItem reads.
        return hrBaseServiceHelper.query("rentryentity.insuritem,insurtype", new QFilter[]{inSurTypeQFilter});
    }

    /**
     * getDBSinSurBaseVersion
     *
     * @param bsed
     * @param sinSurFileBases
     * @param welfareTypeId
     * @return DynamicObject
     */
    public static DynamicObject getDBSinSurBaseVersion(Date bsed, List<DynamicObject> sinSurFileBases,
                                                       Long welfareTypeId) {
        // The loop only checks that at least one row has the welfare type. The first such row
        // hands the whole list to getSourceVersion, and null is returned when no row matches.
        for (DynamicObject sinSurFileBase : sinSurFileBases) {
            // getLong returns a primitive, so a null welfareTypeId throws a NullPointerException
            // here once the list has elements.
            if (sinSurFileBase.getLong("welfaretype.id") != welfareTypeId) {
                continue;
            }

            return getSourceVersion(bsed, sinSurFileBases, welfareTypeId);
        }

        return null;
    }

    /**
     * getSourceVersion
     *
     * @param bsed
     * @param sinSurFileBases
     * @param welfareTypeId
     * @return DynamicObject
     */
    private static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> sinSurFileBases, long welfareTypeId) {
        // 当前版本
        DynamicObject currentSinSurFileBaseVersion = null;
        // Picks the first row of the welfare type, in list order, whose start is on or after the
        // date or whose inclusive range covers the date. With rows in ascending start order,
        // versions day 1 to day 9 and day 10 to day 31 give the first version for day 5 and for
        // day 0, and give null for day 40.
        for (DynamicObject sinSurFileBaseVersion : sinSurFileBases) {
            if (sinSurFileBaseVersion.getLong("welfaretype.id") != welfareTypeId) {
                continue;
            }
            // SinSurFileStd 参保福利 版本的开始日期
            Date sinSurFileStdVersionBsed = sinSurFileBaseVersion.getDate("bsed");
            // SinSurFileStd 参保福利 版本的结束日期
            Date sinSurFileStdVersionBsled = sinSurFileBaseVersion.getDate("bsled");
            if (bsed.compareTo(sinSurFileStdVersionBsed) <= 0) {
                currentSinSurFileBaseVersion = sinSurFileBaseVersion;
                break;
            } else if (bsed.compareTo(sinSurFileStdVersionBsed) >= 0 && bsed.compareTo(sinSurFileStdVersionBsled) <= 0) {
                currentSinSurFileBaseVersion = sinSurFileBaseVersion;
                break;
            }
        }

        return currentSinSurFileBaseVersion;
    }

    /**
     * queryPersonIndexSinSurBases
     *
     * @param sinSurFiles
     * @param welfareTypeIds
     * @return Map<Long, Map<String, List<DynamicObject>>>
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(
            Collection<DynamicObject> sinSurFiles, List<Long> welfareTypeIds) {
        // Collecting into a set collapses files that belong to the same person into one id.
        Set<Long> personIndexIds = new HashSet<>(sinSurFiles.size());
        for (DynamicObject sinSurFile : sinSurFiles) {
            personIndexIds.add(sinSurFile.getLong("personindexid"));
        }
        return queryPersonIndexSinSurBases(personIndexIds, welfareTypeIds);
    }

    /**
     * queryPersonIndexSinSurBases
     *
     * @param personIndexIds
     * @param welfareTypeIds
     * @return Map<Long, Map<String, List<DynamicObject>>>
     */
    public static Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(Set<Long> personIndexIds,
                                                                                          List<Long> welfareTypeIds) {
        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(16);
        // A null or empty id set returns an empty map without querying.
        if (personIndexIds == null || personIndexIds.size() == 0) {
            return result;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter personIndexIdFilter = new QFilter("personindexid", "in", personIndexIds);
        // Only file rows in the statuses from SITBaseConstants.getEffectStatus() are loaded.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        long startQuerySinSuFileTime = System.currentTimeMillis();
        DynamicObject[] DBSinSurFiles = hrBaseServiceHelper.query(
                "id,personindexid,iscurrentversion,status,sinsurstatus,boid,bsed,bsled",
                new QFilter[]{personIndexIdFilter, dataStatusFilter});
        long endQuerySinSuFileTime = System.currentTimeMillis();
        LOGGER.info("QuerySinSuFile cost time :{}", (endQuerySinSuFileTime - startQuerySinSuFileTime));
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(DBSinSurFiles.length);
        for (DynamicObject dynamicObject : DBSinSurFiles) {
            // Versions are grouped by boid, so every version of the same file shares one list.
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"),
                    key -> new ArrayList<>());
            sinSurFilesTemp.add(dynamicObject);
        }

        // The return value is not used, so any filtering by this call has to act on the map passed
        // in; that map's keys then drive the base query.
        SinSurFileStdServiceHelper.filterAbandonedSinSurFile(sinSurFileMap);

        // When no files are left, the result is empty and the requested persons get no entries at
        // all.
        if (sinSurFileMap.size() == 0) {
            return result;
        }
        hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // Bases are matched on the file boids kept above. When welfareTypeIds is null, bases of
        // every welfare type are included.
        QFilter fileIdFilter = new QFilter("sinsurfile", "in", sinSurFileMap.keySet());
        QFilter baseStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        if (welfareTypeIds != null) {
            QFilter welfareTypeFilter = new QFilter("welfaretype", "in", welfareTypeIds);
            fileIdFilter.and(welfareTypeFilter);
        }
        fileIdFilter.and(baseStatusFilter);
        long startQuerySinSurBaseTime = System.currentTimeMillis();
        // Only the fields needed to link a base to its file and welfare type and its date range
        // are loaded.
        DynamicObject[] allSinSurBases = hrBaseServiceHelper.query("sinsurfile,welfaretype,insured,bsed,bsled",
                new QFilter[]{fileIdFilter});
        long endQuerySinSuBaseTime = System.currentTimeMillis();
        LOGGER.info("QuerySinSuFile cost time :{}", (endQuerySinSuBaseTime - startQuerySinSurBaseTime));
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.length);
        for (DynamicObject dynamicObject : allSinSurBases) {
            // Bases are grouped by their file id, which is looked up below with each file
            // version's boid.
            List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"),
                    key -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }

        // The filtered map is kept under a new name, so the variable can be reused for the
        // regrouping by person.
        Map<Long, List<DynamicObject>> filteredSinSurFileMap = sinSurFileMap;
        sinSurFileMap = new HashMap<>(DBSinSurFiles.length);
        // Regrouped from the filtered file versions by person index, so only the file versions
        // left after the boid filtering are returned below.
        for (List<DynamicObject> filteredSinSurFiles : filteredSinSurFileMap.values()) {
            for (DynamicObject dynamicObject : filteredSinSurFiles) {
                List<DynamicObject> sinSurFilesTemp = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("personindexid"),
                        key -> new ArrayList<>());
                sinSurFilesTemp.add(dynamicObject);
            }
        }
        // Iterates over the requested ids rather than the found ones, so each requested person
        // gets an entry, possibly an empty map.
        for (Long personIndexId : personIndexIds) {
            Map<String, List<DynamicObject>> map = new HashMap<>();
            List<DynamicObject> sinSurFilesTemp = sinSurFileMap.get(personIndexId);
            if (sinSurFilesTemp != null) {
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    // Only current file versions contribute bases. Two current versions with the
                    // same boid would add that file's bases twice.
                    if (dynamicObject.getBoolean("iscurrentversion")) {
                        List<DynamicObject> sinSurBases = sinSurBaseMap.get(dynamicObject.getLong("boid"));
                        if (sinSurBases == null) {
                            // A current version without bases still creates the "hcsi_sinsurbase"
                            // key, holding an empty list.
                            sinSurBases = new ArrayList<>(10);
                        }
                        List<DynamicObject> allSinSurFileSinSurBases = map.computeIfAbsent("hcsi_sinsurbase",
                                key -> new ArrayList<>());
                        allSinSurFileSinSurBases.addAll(sinSurBases);
                    }
                }
                // All surviving versions, current and history, are returned. For example, a person
                // with versions v1 (history) and v2 (current) of boid 100, and bases b1 and b2 on
                // file 100, gets {"hcsi_sinsurbase":[b1,b2], "hcsi_sinsurfile":[v1,v2]}.
                map.put("hcsi_sinsurfile", sinSurFilesTemp);
            }
            result.put(personIndexId, map);
        }

        return result;
    }
}
