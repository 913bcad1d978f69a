/*
 * Turns one collaboration record and its task payload into a change to, or the creation of, a
 * social insurance file. synchroInfo takes the employee and person ids from the first entries of
 * the "apiDataList" lists and loads the actual payer. It then looks up a current file for that
 * payer and person whose status is not "E", and a current insured-person record for that person at
 * the payer's place of welfare. Flow type "1" changes an existing file or creates a new one,
 * adding an insured person when none exists; any other flow type can only change an existing file.
 * Each path fills the same result map: "code" 200 or 500, "errorMsg" on failure, and
 * "executeResult" entries naming the entity, the saved id and NEW or CHANGE.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SyncPersonServiceHelper {
    private static final Log logger = LogFactory.getLog(SyncPersonServiceHelper.class);
    /**
     * Same text as the option variable set to "true" on the change operation and the
     * insured-person operations below; those calls use the literal rather than this constant.
     */
    public static final String CLOUD_COLLA = "cloudcolla";

    /**
     * The map starts with code 200 so a successful change path keeps it. Any exception while
     * reading the payload is caught and reported as code 500 with the exception's message, for
     * example get(0) on an empty employee list or a cast of a wrongly typed map entry.
     */
    public static Map<String, Object> synchroInfo(DynamicObject data, Map<String, Object> commonDataMap, Map<String, Object> taskDataMap) {
        Map<String, Object> resultMap = new HashMap(16);
        resultMap.put("code", 200);

        try {
            HRBaseServiceHelper welfarePayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
            DynamicObject welfarePayerTheory = data.getDynamicObject("welfarepayertheory");
            Map<String, Object> apiDataListMap = (Map)taskDataMap.get("apiDataList");
            List<DynamicObject> employees = (List)apiDataListMap.get("hsas_employee");
            // Only the first employee and first personhr entries are read; any further entries in
            // those lists are ignored.
            long employeeId = employees.get(0).getLong("boid");
            HRBaseServiceHelper employeeMapHelper = new HRBaseServiceHelper("hrpi_employee");
            DynamicObject employee = employeeMapHelper.queryOne(employeeId);
            String empnumber = employees.get(0).getString("empnumber");
            List<DynamicObject> personHrs = (List)apiDataListMap.get("hsas_personhr");
            long personId = personHrs.get(0).getLong("boid");
            // An empty person object with only the id set serves as the person reference on the
            // new file and insured person, so the full person is never loaded.
            DynamicObject person = welfarePayerHelper.generateEmptyDynamicObject("hrpi_person");
            person.set("id", personId);
            String flowType = (String)commonDataMap.get("flowType");
            String name = personHrs.get(0).getString("name");
            long welfarepayerId = data.getLong("welfarepayer.id");
            DynamicObject welfarePayer = welfarePayerHelper.queryOne(welfarepayerId);
            logger.info("employee:{},person:{},flowType:{},welfarepayer:{},sinsurstatus:{},bsed:{},name{}", new Object[]{employeeId, personId, flowType, welfarepayerId, data.getString("sinsurstatus"), data.getDate("bsed"), name});
            QFilter filter = new QFilter("welfarepayer", "=", welfarepayerId);
            filter.and(new QFilter("person.id", "=", personId));
            // A file in status "E" is not counted as existing, so such a file never blocks
            // creating a new one; addHisCurrFilter then limits the match to the current history
            // version.
            filter.and(new QFilter("status", "!=", "E"));
            BaseDataHisHelper.addHisCurrFilter(filter);
            HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
            DynamicObject existFile = fileHelper.queryOne(filter.toArray());
            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
            QFilter personFilter = new QFilter("person.id", "=", personId);
            // The insured-person lookup uses the payer's place of welfare, not the payer itself,
            // so two payers in the same place find the same insured-person record.
            personFilter.and(new QFilter("placeofwelfare", "=", welfarePayer.getLong("placeofwelfare.id")));
            BaseDataHisHelper.addHisCurrFilter(personFilter);
            DynamicObject existPerson = personHelper.queryOne(personFilter.toArray());
            // Example: flowType "1" with no matching file leads to creation; flowType "2" with no
            // matching file returns code 500 and the not-created message built from name and
            // empnumber.
            if (SITStringUtils.equals(flowType, "1")) {
                if (existFile != null) {
                    return existFile(data, resultMap, welfarepayerId, welfarePayer, welfarePayerTheory, name, empnumber, employee, existFile);
                } else {
                    return createFileAndPerson(data, resultMap, welfarepayerId, welfarePayer, welfarePayerTheory, employeeId, employee, person, name, fileHelper, personHelper, existPerson);
                }
            } else if (existFile != null) {
                return existFile(data, resultMap, welfarepayerId, welfarePayer, welfarePayerTheory, name, empnumber, employee, existFile);
            } else {
                resultMap.put("code", 500);
                resultMap.put("errorMsg", ResManager.loadKDString("{0}({1})未创建社保档案，无法进行变更。", "SyncPersonServiceHelper_2", "sit-hcsi-business", new Object[]{name, empnumber}));
                return resultMap;
            }
        } catch (Exception e) {
            logger.error("社保协作接口报错", e);
            resultMap.put("code", 500);
            resultMap.put("errorMsg", e.getMessage());
            return resultMap;
        }
    }

    /**
     * Reloads the file by primary key and works on that object from here on. The current employee
     * is set before the status check, but it is only persisted on the change path. Only status "C"
     * allows a change; any other status returns code 500 with the file's number in the message.
     */
    private static Map<String, Object> existFile(DynamicObject data, Map<String, Object> resultMap, long welfarepayerId, DynamicObject welfarePayer, DynamicObject welfarePayerTheory, String name, String empnumber, DynamicObject employee, DynamicObject existFile) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        existFile = fileHelper.queryOne(existFile.getPkValue());
        String fileStatus = existFile.getString("status");
        existFile.set("employee", employee);
        if (SITStringUtils.equals(fileStatus, "C")) {
            return changeFile(data, resultMap, welfarepayerId, welfarePayer, welfarePayerTheory, existFile);
        } else {
            resultMap.put("code", 500);
            resultMap.put("errorMsg", ResManager.loadKDString("{0}({1})的社保档案({2})不是已审核，无法进行变更。", "SyncPersonServiceHelper_1", "sit-hcsi-business", new Object[]{name, empnumber, existFile.getString("number")}));
            return resultMap;
        }
    }

    /**
     * Overwrites the payer, the theoretical payer, the manage region (taken from the payer's
     * country), the insurance status, the group and bsed from the record, and clears bsled. It
     * then runs "saveafteraudit" with permission checks skipped and the collaboration flag set.
     * Example: theoretical payer id 10 and payer id 20 give isescrowstaff true; a null theoretical
     * payer or id 20 gives false.
     */
    private static Map<String, Object> changeFile(DynamicObject data, Map<String, Object> resultMap, long welfarepayerId, DynamicObject welfarePayer, DynamicObject welfarePayerTheory, DynamicObject existFile) {
        existFile.set("welfarepayertheory", welfarePayerTheory);
        existFile.set("manageregion", welfarePayer.get("country"));
        existFile.set("welfarepayer", welfarePayer);
        if (welfarePayerTheory != null && welfarePayerTheory.getLong("id") != welfarepayerId) {
            existFile.set("isescrowstaff", Boolean.TRUE);
        } else {
            existFile.set("isescrowstaff", Boolean.FALSE);
        }

        existFile.set("welfarepayertheory", welfarePayerTheory);
        existFile.set("sinsurstatus", data.getString("sinsurstatus"));
        existFile.set("bsed", data.getDate("bsed"));
        // Clearing bsled leaves the changed file open-ended from the new bsed.
        existFile.set("bsled", (Object)null);
        existFile.set("empgroup", data.get("empgroup"));
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        operateOption.setVariableValue("cloudcolla", "true");
        operateOption.setVariableValue("dataSrc", "SYNC");
        OperationResult saveafteraudit = opImpl.localInvokeOperation("saveafteraudit", new DynamicObject[]{existFile}, operateOption);
        // A failure does not return early: successPkIds is still read, and any ids it holds are
        // recorded under executeResult.
        if (!saveafteraudit.isSuccess()) {
            resultMap.put("code", 500);
            putErrMsg(resultMap, saveafteraudit);
        }

        List<Object> successPkIds = saveafteraudit.getSuccessPkIds();
        if (!CollectionUtils.isEmpty(successPkIds)) {
            // computeIfAbsent appends to an executeResult list that is already present instead of
            // replacing it.
            List<Map<String, Object>> tempList = (List)resultMap.computeIfAbsent("executeResult", (item) -> {
                return new ArrayList(10);
            });
            Iterator<Object> pkIterator = successPkIds.iterator();

            while(pkIterator.hasNext()) {
                Object successPkId = pkIterator.next();
                tempList.add(ImmutableMap.of("entityNumber", existFile.getDataEntityType().getName(), "dataId", successPkId, "type", "CHANGE"));
            }
        }

        return resultMap;
    }

    /**
     * When no insured person exists, a new one is built and only validated through
     * "donothing_savevalidator" before the file is saved. It is saved only after the file save
     * succeeds, so a failed validation returns before any file is saved, and a failed file save
     * means no person is saved.
     */
    private static Map<String, Object> createFileAndPerson(DynamicObject data, Map<String, Object> resultMap, long welfarepayerId, DynamicObject welfarePayer, DynamicObject welfarePayerTheory, long employeeId, DynamicObject employee, DynamicObject person, String name, HRBaseServiceHelper fileHelper, HRBaseServiceHelper personHelper, DynamicObject existPerson) {
        DynamicObject newFile = getNewFileDy(data, welfarepayerId, welfarePayer, welfarePayerTheory, employeeId, employee, person, name, fileHelper);
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        // Unlike the insured-person operations and changeFile, the file save here does not set the
        // "cloudcolla" variable.
        operateOption.setVariableValue("dataSrc", "SYNC");
        DynamicObject newPerson = null;
        if (existPerson == null) {
            newPerson = personHelper.generateEmptyDynamicObject();
            newPerson.set("placeofwelfare", welfarePayer.get("placeofwelfare"));
            newPerson.set("person", person);
            newPerson.set("employee", employee);
            newPerson.set("org", welfarePayer.get("org"));
            newPerson.set("bsed", data.getDate("bsed"));
            newPerson.set("bsled", (Object)null);
            // The creator is the user of the current request context.
            newPerson.set("creator", RequestContext.get().getCurrUserId());

            OperationServiceImpl opImpl1 = new OperationServiceImpl();
            OperateOption operateOption1 = OperateOption.create();
            operateOption1.setVariableValue("ishasright", "true");
            operateOption1.setVariableValue("skipCheckDataPermission", "true");
            operateOption1.setVariableValue("skipCheckSpecialDataPermission", "true");
            operateOption1.setVariableValue("cloudcolla", "true");
            operateOption1.setVariableValue("dataSrc", "SYNC");
            OperationResult validator = opImpl1.localInvokeOperation("donothing_savevalidator", new DynamicObject[]{newPerson}, operateOption1);
            if (!validator.isSuccess()) {
                resultMap.put("code", 500);
                putErrMsg(resultMap, validator);
                return resultMap;
            }
        }

        // The file is saved even when an insured person already exists; in that case no person
        // operation runs at all.
        OperationResult saveResult = opImpl.localInvokeOperation("save", new DynamicObject[]{newFile}, operateOption);
        if (saveResult.isSuccess()) {
            if (newPerson != null) {
                OperationServiceImpl opImpl1 = new OperationServiceImpl();
                OperateOption operateOption1 = OperateOption.create();
                operateOption1.setVariableValue("ishasright", "true");
                operateOption1.setVariableValue("dataSrc", "SYNC");
                operateOption1.setVariableValue("skipCheckDataPermission", "true");
                operateOption1.setVariableValue("skipCheckSpecialDataPermission", "true");
                operateOption1.setVariableValue("cloudcolla", "true");
                opImpl1.localInvokeOperation("save", new DynamicObject[]{newPerson}, operateOption1);
            }

            List<Object> successPkIds = saveResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                List<Map<String, Object>> tempList = (List)resultMap.computeIfAbsent("executeResult", (item) -> {
                    return new ArrayList(10);
                });
                Iterator<Object> pkIterator = successPkIds.iterator();

                while(pkIterator.hasNext()) {
                    Object successPkId = pkIterator.next();
                    tempList.add(ImmutableMap.of("entityNumber", newFile.getDataEntityType().getName(), "dataId", successPkId, "type", "NEW"));
                }
            }

            // Code 200 is set explicitly, so a success here overrides any earlier value in the
            // map.
            resultMap.put("code", 200);
        } else {
            resultMap.put("code", 500);
            putErrMsg(resultMap, saveResult);
        }

        return resultMap;
    }

    /**
     * Only the first error or validation info is reported; for example, three validation failures
     * yield only the first message. When that list is null or empty, the operation's overall
     * message is used instead.
     */
    private static void putErrMsg(Map<String, Object> resultMap, OperationResult saveResult) {
        List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
        if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
            resultMap.put("errorMsg", ((IOperateInfo)allErrorOrValidateInfo.get(0)).getMessage());
        } else {
            resultMap.put("errorMsg", saveResult.getMessage());
        }

    }

    /**
     * Builds the new file in memory without saving it. A fresh id from ID.genLongId is assigned up
     * front, the name comes from the personhr entry, and org and manage region come from the
     * payer.
     */
    private static DynamicObject getNewFileDy(DynamicObject data, long welfarePayerId, DynamicObject welfarePayer, DynamicObject welfarePayerTheory, long employeeId, DynamicObject employee, DynamicObject person, String name, HRBaseServiceHelper fileHelper) {
        DynamicObject newFile = fileHelper.generateEmptyDynamicObject();
        newFile.set("employee", employee);
        long newId = ID.genLongId();
        newFile.set("id", newId);
        newFile.set("name", name);
        newFile.set("org", welfarePayer.get("org"));
        newFile.set("person", person);
        newFile.set("welfarepayer", welfarePayer);
        newFile.set("welfarepayertheory", welfarePayerTheory);
        newFile.set("manageregion", welfarePayer.get("country"));
        newFile.set("creator", RequestContext.get().getCurrUserId());
        // escrow staff: the theoretical payer differs from the actual payer
        if (welfarePayerTheory != null && welfarePayerTheory.getLong("id") != welfarePayerId) {
            newFile.set("isescrowstaff", Boolean.TRUE);
        } else {
            newFile.set("isescrowstaff", Boolean.FALSE);
        }

        // Status, start date and group are copied from the record and the end date is cleared, the
        // same as changeFile does for an existing file.
        newFile.set("sinsurstatus", data.getString("sinsurstatus"));
        newFile.set("bsed", data.getDate("bsed"));
        newFile.set("bsled", (Object)null);
        newFile.set("empgroup", data.get("empgroup"));
        return newFile;
    }
}
