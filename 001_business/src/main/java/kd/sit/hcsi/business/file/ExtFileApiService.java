/*
 * Creates or updates social insurance files (hcsi_sinsurfile) and the matching insured-person
 * records (hcsi_sinsurperson) from a batch of SinFilePersonVo records, then reports success or
 * failure for each record. syncFileAndPersonInfo runs three phases in order. First, queryBaseData
 * validates the input and batch-loads every referenced employee, file, person and lookup object
 * into instance maps. Next, groupFile sorts each record into save, update, history-change and
 * audit maps, keyed by person with welfare payer or with place of welfare. Finally, updateFile
 * runs the platform operations and the base and standard helpers inside one transaction. Any
 * failure removes the record's entries from those maps and adds it to failVos, so later steps skip
 * it; setNewInterface must be called before syncFileAndPersonInfo, and the maps are filled during
 * a call and never reset.
 */
package kd.sit.hcsi.business.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.attach.SinSurFileBaseHelper;
import kd.sit.hcsi.common.vo.SinFilePersonVo;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * All state for one batch lives in the maps below. They share two key formats: person id|welfare
 * payer number for files, and person id|place-of-welfare number for persons.
 */
public class ExtFileApiService {

    private static final Log LOGGER = LogFactory.getLog(ExtFileApiService.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call to resolve the localized
     * failure reasons.
     */
    private static final String SIT_HCSI_BUSINESS = "sit-hcsi-business";

    /**
     * When true, records are matched to employees by employee id and reported by employee id. When
     * false, they are matched by employee number (empnumber), with date-based selection when a
     * number has several rows.
     */
    private boolean isNewInterface = false;

    public void setNewInterface(boolean newInterface) {
        isNewInterface = newInterface;
    }

    /**
     * Maps each employee number to every current employee row with that number. Filled only on the
     * employee-number path; a list with more than one entry sends the record through
     * setEmployeeIdForVo.
     */
    private Map<String, List<DynamicObject>> empNumberEmployeeMap = new HashMap<>(16);

    /**
     * Maps employee id to employee row on both paths. setFileFyProp treats a missing entry as
     * F005, and setPersonDyProp relies on the entry being present.
     */
    private Map<Long, DynamicObject> employeeMap = new HashMap<>(16);

    /**
     * Maps person id, then welfare payer number, to existing files whose status is not E.
     * getSInsurFile takes the first file of a list.
     */
    private Map<Long, Map<String, List<DynamicObject>>> personWelNumberFileMap = new HashMap<>(16);

    /**
     * Maps person id, then place-of-welfare number, to existing insured-person records.
     * getSInsurPerson takes the first one.
     */
    private Map<Long, Map<String, List<DynamicObject>>> personPlacenumberPersonMap = new HashMap<>(16);

    /**
     * These lookup maps are keyed by number and filled in queryBaseData. A number that was empty
     * or not found gives null from get, and the checks in setFileFyProp and setPersonDyProp turn
     * that null into a failure code.
     */
    private Map<String, DynamicObject> numberCategoryMap = new HashMap<>(16);

    private Map<String, DynamicObject> numberRegistertypeMap = new HashMap<>(16);

    private Map<String, DynamicObject> numberorgMap = new HashMap<>(16);

    private Map<String, DynamicObject> numberManageregionMap = new HashMap<>(16);

    private Map<String, DynamicObject> numberEmpgroupMap = new HashMap<>(16);

    /**
     * Holds both actual and theory welfare payers, because queryBaseData merges the two number
     * sets before querying.
     */
    private Map<String, DynamicObject> numberWelfarepayerMap = new HashMap<>(16);

    /**
     * Maps welfare payer number to its place of welfare. Used to build person keys and to find the
     * person record that shares a file's place.
     */
    private Map<String, DynamicObject> welnumberPlaceofwelfareMap = new HashMap<>(16);

    /**
     * Maps file key to input record; the base/standard steps and setFileFail use it to reach the
     * record. Built only for records that have a person id, and a later record with the same key
     * replaces an earlier one.
     */
    private Map<String, SinFilePersonVo> fileKeyVoMap = new HashMap<>(16);

    /**
     * Maps each place-of-welfare number to all welfare payer numbers under it, so a person failure
     * can fail every file key of that person at that place.
     */
    private Map<String, List<String>> palceNunberWelNumberMap = new HashMap<>(16);


    /**
     * Files to save, keyed by file key: new files plus existing status A files.
     */
    private Map<String, DynamicObject> filesSave = new HashMap<>(10);

    /**
     * Existing status A files. They are also in filesSave, so filesSave minus filesUpdate gives
     * exactly the newly created files.
     */
    private Map<String, DynamicObject> filesUpdate = new HashMap<>(10);

    /**
     * Files to submit and audit at the end, for records whose isGenerateAudit is true.
     */
    private Map<String, DynamicObject> newFilesAduit = new HashMap<>(10);

    /**
     * Existing status C files. These go through saveafteraudit and the history-change helpers
     * instead of save.
     */
    private Map<String, DynamicObject> oldFiles = new HashMap<>(10);

    /**
     * Persons to save, keyed by person key: new persons plus existing status A persons.
     */
    private Map<String, DynamicObject> personSave = new HashMap<>(10);

    /**
     * Existing status A persons. They are also in personSave, so the difference between the two
     * maps gives the new persons.
     */
    private Map<String, DynamicObject> personUpdate = new HashMap<>(10);

    /**
     * Existing status C persons, which are written through saveafteraudit.
     */
    private Map<String, DynamicObject> oldPserson = new HashMap<>(10);

    /**
     * Maps file id to file for everything in filesSave and oldFiles. Filled by repackageMapData
     * and used to map operation errors and helper results back to a file.
     */
    private Map<Long, DynamicObject> fileIdFileMap = new HashMap<>(10);

    /**
     * Maps person id to person for personSave and oldPserson, filled by repackageMapData.
     * setPersonFail needs the id to be present here.
     */
    private Map<Long, DynamicObject> personIdpersonMap = new HashMap<>(10);

    /**
     * Records that failed in any phase. The reason, error code and base/standard flag are stored
     * on the record itself.
     */
    private Set<SinFilePersonVo> failVos = new HashSet<>(16);


    /**
     * Request lists for the SinSurFileBaseHelper calls in updateFile, in this order: combined
     * standard-and-base params for new and status A files, the same for status C files, then
     * base-only and standard-only params for status C files.
     */
    private List<Map<String, Object>> saveBaseStdParams = new ArrayList<>(10);

    private List<Map<String, Object>> changeBaseStdParams = new ArrayList<>(10);

    private List<Map<String, Object>> baseParams = new ArrayList<>(10);

    private List<Map<String, Object>> stdParams = new ArrayList<>(10);


    /**
     * The list is changed in place. queryBaseData and groupFile remove rejected records from vos,
     * while records that fail inside updateFile stay in it with a reason set. Any exception,
     * including one rethrown after the transaction is rolled back, becomes an error result that
     * carries only the exception message.
     */
    public Map<String, Object> syncFileAndPersonInfo(List<SinFilePersonVo> vos) {
        try {
            //查询 各个实体 基础数据
            queryBaseData(vos);
            //分类数据到提交、变更中
            groupFile(vos);
            //更新 和  生成档案 人员档案明细
            updateFile();

            // 把失败数据放入map，然后返回给调用方
            Map<String, String> failMap = failVos.stream()
                    .collect(Collectors.toMap(vo -> this.isNewInterface ? String.valueOf(vo.getEmployeeId()) : vo.getEmpNumber(),
                            SinFilePersonVo::getReason, (k1, k2) -> k2));
            // failMap is keyed by employee id on the new interface and by employee number
            // otherwise; when two failed records share a key, the later reason wins. The overall
            // flag is true only when no record failed.
            Map<String, Object> resultMap = BaseResult.packageResult(failVos.isEmpty(), ResultStatusEnum.INFO.getCode(),
                    failVos.isEmpty() ? "success" : "fail", failMap);
            // Adds the success and error lists to the same result map, next to failMap.
            addResultInfos(vos, resultMap);
            return resultMap;

        } catch (Exception ex) {
            LOGGER.error(ex);
            // On this path no per-record data is returned; the data part is null.
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), ex.getMessage(), null);
        }
    }

    /**
     * Runs a named platform operation locally on the given objects, always with the option
     * variables ishasright=true, isimport=1 and dataSrc=API. Callers check isSuccess on the
     * returned OperationResult and read the per-object errors from it.
     */
    public static OperationResult executeOp(String opName, DynamicObject[] dys) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("isimport", "1");
        operateOption.setVariableValue("dataSrc", "API");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        return opImpl.localInvokeOperation(opName, dys, operateOption);
    }

    /**
     * A record counts as a success when its reason is empty. This check is needed because records
     * that failed during updateFile are still in vos, marked only by a reason. Each success entry
     * carries the file id set in setFileFyProp, which for a new file is the pre-generated id.
     */
    private void addResultInfos(List<SinFilePersonVo> vos, Map<String, Object> resultMap) {
        List<Map<String, Object>> successInfos = new ArrayList<>(10);
        for (SinFilePersonVo vo : vos) {
            if (SITStringUtils.isEmpty(vo.getReason())) {
                Map<String, Object> successInfo = new HashMap<>(16);
                successInfo.put("fileId", vo.getFileId());
                if (this.isNewInterface) {
                    successInfo.put("employeeId", vo.getEmployeeId());
                } else {
                    successInfo.put("empNumber", vo.getEmpNumber());
                }
                successInfo.put("welfarepayerNumber", vo.getWelfarepayerNumber());
                successInfos.add(successInfo);
            }
        }
        resultMap.put("successInfos", successInfos);

        List<Map<String, Object>> errorInfos = new ArrayList<>(10);
        // Each error entry also says whether the failure came from the base/standard helpers
        // (isStdOrBaseErr true) or from validation and operations (false).
        for (SinFilePersonVo failVo : failVos) {
            Map<String, Object> errorInfo = new HashMap<>(16);
            errorInfo.put("errorCode", failVo.getErrorCode());
            errorInfo.put("reason", failVo.getReason());
            errorInfo.put("isStdOrBaseErr", failVo.isStdOrBaseErr());
            if (this.isNewInterface) {
                errorInfo.put("employeeId", failVo.getEmployeeId());
            } else {
                errorInfo.put("empNumber", failVo.getEmpNumber());
            }
            errorInfo.put("welfarepayerNumber", failVo.getWelfarepayerNumber());
            errorInfos.add(errorInfo);
        }
        resultMap.put("errorInfos", errorInfos);
    }

    /**
     * Runs every write in one required transaction. Any exception marks the transaction for
     * rollback and is rethrown, so nothing from the batch is kept. Failures reported through
     * OperationResult only drop the affected records. The order matters: validator-only operations
     * run first, so rejected records leave the maps before anything is written. Then come saves of
     * existing and new files, then persons, then the history saveafteraudit calls, then the base
     * and standard helpers, and finally submit and audit.
     */
    private void updateFile() {

        TXHandle txHandle = TX.required();

        try {
            // The donothing_* operations run only the save validators. A failing person or file,
            // together with its person cascade, is removed before any real save.
            doPersonOp(personSave.values().toArray(new DynamicObject[0]), "donothing_savevalidator");
            doPersonOp(oldPserson.values().toArray(new DynamicObject[0]), "donothing_saveafterauditvalidator");
            doFileOp(filesSave.values().toArray(new DynamicObject[0]), "donothing_savevalidator");
            doFileOp(oldFiles.values().toArray(new DynamicObject[0]), "donothing_saveafterauditvalidator");

            // Existing status A files are saved first. Records rejected by the validator passes
            // are already gone from filesUpdate.
            doFileOp(filesUpdate.values().toArray(new DynamicObject[0]), "save");

            List<DynamicObject> newFiles = getNewFile();

            // Only the files created in groupFile, computed after the earlier passes so that
            // removed keys are left out.
            doFileOp(newFiles.toArray(new DynamicObject[0]), "save");

            doPersonOp(personUpdate.values().toArray(new DynamicObject[0]), "save");

            // New persons are computed here, after the validator and file passes, so any person
            // removed by a cascade is left out.
            List<DynamicObject> newPersons = getNewPersons();
            doPersonOp(newPersons.toArray(new DynamicObject[0]), "save");

            // Status C files and persons are written through saveafteraudit instead of save.
            doFileOp(oldFiles.values().toArray(new DynamicObject[0]), "saveafteraudit");
            doPersonOp(oldPserson.values().toArray(new DynamicObject[0]), "saveafteraudit");

            // The helper calls run after the files are saved, and each reads the maps after the
            // previous one may have removed failed keys. Their params already carry the file ids
            // written by delBaseData.
            saveBaseStd();
            changeBaseStd();
            changeBase();
            changeStd();

            // Submit and audit run last, only for files still in newFilesAduit.
            auditFile();
        } catch (Exception e) {
            txHandle.markRollback();
            // Rethrowing lets syncFileAndPersonInfo turn the exception into an error result; the
            // finally block closes the transaction handle either way.
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Returns the persons in personSave that have no personUpdate entry. These are exactly the
     * persons created in groupFile, because every existing status A person is put into both maps.
     */
    private List<DynamicObject> getNewPersons() {
        List<DynamicObject> newPersons = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> entry : personSave.entrySet()) {
            if (!personUpdate.containsKey(entry.getKey())) {
                // personSave 多于 personUpdate 的部分
                newPersons.add(entry.getValue());
            }
        }
        return newPersons;
    }


    /**
     * Returns the files in filesSave that have no filesUpdate entry. These are exactly the files
     * created in groupFile, because every existing status A file is put into both maps.
     */
    private List<DynamicObject> getNewFile() {
        List<DynamicObject> newFiles = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> entry : filesSave.entrySet()) {
            if (!filesUpdate.containsKey(entry.getKey())) {
                // filesSave 多于 filesUpdate 的部分
                newFiles.add(entry.getValue());
            }
        }
        return newFiles;
    }

    /**
     * Collects the standard params of every remaining status C file and sends them in one
     * history-change call. fileKeyVoMap has an entry for each oldFiles key, because both maps use
     * getFileKey of the same record. delBaseResult treats every entry returned in the result data
     * as a failure.
     */
    private void changeStd() {
        for (Map.Entry<String, DynamicObject> entry : oldFiles.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getStdParams() != null) {
                stdParams.add(sinFilePersonVo.getStdParams());
            }
        }
        if (stdParams.size() > 0) {
            Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurFileStds(stdParams);
            delBaseResult(result);
        }
    }

    /**
     * Sends the base params of all remaining status C files in one call; one record may add
     * several entries, one per welfare type. Every entry in the returned data is treated as a
     * failure.
     */
    private void changeBase() {
        for (Map.Entry<String, DynamicObject> entry : oldFiles.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getBaseParams() != null) {
                baseParams.addAll(sinFilePersonVo.getBaseParams());
            }
        }
        if (!baseParams.isEmpty()) {
            Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurBases(baseParams);
            Object data = result.get("data");
            String jsonstr = JSON.toJSONString(data);
            List<Map<Object, Object>> results = JSON.parseObject(jsonstr, new TypeReference<List<Map<Object, Object>>>() {
            });
            if (results != null) {
                for (Map<Object, Object> result1 : results) {
                    String uniqueCode = String.valueOf(result1.get("uniqueCode"));
                    // Here uniqueCode has the form fileId#welfareTypeId set in delBaseData, so the
                    // text before the last '#' is the file id. For example, 12345#7 gives file
                    // 12345.
                    Long fileId = Long.valueOf(uniqueCode.substring(0, uniqueCode.lastIndexOf('#')));
                    DynamicObject file = fileIdFileMap.get(fileId);
                    String reason = (String) result1.get("message");
                    String errCode = String.valueOf(result1.get("errorCode"));
                    String personId = file.getString("person.id");
                    String welNumber = file.getString("welfarepayer.number");
                    // A failed base for one welfare type fails the whole file, flagged as a
                    // base/standard error.
                    setFileFail(personId, welNumber, reason, errCode, true);
                }
            }
        }
    }

    /**
     * Sends the combined standard-and-base params of new files and existing status A files in one
     * save call. It runs after those files have been saved in updateFile.
     */
    private void saveBaseStd() {

        for (Map.Entry<String, DynamicObject> entry : filesSave.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getBaseStdParams() != null) {
                saveBaseStdParams.add(sinFilePersonVo.getBaseStdParams());
            }
        }
        if (!saveBaseStdParams.isEmpty()) {
            Map<String, Object> result = SinSurFileBaseHelper.saveSinSurFileStdAndBases(saveBaseStdParams);
            delBaseResult(result);
        }
    }

    /**
     * Sends the combined standard-and-base params of the remaining status C files through the
     * history-change helper. It runs before changeBase and changeStd, so a file failed here is
     * already gone from oldFiles when they run.
     */
    private void changeBaseStd() {
        for (Map.Entry<String, DynamicObject> entry : oldFiles.entrySet()) {
            String key = entry.getKey();
            SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(key);
            if (sinFilePersonVo.getBaseStdParams() != null) {
                changeBaseStdParams.add(sinFilePersonVo.getBaseStdParams());
            }
        }
        if (changeBaseStdParams.size() > 0) {
            Map<String, Object> result = SinSurFileBaseHelper.hisChangeSinSurFileStdAndBases(changeBaseStdParams);
            delBaseResult(result);
        }
    }

    /**
     * Submits the files marked for audit, then audits only those that survived submit. A submit
     * error removes the key from newFilesAduit through setFileOpErr, which is why the id list is
     * built after submit. The files are read again from hcsi_sinsurfile before audit, so the audit
     * operation works on the stored state rather than on the objects held in memory.
     */
    private void auditFile() {
        doFileOp(newFilesAduit.values().toArray(new DynamicObject[0]), "submit");

        List<Long> fileIds = new ArrayList<>(newFilesAduit.size());
        for (Map.Entry<String, DynamicObject> filesAduitEntry : newFilesAduit.entrySet()) {
            fileIds.add(filesAduitEntry.getValue().getLong("id"));
        }

        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] auditFiles = fileHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"),
                new QFilter("id", "in", fileIds).toArray());

        doFileOp(auditFiles, "audit");
    }

    /**
     * Handles helper results whose uniqueCode is the plain file id set in delBaseData, for example
     * 12345. Each entry in data marks that file as failed with a base/standard error and the
     * returned error code.
     */
    private void delBaseResult(Map<String, Object> result) {
        Object data = result.get("data");
        String jsonstr = JSON.toJSONString(data);
        List<Map<Object, Object>> results = JSON.parseObject(jsonstr, new TypeReference<List<Map<Object, Object>>>() {
        });
        if (results != null) {
            for (Map<Object, Object> result1 : results) {
                Long fileId = Long.valueOf(String.valueOf(result1.get("uniqueCode")));
                DynamicObject file = fileIdFileMap.get(fileId);
                String reason = (String) result1.get("message");
                String personId = file.getString("person.id");
                String welNumber = file.getString("welfarepayer.number");
                String errCode = String.valueOf(result1.get("errorCode"));
                setFileFail(personId, welNumber, reason, errCode, true);
            }
        }
    }


    /**
     * Runs an operation on a batch of persons and does nothing for an empty batch. On failure,
     * each error or validation info names a person id, and that person is failed through the
     * cascade in setPersonFail. When the result has no per-object infos but does have a message,
     * every person in the batch is failed with that message.
     */
    private void doPersonOp(DynamicObject[] persons, String opName) {
        if (persons.length == 0) {
            return;
        }

        OperationResult operationResult = executeOp(opName, persons);

        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                // The pk value is read as a long person id and must exist in personIdpersonMap.
                long pkId = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
                String message = operateInfo.getMessage();
                setPersonFail(message, pkId);
            }
            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                for (DynamicObject dy : persons) {
                    setPersonFail(msg, dy.getLong("id"));
                }
            }
        }
    }

    /**
     * Same pattern as doPersonOp, applied to files, and it also accepts null. Errors go through
     * setFileOpErr, which may fail the owning person instead of only the file. The info logs
     * record the operation name and, for each file, its id and employee id.
     */
    private void doFileOp(DynamicObject[] files, String opName) {
        if (files == null || files.length == 0) {
            return;
        }

        LOGGER.info("Trace By Alex: before doFileOp {}", opName);
        for (DynamicObject file : files) {
            LOGGER.info("Trace By Alex: doFileOp - data {} - {}", file.getLong("id"), file.getLong("employee.id"));
        }

        OperationResult operationResult = executeOp(opName, files);

        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                String message = operateInfo.getMessage();
                // The pk value is read as a long file id and must exist in fileIdFileMap.
                long pkId = Long.parseLong(String.valueOf(operateInfo.getPkValue()));
                setFileOpErr(message, pkId);
                LOGGER.info("Trace By Alex: doFileOp - operationResult {} - {}", pkId, message);
            }
            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                LOGGER.info("Trace By Alex: doFileOp - operationResult.getMessage() {}", msg);
                for (DynamicObject dy : files) {
                    setFileOpErr(msg, dy.getLong("id"));
                }
            }

        }
    }

    /**
     * Decides the scope of a file error. If the file's person at the same place of welfare is
     * queued (in personSave or oldPserson), the whole person fails, and with it every file at that
     * place. Otherwise only this file fails, with code F000. Example: person 1001 has welfare
     * payers W1 and W2 at place P. An error on file 1001|W1 while person 1001|P is queued fails
     * both 1001|W1 and 1001|W2.
     */
    private void setFileOpErr(String message, long pkId) {
        DynamicObject file = fileIdFileMap.get(pkId);

        String personId = file.getString("person.id");
        String welNumber = file.getString("welfarepayer.number");
        String palceNuber = welnumberPlaceofwelfareMap.get(welNumber).getString("number");
        // Builds the person key in the same personId|placeNumber form that getPersonKey produces.
        String personKey = personId + '|' + palceNuber;
        DynamicObject person = personSave.get(personKey);
        if (person == null) {
            person = oldPserson.get(personKey);
        }

        if (person != null) {
            setPersonFail(message, person.getLong("id"));
        } else {
            setFileFail(personId, welNumber, message, "F000", false);
        }
    }

    /**
     * Drops the file key from all four file maps so no later step writes that file, then marks the
     * input record with the reason, code and base/standard flag. When no batch record has this
     * key, such as a file key reached through a person cascade, only the removal happens.
     */
    private void setFileFail(String personId, String welNumber, String message, String errCode, boolean isBaseErr) {
        String fileKey = personId + '|' + welNumber;
        filesSave.remove(fileKey);
        filesUpdate.remove(fileKey);
        oldFiles.remove(fileKey);
        newFilesAduit.remove(fileKey);

        SinFilePersonVo sinFilePersonVo = fileKeyVoMap.get(fileKey);

        if (sinFilePersonVo != null) {
            sinFilePersonVo.setReason(message);
            sinFilePersonVo.setErrorCode(errCode);
            sinFilePersonVo.setStdOrBaseErr(isBaseErr);
            failVos.add(sinFilePersonVo);
        }


    }

    /**
     * Removes the person from the three person maps using a key built from the person object; that
     * key must equal the key getPersonKey built from the record. It then fails the file key of
     * every welfare payer under the same place of welfare with code F000. It only works for ids in
     * personIdpersonMap, so it is called only after repackageMapData.
     */
    private void setPersonFail(String message, long pkId) {
        DynamicObject person = personIdpersonMap.get(pkId);
        String personId = person.getString("person.id");
        String palceNumber = person.getString("placeofwelfare.number");
        List<String> welNumbers = palceNunberWelNumberMap.get(palceNumber);

        personSave.remove(getPersonKey(null, person));
        personUpdate.remove(getPersonKey(null, person));
        oldPserson.remove(getPersonKey(null, person));

        for (String welNumber : welNumbers) {
            setFileFail(personId, welNumber, message, "F000", false);
        }
    }

    /**
     * Sorts each validated record into the file and person maps. For each record it first handles
     * the file (the first existing file for the person and welfare payer, or a new one), then
     * writes the file id into the record's helper params, then handles the person at the welfare
     * payer's place of welfare. A record rejected at any point is removed from vos and its file
     * key dropped. The id maps are rebuilt at the end for the failure handlers in updateFile.
     */
    private void groupFile(List<SinFilePersonVo> vos) {
        // 先生成所有的id
        long[] personIds = ID.genLongIds(vos.size() * 2);

        // Two ids are pre-generated per record, because a record creates at most one new file and
        // one new person; index only moves forward when an id is used. New objects need their ids
        // now, so that delBaseData and the id maps can refer to them before anything is saved.
        int index = 0;

        Iterator<SinFilePersonVo> iterator = vos.iterator();
        while (iterator.hasNext()) {
            SinFilePersonVo vo = iterator.next();
            String welfarepayerNumber = vo.getWelfarepayerNumber();

            // personId is null for records whose employee was not loaded. The map lookups then
            // return null, and setFileFyProp rejects such a record with F005.
            Long personId = vo.getPersonId();
            Map<String, List<DynamicObject>> welnumberFileMap = personWelNumberFileMap.get(personId);
            Map<String, List<DynamicObject>> placeNumberPersonMap = personPlacenumberPersonMap.get(personId);

            DynamicObject file = getSInsurFile(welfarepayerNumber, welnumberFileMap);
            if (file != null) {
                String fileStatus = file.getString("status");
                // For an existing file, setFileFyProp leaves org, person and welfare payer
                // unchanged. On rejection it has already removed the record from vos, so the loop
                // just moves on.
                boolean isFileOK = setFileFyProp(failVos, iterator, vo, file, false);
                if (!isFileOK) {
                    continue;
                } else {
                    // A status C file goes to the history path, and a status A file is updated in
                    // place. Any other remaining status is rejected with F003, because status E
                    // files were excluded by the query.
                    if (SITStringUtils.equals(fileStatus, "C")) {
                        // 到历史树
                        oldFiles.putIfAbsent(getFileKey(vo), file);
                    } else if (SITStringUtils.equals(fileStatus, "A")) {
                        if (vo.isGenerateAudit()) {
                            newFilesAduit.putIfAbsent(getFileKey(vo), file);
                        }
                        filesSave.putIfAbsent(getFileKey(vo), file);
                        // putIfAbsent keeps the first record's object when two records share a
                        // file key.
                        filesUpdate.putIfAbsent(getFileKey(vo), file);
                    } else {
                        vo.setReason(ResManager.loadKDString("已存在档案，且为已提交", "ExtFileApiService_3", SIT_HCSI_BUSINESS));
                        vo.setErrorCode("F003");
                        failVos.add(vo);
                        iterator.remove();
                        continue;
                    }
                }
                // 该处已有档案
            } else {
                HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
                file = fileHelper.generateEmptyDynamicObject();
                //预制id
                file.set("id", personIds[index++]);
                // isNew is true, so setFileFyProp also sets org, person and welfare payer on the
                // empty object.
                boolean isFileOK = setFileFyProp(failVos, iterator, vo, file, true);
                if (!isFileOK) {
                    continue;
                } else {
                    // 新增
                    file.set("status", "A");
                    // Both branches add the new file to filesSave; only records that ask for audit
                    // also go into newFilesAduit.
                    if (vo.isGenerateAudit()) {
                        newFilesAduit.putIfAbsent(getFileKey(vo), file);
                        filesSave.putIfAbsent(getFileKey(vo), file);
                    } else {
                        filesSave.putIfAbsent(getFileKey(vo), file);
                    }

                }
            }
            // 将档案id写入社保基数、标准参数中
            delBaseData(vo, file);

            // The person is looked up by the welfare payer's place of welfare, so several welfare
            // payers at one place share one person record.
            DynamicObject person = getSInsurPerson(welfarepayerNumber, placeNumberPersonMap);
            // When isDealPerson is false, an existing person is left untouched, while a missing
            // person rejects the record with F008.
            if (vo.isDealPerson()) {
                if (person != null) {
                    String personStatus = person.getString("status");
                    // setPersonDyProp can rely on employeeMap holding the employee, since
                    // setFileFyProp has already rejected records without one.
                    if (!setPersonDyProp(vo, person, iterator)) continue;
                    // Status C persons get bsled from getBsledp and go to the history path. Status
                    // A persons go into both personSave and personUpdate, which is how
                    // getNewPersons tells them apart from new ones.
                    if (SITStringUtils.equals(personStatus, "C")) {
                        person.set("bsled", vo.getBsledp());
                        oldPserson.putIfAbsent(getPersonKey(vo, null), person);
                    } else if (SITStringUtils.equals(personStatus, "A")) {
                        person.set("status", "A");
                        personSave.putIfAbsent(getPersonKey(vo, null), person);
                        personUpdate.putIfAbsent(getPersonKey(vo, null), person);
                    }
                } else {
                    // A new person gets a pre-generated id, the employee from employeeMap and
                    // status A. It goes only into personSave, so getNewPersons picks it up.
                    person = new HRBaseServiceHelper("hcsi_sinsurperson").generateEmptyDynamicObject();
                    person.set("id", personIds[index++]);
                    Long employeeId = vo.getEmployeeId();
                    DynamicObject employee = employeeMap.get(employeeId);
                    person.set("employee", employee);
                    if (!setPersonDyProp(vo, person, iterator)) continue;
                    person.set("status", "A");

                    personSave.putIfAbsent(getPersonKey(vo, null), person);

                }
            }else if(!vo.isDealPerson() && person == null){
                // This setPersonFail overload removes the record from vos and drops its file key,
                // undoing the file grouping done earlier in the same iteration.
                setPersonFail(iterator, vo, ResManager.loadKDString("不处理人员，但是系统不存在人员", "ExtFileApiService_8", SIT_HCSI_BUSINESS), "F008");
            }


        }
        // Must run after the loop, so that the id maps cover exactly the objects still queued,
        // including new ones with pre-generated ids.
        repackageMapData();
    }

    /**
     * Returns the first existing person record at the welfare payer's place of welfare. It returns
     * null when the person has no records, the welfare payer is unknown, or nothing is recorded at
     * that place.
     */
    private DynamicObject getSInsurPerson(String welfarepayerNumber, Map<String, List<DynamicObject>> placeNumberPersonMap) {
        DynamicObject person = null;
        if (placeNumberPersonMap != null) {
            DynamicObject place = welnumberPlaceofwelfareMap.get(welfarepayerNumber);
            if (place != null) {
                List<DynamicObject> persons = placeNumberPersonMap.get(place.getString("number"));
                if (persons != null && persons.size() > 0) {
                    person = persons.get(0);
                }
            }
        }

        return person;
    }

    /**
     * Returns the first existing file for the welfare payer number, or null when the person has
     * none.
     */
    private DynamicObject getSInsurFile(String welfarepayerNumber, Map<String, List<DynamicObject>> welnumberFileMap) {
        DynamicObject file = null;
        if (welnumberFileMap != null) {
            List<DynamicObject> files = welnumberFileMap.get(welfarepayerNumber);
            if (files != null && !files.isEmpty()) {
                file = files.get(0);
            }
        }
        return file;
    }

    /**
     * Queues an existing file by status, the same way groupFile does inline. Returns true when the
     * record was rejected with F003 and removed from vos, and false when the file was queued.
     */
    private boolean handelPart(Iterator<SinFilePersonVo> iterator, SinFilePersonVo vo, DynamicObject file, String fileStatus) {
        if (SITStringUtils.equals(fileStatus, "C")) {
            // 到历史树
            oldFiles.putIfAbsent(getFileKey(vo), file);
        } else if (SITStringUtils.equals(fileStatus, "A")) {
            if (vo.isGenerateAudit()) {
                newFilesAduit.putIfAbsent(getFileKey(vo), file);
            }
            filesSave.putIfAbsent(getFileKey(vo), file);
            filesUpdate.putIfAbsent(getFileKey(vo), file);
        } else {
            vo.setReason(ResManager.loadKDString("已存在档案，且为已提交", "ExtFileApiService_3", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F003");
            failVos.add(vo);
            iterator.remove();
            return true;
        }
        return false;
    }

    /**
     * Builds the id lookups from the objects still queued. filesUpdate and newFilesAduit need no
     * pass of their own, because all their entries are also in filesSave; likewise every
     * personUpdate entry is in personSave.
     */
    private void repackageMapData() {
        for (Map.Entry<String, DynamicObject> personEntry : personSave.entrySet()) {
            personIdpersonMap.put(personEntry.getValue().getLong("id"), personEntry.getValue());
        }
        for (Map.Entry<String, DynamicObject> personEntry : oldPserson.entrySet()) {
            personIdpersonMap.put(personEntry.getValue().getLong("id"), personEntry.getValue());
        }
        for (Map.Entry<String, DynamicObject> fileEntry : filesSave.entrySet()) {
            fileIdFileMap.put(fileEntry.getValue().getLong("id"), fileEntry.getValue());
        }
        for (Map.Entry<String, DynamicObject> fileEntry : oldFiles.entrySet()) {
            fileIdFileMap.put(fileEntry.getValue().getLong("id"), fileEntry.getValue());
        }
    }

    /**
     * Rejects a record during grouping: sets the reason and code, removes the record through the
     * iterator and drops its file key from all four file maps. The person maps are not touched,
     * because this record has not queued its person yet.
     */
    private void setPersonFail(Iterator<SinFilePersonVo> iterator, SinFilePersonVo vo, String reason, String errCode) {
        vo.setReason(reason);
        vo.setErrorCode(errCode);
        failVos.add(vo);
        iterator.remove();
        String fileKey = getFileKey(vo);
        filesSave.remove(fileKey);
        filesUpdate.remove(fileKey);
        newFilesAduit.remove(fileKey);
        oldFiles.remove(fileKey);
    }

    /**
     * Writes the file id into the record's helper params so that helper results can be matched
     * back to the file. Combined and standard params get uniqueCode = file id. Each base param
     * gets uniqueCode = fileId#welfareTypeId (for example 12345#7), and sinSurFileId is set on the
     * nested standard or base map. A base param without a sinSurFileBase map gets no uniqueCode.
     */
    private void delBaseData(SinFilePersonVo vo, DynamicObject file) {
        if (vo.getBaseStdParams() != null) {
            Map<String, Object> baseStdParams = vo.getBaseStdParams();
            baseStdParams.put("uniqueCode", file.getLong("id"));
            Map sinSurFileStd = (Map) baseStdParams.get("sinSurFileStd");
            if (sinSurFileStd != null) {
                sinSurFileStd.put("sinSurFileId", file.getLong("id"));
            }
        }
        if (vo.getStdParams() != null) {
            Map<String, Object> stdParams = vo.getStdParams();
            stdParams.put("sinSurFileId", file.getLong("id"));
            stdParams.put("uniqueCode", file.getLong("id"));
        }


        if (vo.getBaseParams() != null) {
            List<Map<String, Object>> baseParams = vo.getBaseParams();
            for (Map<String, Object> baseParam : baseParams) {
                Map<String, Object> sinSurFileBase = (Map) baseParam.get("sinSurFileBase");
                if (sinSurFileBase != null) {
                    sinSurFileBase.put("sinSurFileId", file.getLong("id"));
                    baseParam.put("uniqueCode", file.getLong("id") + "#" + sinSurFileBase.get("welfareTypeId"));
                }
            }
        }
    }

    /**
     * The file key is the person id and the welfare payer number joined by '|', for example
     * 1001|W01. The record must have a non-null person id.
     */
    private String getFileKey(SinFilePersonVo vo) {
        return vo.getPersonId().toString() + '|' + vo.getWelfarepayerNumber();
    }

    /**
     * The person key is the person id and the place-of-welfare number joined by '|', for example
     * 1001|P01. With a record, the place comes from the welfare payer lookup, and an unknown
     * welfare payer yields an empty string. With a person object, the key comes from the object's
     * own fields. The two forms must match, or setPersonFail removals will not find the queued
     * entry.
     */
    private String getPersonKey(SinFilePersonVo vo, DynamicObject person) {
        if (vo != null) {
            DynamicObject palce = welnumberPlaceofwelfareMap.get(vo.getWelfarepayerNumber());
            if (palce == null) {
                return "";
            }
            return vo.getPersonId().toString() + '|' + palce.getString("number");
        }
        return person.getString("person.id") + '|' + person.getString("placeofwelfare.number");

    }

    /**
     * Validates a record against the loaded lookups and copies its values onto the file. It
     * rejects at the first problem, in this order: org F004, employee F005, employee group F006,
     * welfare payer F007, management region F009, empty insured status F012, missing effective
     * date F014. A rejected record gets a reason and code, joins failVos, is removed through the
     * iterator, and false is returned. The file id is copied onto the record first, so even
     * rejected records carry it.
     */
    private boolean setFileFyProp(Set<SinFilePersonVo> failVos, Iterator<SinFilePersonVo> iterator, SinFilePersonVo vo, DynamicObject file, boolean isNew) {
        vo.setFileId(file.getLong("id"));
        //如果传的值为空或在数据库中找不到该数据，那么不允许修改
        String orgNumber = vo.getOrgNumber();
        // An empty org number was never added to the query set, so it also gives null here and is
        // rejected.
        DynamicObject org = numberorgMap.get(orgNumber);
        if(org == null){
            vo.setReason(ResManager.loadKDString("社保公积金管理组织不存在", "ExtFileApiService_4", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F004");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        // Org, person and welfare payer are set only on new files; an existing file keeps its own
        // values.
        if(isNew){
            file.set("org", org);
        }
        Long employeeId = vo.getEmployeeId();
        DynamicObject employee = employeeMap.get(employeeId);
        if (employee != null) {
            if(isNew){
                file.set("person", employee.getDynamicObject("person"));
            }
            file.set("employee", employee);
        } else {
            vo.setReason(ResManager.loadKDString("工号对应的企业人不存在", "ExtFileApiService_5", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F005");
            failVos.add(vo);
            iterator.remove();
            return false;
        }

        //如果传的值为空，那么取存量的数据
        String fileNumber = vo.getFileNumber();
        // The file number is filled only when the file has none and the record supplies one, so an
        // existing number is never overwritten.
        String objnumber = file.getString("number");
        if(SITStringUtils.isEmpty(objnumber) && SITStringUtils.isNotEmpty(fileNumber)) {
            file.set("number", fileNumber);
        }

        //如果传的值为空或在数据库中找不到该数据，那么不允许修改
        String empgroupNumber = vo.getEmpgroupNumber();
        DynamicObject empgroup = numberEmpgroupMap.get(empgroupNumber);
        if (empgroup == null) {
            vo.setReason(ResManager.loadKDString("人员组不存在", "ExtFileApiService_6", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F006");
            failVos.add(vo);
            iterator.remove();
            return false;

        }
        file.set("empgroup", empgroup);

        //不能为空，在数据库中找不到该数据不允许操作
        String welfarepayerNumber = vo.getWelfarepayerNumber();
        DynamicObject welfarepayer = numberWelfarepayerMap.get(welfarepayerNumber);
        if (welfarepayer == null) {
            vo.setReason(ResManager.loadKDString("参保单位不存在", "ExtFileApiService_7", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F007");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        if(isNew){
            file.set("welfarepayer", welfarepayer);
        }

        String manageregionNumber = vo.getManageregionNumber();
        DynamicObject manageregion = numberManageregionMap.get(manageregionNumber);
        if (manageregion == null) {
            vo.setReason(ResManager.loadKDString("社保管理属地不存在", "ExtFileApiService_9", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F009");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        file.set("manageregion", manageregion);

        String sinsurstatus = vo.getSinsurstatus();
        if(SITStringUtils.isEmpty(sinsurstatus)){
            vo.setReason(ResManager.loadKDString("参保状态不能为空", "ExtFileApiService_12", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F012");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        file.set("sinsurstatus", sinsurstatus);
        //必填
        Date bsed = vo.getBsed();
        if (bsed == null) {
            vo.setReason(ResManager.loadKDString("档案生效时间不能为空", "ExtFileApiService_14", SIT_HCSI_BUSINESS));
            vo.setErrorCode("F014");
            failVos.add(vo);
            iterator.remove();
            return false;
        }
        file.set("bsed", bsed);

        file.set("isescrowstaff", vo.getIsescrowstaff());

        String welfarepayertheoryNumber = vo.getWelfarepayertheoryNumber();
        // The theory welfare payer is optional: an empty or unknown number just sets null.
        DynamicObject welfarepayertheory = numberWelfarepayerMap.get(welfarepayertheoryNumber);
        file.set("welfarepayertheory", welfarepayertheory);

        file.set("comment", vo.getFileComment());
        // bsled is cleared on every file, then set from the record only for an existing status C
        // file, which goes through the history path.
        file.set("bsled", null);
        if(!isNew && SITStringUtils.equals(file.getString("status"),"C")){
            file.set("bsled", vo.getBsled());
        }
        /*
         * 扩展属性
         */
        Map<String, Object> fileExtparams = vo.getFileExtparams();
        // Extension params are written by property key. For a base-data property, a DynamicObject
        // value is used as it is, and any other value becomes the id of an empty object of the
        // referenced entity. Other properties get the raw value.
        MainEntityType dataEntityType = (MainEntityType) file.getDataEntityType();
        if (fileExtparams != null) {
            for (Map.Entry<String, Object> extParamEntry : fileExtparams.entrySet()) {
                String key = extParamEntry.getKey();
                DynamicProperty property = dataEntityType.getProperty(key);
                if (property instanceof BasedataProp) {
                    if (extParamEntry.getValue() instanceof DynamicObject) {
                        file.set(key, extParamEntry.getValue());
                    } else {
                        DynamicObject baseObj = HRBaseServiceHelper.create(((BasedataProp) property).getBaseEntityId()).generateEmptyDynamicObject();
                        baseObj.set("id", extParamEntry.getValue());
                        file.set(key, baseObj);
                    }
                } else {
                    file.set(key, extParamEntry.getValue());
                }
            }
        }

        return true;
    }

    /**
     * Copies the record's values onto a person; returns false after rejecting the record.
     * Registration type and category are optional, but a supplied number that was not found fails
     * with F010 or F011. A missing person effective date fails with F013. Fields are set before
     * the date check, so a rejected person object may already be changed.
     */
    private boolean setPersonDyProp(SinFilePersonVo vo, DynamicObject person, Iterator<SinFilePersonVo> iterator) {
        Long employeeId = vo.getEmployeeId();
        DynamicObject employee = employeeMap.get(employeeId);
        // employeeMap holds this employee, because setFileFyProp rejects records without one
        // earlier in groupFile.
        person.set("person", employee.getDynamicObject("person"));

        if (SITStringUtils.isNotEmpty(vo.getRegistertypeNumber()) && numberRegistertypeMap.get(vo.getRegistertypeNumber()) == null) {
            setPersonFail(iterator, vo, ResManager.loadKDString("户籍类型不存在。", "ExtFileApiService_10", SIT_HCSI_BUSINESS), "F010");
            return false;
        } else if (SITStringUtils.isNotEmpty(vo.getCategoryNumber()) && numberCategoryMap.get(vo.getCategoryNumber()) == null) {
            setPersonFail(iterator, vo, ResManager.loadKDString("户口性质不存在。", "ExtFileApiService_11", SIT_HCSI_BUSINESS), "F011");
            return false;
        }

        person.set("registertype", numberRegistertypeMap.get(vo.getRegistertypeNumber()));
        // The place of welfare comes from the actual welfare payer, which is also what
        // getPersonKey and the person lookup use.
        person.set("placeofwelfare", welnumberPlaceofwelfareMap.get(vo.getWelfarepayerNumber()));
        person.set("category", numberCategoryMap.get(vo.getCategoryNumber()));
        person.set("sinsuraccount", vo.getSinsuraccount());
        person.set("housingfundac", vo.getHousingfundac());
        Date bsed = vo.getBsedp();
        if (bsed == null) {
            setPersonFail(iterator, vo, ResManager.loadKDString("人员生效日期不能为空", "ExtFileApiService_13", SIT_HCSI_BUSINESS), "F013");
            return false;
        }
        person.set("bsed", vo.getBsedp());
        person.set("comment", vo.getPersonComment());

        person.set("bsled", null);

        /*
         * 扩展属性
         */
        Map<String, Object> personExtparams = vo.getPersonExtparams();
        MainEntityType dataEntityType = (MainEntityType) person.getDataEntityType();
        if (personExtparams != null) {
            for (Map.Entry<String, Object> extParamEntry : personExtparams.entrySet()) {
                String key = extParamEntry.getKey();
                DynamicProperty property = dataEntityType.getProperty(key);
                if (property instanceof BasedataProp) {
                    if (extParamEntry.getValue() instanceof DynamicObject) {
                        person.set(key, extParamEntry.getValue());
                    } else {
                        DynamicObject baseObj = HRBaseServiceHelper.create(((BasedataProp) property).getBaseEntityId()).generateEmptyDynamicObject();
                        baseObj.set("id", extParamEntry.getValue());
                        person.set(key, baseObj);
                    }
                } else {
                    person.set(key, extParamEntry.getValue());
                }
            }
        }
        return true;
    }

    /**
     * Validates the batch, then loads everything groupFile needs with one query per entity:
     * employees, existing persons and files for their person ids, welfare payers, orgs, employee
     * groups, registration types, categories and management regions. Records rejected here are
     * removed from vos. The person and file queries depend on personIds, which getPersonIds can
     * only fill after the employee ids are known.
     */
    private void queryBaseData(List<SinFilePersonVo> vos) {
        Set<String> orgNumbers = new HashSet<>(16);
        Set<String> empgroupNumbers = new HashSet<>(16);
        Set<String> empNumbers = new HashSet<>(vos.size());
        Set<Long> employeeIds = new HashSet<>(vos.size());
        Set<String> welfarepayerNumbers = new HashSet<>(16);
        Set<String> welfarepayertheoryNumbers = new HashSet<>(16);
        Set<String> registertypeNumbers = new HashSet<>(16);
        Set<String> categoryNumbers = new HashSet<>(16);
        Set<String> manageregionNumbers = new HashSet<>(16);

        checkSinFilePersonVo(vos, orgNumbers, empgroupNumbers, empNumbers,
                employeeIds, welfarepayerNumbers, welfarepayertheoryNumbers,
                registertypeNumbers, categoryNumbers, manageregionNumbers);
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        // New interface: employees are read by id with the current-history filter. An id that is
        // not found leaves no entry, and its record fails later with F005.
        if (isNewInterface) {
            QFilter empFilter;
            empFilter = new QFilter("id", "in", employeeIds);
            BaseDataHisHelper.addHisCurrFilter(empFilter);
            DynamicObject[] employees = employeeHelper.query(BaseDataHisHelper.getSelectProperties("hrpi_employee"), new QFilter[]{empFilter});
            setEmployMap(employees);
        } else {
            // Old interface: employees are read by number with the current-history filter. A
            // number may match several rows, so rows are grouped by number.
            QFilter empnumberFilter = new QFilter("empnumber", "in", empNumbers);
            BaseDataHisHelper.addHisCurrFilter(empnumberFilter);
            DynamicObject[] employees = employeeHelper.query(BaseDataHisHelper.getSelectProperties("hrpi_employee"), new QFilter[]{empnumberFilter});
            // 先按工号分组，再按生效日期匹配企业人
            if (employees != null) {
                for (DynamicObject employee : employees) {
                    List<DynamicObject> emps = empNumberEmployeeMap.computeIfAbsent(employee.getString("empnumber"), ky -> new ArrayList<>(10));
                    emps.add(employee);
                    employeeMap.put(employee.getLong("id"), employee);
                }
            }

            Iterator<SinFilePersonVo> iterator1 = vos.iterator();
            while (iterator1.hasNext()) {
                SinFilePersonVo vo = iterator1.next();
                String empNumber = vo.getEmpNumber();
                List<DynamicObject> emps = empNumberEmployeeMap.get(empNumber);
                if (emps == null) {
                    vo.setReason(ResManager.loadKDString("企业人不存在", "ExtFileApiService_5", SIT_HCSI_BUSINESS));
                    vo.setErrorCode("F005");
                    failVos.add(vo);
                    iterator1.remove();
                    continue;
                }

                // A single match is used directly. With several matches, the first whose date
                // range covers the file effective date is taken; if none does, the record fails
                // with F005.
                if (emps.size() == 1) {
                    vo.setEmployeeId(emps.get(0).getLong("id"));
                } else if (emps.size() > 1) {
                    // 多条记录
                    Date bsed = vo.getBsed();
                    setEmployeeIdForVo(vo, emps, bsed);
                    if (vo.getEmployeeId() == null) {
                        vo.setReason(ResManager.loadKDString("工号对应的企业人不存在", "ExtFileApiService_5", SIT_HCSI_BUSINESS));
                        vo.setErrorCode("F005");
                        failVos.add(vo);
                        iterator1.remove();
                    }
                }
            }
        }

        List<Long> personIds = new ArrayList<>(employeeMap.size());

        getPersonIds(vos, personIds);

        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Selects current-history persons and files for the batch's persons.
        QFilter personFilter = new QFilter("person", "in", personIds);
        BaseDataHisHelper.addHisCurrFilter(personFilter);

        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");

        DynamicObject[] persons = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), personFilter.toArray());
        if (persons != null) {
            // Groups by person id, then by place number. The initial empty map is replaced only
            // when the query returned rows.
            personPlacenumberPersonMap = Arrays.stream(persons).collect(Collectors.groupingBy(ele -> ele.getLong("person.id"),
                    Collectors.groupingBy(ele -> ele.getString("placeofwelfare.number"))));
        }
        // The status condition is added only after the person query has run, so the person query
        // does not carry it. Files in status E are left out of the file lookup, and such a person
        // and welfare payer pair is treated as having no file.
        personFilter.and("status", "!=", "E");
        DynamicObject[] files = fileHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), personFilter.toArray());
        if (files != null) {
            personWelNumberFileMap = Arrays.stream(files).collect(Collectors.groupingBy(ele -> ele.getLong("person.id"),
                    Collectors.groupingBy(ele -> ele.getString("welfarepayer.number"))));
        }

        HRBaseServiceHelper welfarepayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        // Theory welfare payer numbers are merged in, so one query serves both the actual and the
        // theory lookups.
        welfarepayerNumbers.addAll(welfarepayertheoryNumbers);
        QFilter welfarepayerFilter = new QFilter("number", "in", welfarepayerNumbers);
        DynamicObject[] welfarepayers = welfarepayerHelper.query(BaseDataHisHelper.getSelectProperties("sitbs_welfarepayer"), welfarepayerFilter.toArray());
        if (welfarepayers != null) {
            for (DynamicObject welfarepayer : welfarepayers) {
                numberWelfarepayerMap.put(welfarepayer.getString("number"), welfarepayer);
                welnumberPlaceofwelfareMap.put(welfarepayer.getString("number"), welfarepayer.getDynamicObject("placeofwelfare"));
                // Builds place number to welfare payer numbers, which setPersonFail uses to fail
                // every file at a place.
                List<String> welnumbers = palceNunberWelNumberMap.computeIfAbsent(welfarepayer.getString("placeofwelfare.number"), ky -> new ArrayList<>(10));
                welnumbers.add(welfarepayer.getString("number"));
            }
        }

        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        QFilter orgFilter = new QFilter("number", "in", orgNumbers);
        DynamicObject[] orgs = orgHelper.query("id,name,number", orgFilter.toArray());
        if (orgs != null) {
            // When rows share a number, the first row is kept; the same holds for the lookups
            // below.
            numberorgMap = Arrays.stream(orgs).collect(Collectors.toMap(ele -> ele.getString("number"), ele -> ele, (k1, k2) -> k1));
        }

        HRBaseServiceHelper empgroupHelper = new HRBaseServiceHelper("hbss_empgroup");
        QFilter empgroupFilter = new QFilter("number", "in", empgroupNumbers);
        DynamicObject[] empgroups = empgroupHelper.query("id,number", empgroupFilter.toArray());
        if (empgroups != null) {
            numberEmpgroupMap = Arrays.stream(empgroups).collect(Collectors.toMap(ele -> ele.getString("number"), ele -> ele, (k1, k2) -> k1));
        }

        HRBaseServiceHelper registertypeHelper = new HRBaseServiceHelper("sitbs_registertype");
        QFilter registertypeFilter = new QFilter("number", "in", registertypeNumbers);
        DynamicObject[] registertypes = registertypeHelper.query("id,number", registertypeFilter.toArray());
        if (registertypes != null) {
            numberRegistertypeMap = Arrays.stream(registertypes).collect(Collectors.toMap(ele -> ele.getString("number"), ele -> ele, (k1, k2) -> k1));
        }

        HRBaseServiceHelper categoryHelper = new HRBaseServiceHelper("hbss_category");
        QFilter categoryFilter = new QFilter("number", "in", categoryNumbers);
        DynamicObject[] categorys = categoryHelper.query("id,number", categoryFilter.toArray());
        if (categorys != null) {
            numberCategoryMap = Arrays.stream(categorys).collect(Collectors.toMap(ele -> ele.getString("number"), ele -> ele, (k1, k2) -> k1));
        }

        HRBaseServiceHelper manageregionHelper = new HRBaseServiceHelper("bd_country");
        QFilter manageregionFilter = new QFilter("number", "in", manageregionNumbers);
        DynamicObject[] manageregions = manageregionHelper.query("id,number", manageregionFilter.toArray());
        if (manageregions != null) {
            numberManageregionMap = Arrays.stream(manageregions).collect(Collectors.toMap(ele -> ele.getString("number"), ele -> ele, (k1, k2) -> k1));
        }

        // fileKeyVoMap is built only for records with a person id; a later record with the same
        // file key replaces the earlier one.
        vos.stream().filter(vo -> vo.getPersonId() != null).forEach(vo -> {
            SinFilePersonVo vo2 = fileKeyVoMap.put(getFileKey(vo), vo);
        });


    }

    /**
     * Picks the first employee whose date range contains bsed, with both ends inclusive. A null
     * end date is open-ended, while a null start date or a null bsed never matches. For example, a
     * bsed equal to the end date matches, and a bsed before the start date does not. When nothing
     * matches, the employee id is left unchanged, and the caller treats null as not found.
     */
    private void setEmployeeIdForVo(SinFilePersonVo vo, List<DynamicObject> emps, Date bsed) {
        for (DynamicObject emp : emps) {
            Date startdate = emp.getDate("startdate");
            Date enddate = emp.getDate("enddate");
            boolean endDataMatch = enddate == null || (bsed != null && !bsed.after(enddate));
            if (!(bsed == null || startdate == null || bsed.before(startdate) || !endDataMatch)) {
                vo.setEmployeeId(emp.getLong("id"));
                break;
            }
        }
    }

    /**
     * Sets each record's person id from its employee and collects that id for the file and person
     * queries. Records whose employee was not loaded keep whatever person id they had and add
     * nothing.
     */
    private void getPersonIds(List<SinFilePersonVo> vos, List<Long> personIds) {
        for (SinFilePersonVo vo : vos) {
            DynamicObject employee = employeeMap.get(vo.getEmployeeId());
            if (employee != null) {
                long personId = employee.getLong("person.id");
                vo.setPersonId(personId);
                personIds.add(personId);
            }
        }
    }

    private void setEmployMap(DynamicObject[] employees) {
        if (employees != null) {
            for (DynamicObject employee : employees) {
                employeeMap.put(employee.getLong("id"), employee);
            }
        }
    }

    /**
     * First validation pass, before any query. On the new interface it requires a non-zero
     * employee id (F015); on the old one, an employee number (F001). Every record then needs an
     * actual welfare payer number (F002) and a file effective date (F014). Rejected records are
     * removed from vos, and the rest contribute their non-empty numbers to the sets used by the
     * batch queries.
     */
    private void checkSinFilePersonVo(List<SinFilePersonVo> vos, Set<String> orgNumbers,
                                      Set<String> empgroupNumbers, Set<String> empNumbers,
                                      Set<Long> employeeIds, Set<String> welfarepayerNumbers,
                                      Set<String> welfarepayertheoryNumbers, Set<String> registertypeNumbers,
                                      Set<String> categoryNumbers, Set<String> manageregionNumbers) {
        Iterator<SinFilePersonVo> iterator = vos.iterator();
        while (iterator.hasNext()) {
            SinFilePersonVo vo = iterator.next();
            if (this.isNewInterface) {
                Long employeeId = vo.getEmployeeId();
                // Zero is treated the same as null.
                if (employeeId == null || employeeId == 0L) {
                    vo.setReason(ResManager.loadKDString("企业人ID不能为空", "ExtFileApiService_15", SIT_HCSI_BUSINESS));
                    vo.setErrorCode("F015");
                    failVos.add(vo);
                    iterator.remove();
                    continue;
                }
                employeeIds.add(employeeId);
            } else {
                String empNumber = vo.getEmpNumber();
                if (SITStringUtils.isEmpty(empNumber)) {
                    vo.setReason(ResManager.loadKDString("工号不能为空", "ExtFileApiService_1", SIT_HCSI_BUSINESS));
                    vo.setErrorCode("F001");
                    failVos.add(vo);
                    iterator.remove();
                    continue;
                }
                empNumbers.add(empNumber);
            }
            String welfarepayerNumber = vo.getWelfarepayerNumber();
            if (SITStringUtils.isEmpty(welfarepayerNumber)) {
                vo.setReason(ResManager.loadKDString("实际参保单位不能为空", "ExtFileApiService_2", SIT_HCSI_BUSINESS));
                vo.setErrorCode("F002");
                failVos.add(vo);
                iterator.remove();
                continue;
            }
            Date bsed = vo.getBsed();
            if (bsed == null) {
                vo.setReason(ResManager.loadKDString("档案生效日期不能为空", "ExtFileApiService_16", SIT_HCSI_BUSINESS));
                vo.setErrorCode("F014");
                failVos.add(vo);
                iterator.remove();
                continue;
            }

            // 收集各类编码，用于后续批量查询
            welfarepayerNumbers.add(welfarepayerNumber);
            // Optional numbers are collected only when non-empty, so an empty value later looks up
            // null.
            if (SITStringUtils.isNotEmpty(vo.getOrgNumber())) {
                orgNumbers.add(vo.getOrgNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getWelfarepayertheoryNumber())) {
                welfarepayertheoryNumbers.add(vo.getWelfarepayertheoryNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getRegistertypeNumber())) {
                registertypeNumbers.add(vo.getRegistertypeNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getCategoryNumber())) {
                categoryNumbers.add(vo.getCategoryNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getEmpgroupNumber())) {
                empgroupNumbers.add(vo.getEmpgroupNumber());
            }
            if (SITStringUtils.isNotEmpty(vo.getManageregionNumber())) {
                manageregionNumbers.add(vo.getManageregionNumber());
            }

        }
    }
}
