/*
 * Batch-writes sinsur file std and base records from two sources. Spreadsheet rows carry a file
 * number, a welfare type name and a row index, and report progress through an app cache. Interface
 * calls carry ids and a uniqueCode, and get back result maps with uniqueCode, message and
 * errorCode. Most entry points first drop duplicate rows from the caller's list in place, record
 * one error for each, then cut the rest into chunks of 1000 and pass each chunk to a service
 * implementation, gathering the failures it returns. hisChangeSinSurFileStds instead builds the
 * changed std records itself, tracks each row with a "success" flag, and saves them all in one
 * transaction.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.business.file.SinsurBaseImportService;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Holds only static methods; the only state that lasts between calls is the per-log app cache
 * entry used by the spreadsheet imports.
 */
public class SinSurFileBaseHelper implements SITBaseConstants, SITEntityConstants {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseHelper.class);

    /**
     * Keys shared by the interface row maps and result maps; setErrorInfo writes UNIQUE_CODE,
     * MESSAGE and ERROR_CODE, and the duplicate checks write the same three keys by hand.
     */
    private static final String UNIQUE_CODE = "uniqueCode";
    private static final String ERROR_CODE = "errorCode";
    private static final String MESSAGE = "message";
    private static final String SIN_SUR_FILE_ID = "sinSurFileId";
    /**
     * Chunk size for Lists.partition: 2500 rows become views of 1000, 1000 and 500 rows over the
     * same list, so that list must not change while the chunks are processed.
     */
    private static final int SIZE = 1000;

    /**
     * 批次导入社保档案与档案基数
     */
    public static List<Map<String, String>> importStdAndBases(Object logId, List<Map<String, Object>> params) {
        // The cache entry for this log keeps failCount and successCount across calls, and must
        // already hold totalCount and floatingTaskId for feedBackProgress to report anything.
        ISITAppCache isitAppCache = SITAppCache.get(getAppCacheKey(logId));
        List<Map<String, String>> errDataLists = Lists.newArrayListWithCapacity(10);
        // 按sinsurfile.number分组
        SinsurBaseImportService importService = new SinsurBaseImportService();

        // Holds the file numbers seen so far; add returns false for the second and later rows with
        // the same number, so the first row for each file is kept.
        Set<String> groupByFileNumberMap = new HashSet<>(params.size());
        Iterator<Map<String, Object>> iterator = params.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            String sinSurFileNumber = BaseDataConverter.convert(param.get("sinsurfile.number"), String.class);
            // Duplicates are counted as failures before any chunk is saved, so they still count
            // toward the total in progress. Example: rows A, A, B give failCount 1, one error for
            // the second A, and two rows left to save.
            if (!groupByFileNumberMap.add(sinSurFileNumber)) {
                Integer failCount = isitAppCache.get("failCount", Integer.class);
                if (failCount == null) {
                    failCount = 1;
                } else {
                    failCount++;
                }
                isitAppCache.put("failCount", failCount);

                errDataLists.add(importService.assembleErrMap(BaseDataConverter.convert(param.get("index"),
                    Integer.class), false, sinSurFileNumber, SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE.getErrorMessage().loadKDString()));
                // Removing through the iterator changes the caller's list, so it must be
                // modifiable, and the dropped rows never reach the save.
                iterator.remove();
            }
        }

        List<List<Map<String, Object>>> partitions = Lists.partition(params, SIZE);
        for (List<Map<String, Object>> partition : partitions) {
            List<Map<String, String>> errDataList = batchSaveSinSurFileStdAndBases(partition);
            errDataLists.addAll(errDataList);
            // Both counters are running totals in the cache, not per-chunk values. Example: a
            // 1000-row chunk with 10 errors after 3 earlier duplicates gives failCount 13 and
            // successCount 990.
            Integer failCount = isitAppCache.get("failCount", Integer.class);
            if (failCount == null) {
                failCount = errDataList.size();
            } else {
                failCount += errDataList.size();
            }
            isitAppCache.put("failCount", failCount);

            Integer successCount = isitAppCache.get("successCount", Integer.class);
            if (successCount == null) {
                successCount = partition.size() - errDataList.size();
            } else {
                successCount += partition.size() - errDataList.size();
            }
            isitAppCache.put("successCount", successCount);
            // Called after every chunk, so the background task advances chunk by chunk rather than
            // once at the end.
            feedBackProgress(logId, isitAppCache, failCount, successCount);
        }
        // The returned list holds the duplicate errors first, then the chunk errors in chunk
        // order.
        return errDataLists;
    }

    /**
     * 导入社保档案基数
     */
    public static List<Map<String, String>> importSinSurBase(Object logId, List<Map<String, Object>> params) {
        // Same flow as importStdAndBases, except that a row is a duplicate only when both its file
        // number and its welfare type name were seen before, and the chunks go to the base
        // history-change service.
        ISITAppCache isitAppCache = SITAppCache.get(getAppCacheKey(logId));
        Map<String, Set<String>> sinSurFileWelfareTypes = new HashMap<>(params.size());
        List<Map<String, String>> errDataLists = Lists.newArrayListWithCapacity(10);

        SinsurBaseImportService importService = new SinsurBaseImportService();
        Iterator<Map<String, Object>> iterator = params.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            String sinSurFileNumber = BaseDataConverter.convert(param.get("sinsurfile.number"), String.class);
            // getOrDefault gives a fresh set for a new file number, so the set is put back below
            // on every row, duplicate or not.
            Set<String> sinSurFileWelfareTypeIds = sinSurFileWelfareTypes.getOrDefault(sinSurFileNumber, new HashSet<>(16));
            // Example: rows (A, x), (A, y), (A, x) keep the first two and reject the third, while
            // (B, x) is kept because B has its own set.
            if (!sinSurFileWelfareTypeIds.add(BaseDataConverter.convert(param.get("welfaretype.name"), String.class))) {
                errDataLists.add(importService.assembleErrMap(BaseDataConverter.convert(param.get("index"),
                    Integer.class), false, sinSurFileNumber, SinSurBaseErrorResultEnum.FILE_REPEAT_WELFARE_TYPE.getErrorMessage().loadKDString()));
                iterator.remove();
                Integer failCount = isitAppCache.get("failCount", Integer.class);
                if (failCount == null) {
                    failCount = 1;
                } else {
                    failCount++;
                }
                isitAppCache.put("failCount", failCount);
            }
            sinSurFileWelfareTypes.put(sinSurFileNumber, sinSurFileWelfareTypeIds);
        }
        List<List<Map<String, Object>>> partitions = Lists.partition(params, SIZE);
        for (List<Map<String, Object>> partition : partitions) {
            List<Map<String, String>> errDataList = batchHisChangeSinSurBases(partition);
            errDataLists.addAll(errDataList);
            Integer failCount = isitAppCache.get("failCount", Integer.class);
            if (failCount == null) {
                failCount = errDataList.size();
            } else {
                failCount += errDataList.size();
            }
            isitAppCache.put("failCount", failCount);

            Integer successCount = isitAppCache.get("successCount", Integer.class);
            if (successCount == null) {
                successCount = partition.size() - errDataList.size();
            } else {
                successCount += partition.size() - errDataList.size();
            }
            isitAppCache.put("successCount", successCount);
            feedBackProgress(logId, isitAppCache, failCount, successCount);
        }
        return errDataLists;
    }

    /**
     * Interface entry that saves file std and base rows. The string given to the shared method is
     * passed on to SinSurFileStdAndBaseParamInterfaceImpl, and it is the only difference from
     * hisChangeSinSurFileStdAndBases.
     */
    public static Map<String, Object> saveSinSurFileStdAndBases(List<Map<String, Object>> params) {
        return saveBatchSinSurFileStdAndBases(params, "saveSinSurFileStdAndBases");
    }

    public static Map<String, Object> hisChangeSinSurFileStdAndBases(List<Map<String, Object>> params) {
        return saveBatchSinSurFileStdAndBases(params, "hisChangeSinSurFileStdAndBases");
    }

    /**
     * Rows without a sinSurFileBase map skip the duplicate check and go straight to the service.
     * Rows that have one are duplicates when an earlier row had the same sinSurFileId and
     * welfareTypeId pair.
     */
    public static Map<String, Object> hisChangeSinSurBases(List<Map<String, Object>> params) {
        Map<Long, Set<Long>> sinSurFileWelfareTypes = new HashMap<>(params.size());
        List<Map<Object, Object>> failResults = new ArrayList<>(params.size());
        Iterator<Map<String, Object>> iterator = params.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            Map sinSurFileBase = BaseDataConverter.convert(param.get("sinSurFileBase"), Map.class);
            if (sinSurFileBase != null) {
                Long sinSurFileId = BaseDataConverter.convert(sinSurFileBase.get(SIN_SUR_FILE_ID), Long.class);
                Long welfareTypeId = BaseDataConverter.convert(sinSurFileBase.get("welfareTypeId"), Long.class);
                Set<Long> sinSurFileWelfareTypeIds = sinSurFileWelfareTypes.getOrDefault(sinSurFileId, new HashSet<>(16));
                if (!sinSurFileWelfareTypeIds.add(welfareTypeId)) {
                    Map<Object, Object> result = new HashMap<>(16);
                    result.put(UNIQUE_CODE, param.get(UNIQUE_CODE));
                    result.put(MESSAGE, SinSurBaseErrorResultEnum.FILE_REPEAT_WELFARE_TYPE.getErrorMessage().loadKDString());
                    result.put(ERROR_CODE, SinSurBaseErrorResultEnum.FILE_REPEAT_WELFARE_TYPE.getErrorCode());
                    failResults.add(result);
                    // As in the spreadsheet imports, the caller's list loses the duplicate rows.
                    iterator.remove();
                }
                sinSurFileWelfareTypes.put(sinSurFileId, sinSurFileWelfareTypeIds);
            }
        }
        List<List<Map<String, Object>>> partitions = Lists.partition(params, SIZE);
        for (List<Map<String, Object>> partition : partitions) {
            // A new service and parameter object is created for each chunk; only the "data" list
            // of each chunk's result is kept.
            HisChangeSinSurBaseService hisChangeSinSurBaseService = new HisChangeSinSurBaseServiceImpl();
            Map<String, Object> failResult = hisChangeSinSurBaseService.hisChangeSinSurBases(new HisChangeSinSurBaseParamInterfaceImpl(), partition);
            List<Map<Object, Object>> results = BaseDataConverter.convert(failResult.get("data"), List.class);
            failResults.addAll(results);
        }
        // The message is "fail" as soon as one result exists, for example one duplicate among rows
        // that were otherwise saved; the results list carries the details.
        return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), failResults.size() == 0 ? "success" : "fail", failResults);
    }

    /**
     * Makes four passes over params, and each row's "success" flag gates the next pass. The passes
     * check the ids, check the file and its current std, build the changed record, and finally
     * save all records in one transaction. Rows are never removed; failures only add entries to
     * results.
     */
    public static Map<String, Object> hisChangeSinSurFileStds(List<Map<String, Object>> params) {
        List<Map<Object, Object>> results = new ArrayList<>(params.size());

        Set<Object> sinSurFileIds = new HashSet<>(params.size());
        // Runs from the last row back, so among rows that share a sinSurFileId the last one is
        // kept and the earlier ones get REPEAT_SIN_SUR_FILE. Example: ids 7, 8, 7 keep the third
        // row and reject the first.
        for (int index = params.size() - 1; index >= 0; index--) {
            Map<String, Object> param = params.get(index);
            param.put("success", Boolean.FALSE);
            Map<Object, Object> result = new HashMap<>(16);
            Object uniqueCode = param.get(UNIQUE_CODE);
            Object sinSurFileId = param.get(SIN_SUR_FILE_ID);
            if (sinSurFileId == null) {
                setErrorInfo(result, uniqueCode, SinSurBaseErrorResultEnum.SIN_SUR_FILE_ID.getErrorMessage().loadKDString(), SinSurBaseErrorResultEnum.SIN_SUR_FILE_ID.getErrorCode());
                results.add(result);
            } else if (!sinSurFileIds.add(sinSurFileId)) {
                setErrorInfo(result, uniqueCode, SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE.getErrorMessage().loadKDString(), SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE.getErrorCode());
                results.add(result);
            } else {
                param.put("success", Boolean.TRUE);
            }
        }
        // Only enabled files with status C are loaded. A valid id whose file fails either
        // condition is simply absent from sinSurFileMap.
        QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sinSurFileStatusFilter = new QFilter("status", "=", "C");
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinSurFiles = fileHelper.query("id,personindexid,number,welfarepayer,person", new QFilter[]{sinSurFileIdFilter, enableFilter, sinSurFileStatusFilter});
        Map<Object, DynamicObject> sinSurFileMap = Arrays.stream(sinSurFiles).collect(Collectors.toMap(DataEntityBase::getPkValue, DynamicObject -> DynamicObject));

        // Keyed by file number; the Boolean key splits each file's std records, and the build pass
        // reads the list under TRUE.
        Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFileMap.values());

        for (Map<String, Object> param : params) {
            // Every row got its flag in the first pass, so the cast never meets a missing value.
            if ((Boolean) param.get("success")) {
                param.put("success", Boolean.FALSE);
                Object uniqueCode = param.get(UNIQUE_CODE);
                Map<Object, Object> result = new HashMap<>(16);
                Object sinSurFileId = param.get(SIN_SUR_FILE_ID);
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                // Absent here means the filtered query above did not return this id.
                if (sinSurFile == null) {
                    setErrorInfo(result, uniqueCode, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS.getErrorMessage().loadKDString(), SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS.getErrorCode());
                    results.add(result);
                } else {
                    Map<Boolean, List<DynamicObject>> sinSurStds = allSinSurFileStds.get(sinSurFile.getString("number"));
                    if (sinSurStds == null || sinSurStds.size() == 0) {
                        setErrorInfo(result, uniqueCode, SinSurBaseErrorResultEnum.DATA_NOT_EXISTS_EXCEPTION.getErrorMessage().loadKDString(), SinSurBaseErrorResultEnum.DATA_NOT_EXISTS_EXCEPTION.getErrorCode());
                        results.add(result);
                    } else {
                        param.put("success", Boolean.TRUE);
                    }
                }
            }
        }

        // The count sizes the id block so that there is exactly one new id for each row still
        // passing.
        int size = 0;
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                size++;
            }
        }
        List<DynamicObject> hisChangeSinSurFileStds = new ArrayList<>(10);
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        // index advances only after a record is fully built, so a row that throws uses no id and
        // later rows still take consecutive ones.
        long[] sinSurFileStdIds = DB.genLongIds("t_hcsi_sinsurfilestd", size);
        int index = 0;
        for (Map<String, Object> param : params) {
            if ((Boolean) param.get("success")) {
                Object uniqueCode = param.get(UNIQUE_CODE);
                Map<Object, Object> result = new HashMap<>(16);
                Object sinSurFileId = param.get(SIN_SUR_FILE_ID);
                DynamicObject sinSurFile = sinSurFileMap.get(sinSurFileId);
                // A row that reaches here passed the second pass, so its file and std map are
                // present.
                Map<Boolean, List<DynamicObject>> sinSurStds = allSinSurFileStds.get(sinSurFile.getString("number"));
                List<DynamicObject> dynamicObjects = sinSurStds.get(Boolean.TRUE);
                // The first record under TRUE is the one the new version is derived from. Its bsed
                // is copied over, and the row's own bsed key is skipped below.
                DynamicObject currentSinSurFileStd = dynamicObjects.get(0);
                final DynamicObject sinSurFileStdDynamicObject = SinSurFileStdServiceHelper.createChangedDynamicObject(sinSurFileStdServiceHelper, currentSinSurFileStd);
                sinSurFileStdDynamicObject.set("bsed", currentSinSurFileStd.getDate("bsed"));
                try {
                    for (Map.Entry<String, Object> entrySet : param.entrySet()) {
                        String key = entrySet.getKey();
                        // Every other row key is matched by name against the record's properties;
                        // a key that names no property is ignored without error.
                        if (!HRStringUtils.equals(key, "bsed") && !HRStringUtils.equals(key, "sinsurstd") && !HRStringUtils.equals(key, "success") && !HRStringUtils.equals(key, SIN_SUR_FILE_ID) && !HRStringUtils.equals(key, UNIQUE_CODE)) {
                            DataEntityPropertyCollection properties = sinSurFileStdDynamicObject.getDataEntityType().getProperties();
                            properties.forEach(property -> {
                                if (property.getName().equals(entrySet.getKey())) {
                                    // A basedata reference is set as an empty object of the
                                    // referenced entity that carries only the id, so the row
                                    // supplies plain ids rather than loaded objects.
                                    if (property instanceof BasedataProp) {
                                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
                                        DynamicObject extDynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                                        extDynamicObject.set("id", entrySet.getValue());
                                        sinSurFileStdDynamicObject.set(key, extDynamicObject);
                                    } else {
                                        sinSurFileStdDynamicObject.set(key, entrySet.getValue());
                                    }
                                }
                            });
                        }
                    }
                    sinSurFileStdDynamicObject.set("id", sinSurFileStdIds[index++]);
                    hisChangeSinSurFileStds.add(sinSurFileStdDynamicObject);
                    // PkValue lets dealOperationResult map an operation error back to this row.
                    param.put("PkValue", sinSurFileStdDynamicObject.getLong("id"));
                } catch (Exception exception) {
                    param.put("success", Boolean.FALSE);
                    setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
                    results.add(result);
                }
            }
        }
        // Runs even when no row passed, in which case the save receives an empty list.
        excuteHisTransaction(params, results, hisChangeSinSurFileStds);
        // The message is always "success" here; errors reach the caller only through results.
        return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
    }

    /**
     * Wraps the save in TX.required so the new records are committed together. If the save throws,
     * the transaction is marked for rollback, and every row still flagged success gets a 500 error
     * with that exception's message. close runs in finally, on both paths.
     */
    private static void excuteHisTransaction(List<Map<String, Object>> params, List<Map<Object, Object>> results, List<DynamicObject> hisChangeSinSurFileStds) {
        TXHandle txHandle = TX.required();
        try {
            dealOperationResult(params, results, SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurFileStds));
            txHandle.commit();
        } catch (Exception exception) {
            LOGGER.error("executeOp error, msg: ", exception);
            txHandle.markRollback();
            for (Map<String, Object> param : params) {
                if ((Boolean) param.get("success")) {
                    Map<Object, Object> result = new HashMap<>(16);
                    Object uniqueCode = param.get(UNIQUE_CODE);
                    setErrorInfo(result, uniqueCode, exception.getMessage(), 500);
                    results.add(result);
                }
            }
        } finally {
            txHandle.close();
        }
    }

    /**
     * Maps operation errors back to rows through the PkValue set while the records were built.
     * Each error on a row still flagged success adds one entry with code 500 and the operation's
     * message, so a row with several errors gets several entries. The success flag itself is not
     * changed here.
     */
    private static void dealOperationResult(List<Map<String, Object>> params, List<Map<Object, Object>> results, OperationResult operationResult) {
        Map<Long, Map<String, Object>> paramsMap = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            paramsMap.put((Long) param.get("PkValue"), param);
        }
        if (operationResult != null && !operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                Map<String, Object> param = paramsMap.get(iOperateInfo.getPkValue());
                if ((Boolean) param.get("success")) {
                    Map<Object, Object> result = new HashMap<>(16);
                    Object uniqueCode = param.get(UNIQUE_CODE);
                    setErrorInfo(result, uniqueCode, iOperateInfo.getMessage(), 500);
                    results.add(result);
                }
            }
        }
    }

    /**
     * Fills the three result keys used for interface errors.
     */
    private static void setErrorInfo(Map<Object, Object> result, Object uniqueCode, String message, int errorCode) {
        result.put(UNIQUE_CODE, uniqueCode);
        result.put(MESSAGE, message);
        result.put(ERROR_CODE, errorCode);
    }

    /**
     * Turns a service result into spreadsheet error rows. When status equals the EXCEPTION code,
     * the whole chunk becomes one entry with index 0, the flag true and an empty file number.
     * Otherwise each "data" entry becomes one row built from its fileNumber, message and
     * dataIndex. status is unboxed for the comparison, so it must be present.
     */
    private static List<Map<String, String>> dealResult(Map<String, Object> failResult) {
        SinsurBaseImportService importService = new SinsurBaseImportService();
        List<Map<String, String>> errDataList = Lists.newArrayListWithCapacity(10);
        if (SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode() == (int) failResult.get("status")) {
            String message = BaseDataConverter.convert(failResult.get(MESSAGE), String.class);
            errDataList.add(importService.assembleErrMap(0, true, "", message));
        } else {
            List<Map<Object, Object>> failResults = BaseDataConverter.convert(failResult.get("data"), List.class);
            for (Map<Object, Object> result : failResults) {
                String fileNumber = BaseDataConverter.convert(result.get("fileNumber"), String.class);
                String message = BaseDataConverter.convert(result.get(MESSAGE), String.class);
                int dataIndex = BaseDataConverter.convert(result.get("dataIndex"), Integer.class);
                errDataList.add(importService.assembleErrMap(dataIndex, false, fileNumber, message));
            }
        }
        return errDataList;
    }

    /**
     * Shared by both interface save entries. Rows whose sinSurFileStd map repeats an earlier
     * sinSurFileId are removed and reported, with the first such row kept, and rows without that
     * map always pass. The string only decides what the parameter object receives.
     */
    private static Map<String, Object> saveBatchSinSurFileStdAndBases(List<Map<String, Object>> params, String hisSinSurFileStdBases) {
        List<Map<Object, Object>> failResults = new ArrayList<>(params.size());
        Set<Long> groupByFileIdMap = new HashSet<>(params.size());
        Iterator<Map<String, Object>> iterator = params.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            Map<Object, Object> sinSurFileStd = (Map<Object, Object>) param.get("sinSurFileStd");
            if (sinSurFileStd != null) {
                if (!groupByFileIdMap.add(BaseDataConverter.convert(sinSurFileStd.get(SIN_SUR_FILE_ID), Long.class))) {
                    Map<Object, Object> result = new HashMap<>(16);
                    result.put(UNIQUE_CODE, param.get(UNIQUE_CODE));
                    result.put(MESSAGE, SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE.getErrorMessage().loadKDString());
                    result.put(ERROR_CODE, SinSurBaseErrorResultEnum.REPEAT_SIN_SUR_FILE.getErrorCode());
                    failResults.add(result);
                    iterator.remove();
                }
            }
        }

        List<List<Map<String, Object>>> partitions = Lists.partition(params, SIZE);
        for (List<Map<String, Object>> partition : partitions) {
            List<Map<Object, Object>> results = batchSaveSinSurFileStdAndBases(hisSinSurFileStdBases, partition);
            failResults.addAll(results);
        }
        return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), failResults.size() == 0 ? "success" : "fail", failResults);
    }

    /**
     * Interface variant that returns the service's "data" list unchanged, already in uniqueCode
     * result form.
     */
    private static List<Map<Object, Object>> batchSaveSinSurFileStdAndBases(String hisSinSurFileStdBases, List<Map<String, Object>> partition) {
        SinSurFileStdAndBaseService sinSurFileStdAndBaseService = new SinSurFileStdAndBaseServiceImpl();
        Map<String, Object> failResult = sinSurFileStdAndBaseService.saveSinSurFileStdAndBases(new SinSurFileStdAndBaseParamInterfaceImpl(hisSinSurFileStdBases), partition);
        return BaseDataConverter.convert(failResult.get("data"), List.class);
    }

    /**
     * Spreadsheet variant of the base history change, converted through dealResult into
     * index-based error rows.
     */
    private static List<Map<String, String>> batchHisChangeSinSurBases(List<Map<String, Object>> partition) {
        HisChangeSinSurBaseService hisChangeSinSurBaseService = new HisChangeSinSurBaseServiceImpl();
        Map<String, Object> failResult = hisChangeSinSurBaseService.hisChangeSinSurBases(new HisChangeSinSurBaseParamExcelImpl(), partition);
        return dealResult(failResult);
    }

    /**
     * Spreadsheet variant of the std and base save. It shares its name with the interface variant
     * and differs from it only in its parameter list.
     */
    private static List<Map<String, String>> batchSaveSinSurFileStdAndBases(List<Map<String, Object>> partition) {
        SinSurFileStdAndBaseService sinSurFileStdAndBaseService = new SinSurFileStdAndBaseServiceImpl();
        Map<String, Object> failResult = sinSurFileStdAndBaseService.saveSinSurFileStdAndBases(new SinSurFileStdAndBaseParamExcelImpl(), partition);
        return dealResult(failResult);
    }


    /**
     * Does nothing unless the cache holds a non-empty floatingTaskId. The percent uses integer
     * division, so 1000 rows done out of 2500 gives 40. Errors from either task call are logged
     * and do not stop the import.
     */
    private static void feedBackProgress(Object logId, ISITAppCache isitAppCache, Integer failCount, Integer successCount) {
        Integer total = isitAppCache.get("totalCount", Integer.class);
        String floatingTaskId = isitAppCache.get("floatingTaskId", String.class);
        if (HRStringUtils.isNotEmpty(floatingTaskId)) {
            Map<String, Object> floatingTaskParams = new HashMap<>(16);
            floatingTaskParams.put("logId", logId);

            try {
                HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (successCount + failCount) * 100 / total, "", floatingTaskParams);
            } catch (Exception exp) {
                LOGGER.error("importSinSurBase, HRBackgroundTaskHelper.feedbackProgress error, ", exp);
            }
            // Uses the same running counters, so duplicates removed up front count toward
            // completion; once done rows reach totalCount, the task is marked COMPLETED.
            if (total <= successCount + failCount) {
                try {
                    HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", floatingTaskParams);
                } catch (Exception exp) {
                    LOGGER.error("DclService.handleProgress, HRBackgroundTaskHelper.feedbackStatus error, ", exp);
                }
            }
        }
    }


    /**
     * Cache key for one import run; for example, log id 123 gives "hcsi_sinsurbase_import123".
     * Both spreadsheet imports use it, so they share counters when given the same log id.
     */
    public static String getAppCacheKey(Object logId) {
        return "hcsi_sinsurbase_import" + logId;
    }

}
