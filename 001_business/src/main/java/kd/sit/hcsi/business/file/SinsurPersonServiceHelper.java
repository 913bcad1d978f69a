/*
 * Finds social insurance person records (hcsi_sinsurperson) for a person or employee at a welfare
 * place, either directly or through social insurance file records, and saves person records with a
 * local save operation. Single lookups and the file-id lookup are limited to current history
 * versions. The file-id and file-version lookups both load the files, gather the ids they
 * reference, query person rows in one batch and join them back by a key built from the person or
 * employee id and the welfare place id. The version lookup scans every version of each person
 * record, takes the latest whose dates fit the file version and period, and writes it into the
 * caller's maps. savePerson turns a failed save into a KDBizException.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

import org.apache.commons.collections4.CollectionUtils;

public class SinsurPersonServiceHelper implements SinsurFileConstants {

    /**
     * Only the person filter gets the current-version condition; the welfare place filter is ANDed
     * alongside it.
     */
    public static DynamicObject getSinsurPerson(Long personId, Long placeOfWelfareId) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter qFilter = new QFilter("person", "=", personId);
        QFilter placeOfWelfareFilter =  new QFilter("placeofwelfare", "=", placeOfWelfareId);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        return fileHelper.loadDynamicObject(new QFilter[]{qFilter, placeOfWelfareFilter});
    }

    public static DynamicObject getSinSurPerson(DynamicObject personDy) {
        // personDy must expose person.id and placeofwelfare.id.
        return getSinsurPerson(personDy.getLong("person.id"), personDy.getLong("placeofwelfare.id"));
    }

    //这个方法 调用KEY 是 fileIds
    public static Map<Long, DynamicObject> getSinsurPersonByFileIds(List<Long> fileIds) {
        // A null or empty fileIds returns an empty map without querying.
        Map<Long, DynamicObject> result = new HashMap(16);
        if (fileIds != null && fileIds.size() != 0) {
            HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
            QFilter qFilter = new QFilter("id", "in", fileIds);
            DynamicObject[] fileDys = fileHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
            Set<Long> employeeIds = new HashSet(16);
            Set<Long> placeofwelfareIds = new HashSet(16);
            int i = 0;

            // The sets are used as independent IN filters, so person rows pairing one file's
            // employee with another file's welfare place can come back; the key join below
            // discards them.
            for(int size = fileDys.length; i < size; ++i) {
                employeeIds.add(fileDys[i].getLong("employee.id"));
                placeofwelfareIds.add(fileDys[i].getLong("welfarepayer.placeofwelfare.id"));
            }

            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
            QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
            QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
            BaseDataHisHelper.addHisCurrFilter(employeeFilter);
            DynamicObject[] personDyObjs = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[]{employeeFilter, placeofwelfareFilter});
            Map<String, DynamicObject> personDyMap = new HashMap(16);
            DynamicObject[] personDyArray = personDyObjs;
            int personCount = personDyObjs.length;

            for(int index = 0; index < personCount; ++index) {
                DynamicObject personDy = personDyArray[index];
                // The key joins the two ids as strings with nothing between them, the same way the
                // file side builds it, so both sides must use the same id pair. If two current
                // rows share a key, the later one wins.
                String key = personDy.getString("employee.id") + personDy.getString("placeofwelfare.id");
                personDyMap.put(key, personDy);
            }

            i = 0;

            for(int size1 = fileDys.length; i < size1; ++i) {
                String key = fileDys[i].getString("employee.id") + fileDys[i].getString("welfarepayer.placeofwelfare.id");
                DynamicObject personDy = (DynamicObject)personDyMap.get(key);
                // Files without a matching person row are left out of the map, so callers must
                // allow for missing file ids.
                if (personDy != null) {
                    result.put(fileDys[i].getLong("id"), personDy);
                }
            }

            return result;
        } else {
            return result;
        }
    }

    //这个方法 调用KEY 是 fileVId
    public static List<Map<String, Object>> getSinsurPersonByFileVIds(List<Map<String, Object>> params) {
        // Each param must carry "fileVId" as a Long, because it is cast to Long below; empty
        // params are returned unchanged.
        Set<Long> fileVIds = (Set)params.stream().map((bo) -> {
            return bo.get("fileVId");
        }).collect(Collectors.toSet());
        if (fileVIds != null && fileVIds.size() != 0) {
            HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
            QFilter qFilter = new QFilter("id", "in", fileVIds);
            DynamicObject[] fileDys = fileHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
            Set<Long> personIds = new HashSet(16);
            Set<Long> placeofwelfareIds = new HashSet(16);
            Map<Long, DynamicObject> fileDyMap = new HashMap(16);
            int i = 0, size = fileDys.length;

            for(;i < size; ++i) {
                personIds.add(fileDys[i].getLong("person.id"));
                placeofwelfareIds.add(fileDys[i].getLong("welfarepayer.placeofwelfare.id"));
                fileDyMap.put(fileDys[i].getLong("id"), fileDys[i]);
            }

            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
            QFilter personFilter = new QFilter("person", "in", personIds);
            QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "in", placeofwelfareIds);
            Set<String> validStatus = new HashSet(16);
            validStatus.add("2");
            validStatus.add("1");
            validStatus.add("0");
            QFilter dataStatusFilter = new QFilter("datastatus", "in", validStatus);
            // The version filter is used instead of the current-version filter, so every version
            // with datastatus 0, 1 or 2 is read. Sorting by bsled descending puts the latest
            // version first in each key's list, and the first match wins.
            BaseDataHisHelper.addHisVerFilter(personFilter);
            DynamicObject[] personDyObjs = personHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurperson"), new QFilter[]{personFilter, placeofwelfareFilter, dataStatusFilter}, "bsled desc");
            Map<String, List<DynamicObject>> personDyMap = new HashMap(16);
            List<DynamicObject> tmpPersons = null;
            String key;
            for(DynamicObject personDy : personDyObjs) {
                key = personDy.getString("person.id") + personDy.getString("placeofwelfare.id");
                tmpPersons = (List)personDyMap.computeIfAbsent(key, (keys) -> {
                    return new ArrayList(10);
                });
                tmpPersons.add(personDy);
            }

            DynamicObject fileDy = null;
            i = 0;
            // Writes "sinsurPerson" into each param map in place when a version matches; params
            // without a match are left without that key.
            for(int size1 = params.size(); i < size1; ++i) {

                Map<String, Object> param = (Map)params.get(i);
                Long fileVid = (Long)param.get("fileVId");
                Date periodEndDate = (Date)param.get("periodEndDate");
                fileDy = (DynamicObject)fileDyMap.get(fileVid);
                // A fileVId with no loaded file gives an empty list, so the loop below is skipped
                // and the null fileDy is never read.
                tmpPersons = (List)Optional.ofNullable(fileDy).map((dyObj) -> {
                    return dyObj.getString("person.id") + dyObj.getString("welfarepayer.placeofwelfare.id");
                }).map(personDyMap::get).orElseGet(Collections::emptyList);
                for(DynamicObject person : tmpPersons) {
                    Date personBsed = person.getDate("bsed");
                    Date personBsled = person.getDate("bsled");
                    // The date ranges of the file version and the person version must overlap with
                    // inclusive ends, e.g. file days 1–10 and person days 10–20 match because day
                    // 10 is in both.
                    boolean isMatchFileVer = !fileDy.getDate("bsed").after(personBsled) && !personBsed.after(fileDy.getDate("bsled"));
                    // A null periodEndDate skips this check; otherwise it must fall within the
                    // person version's bsed to bsled, ends included.
                    boolean isMatchPeriodEndDate = periodEndDate == null || !periodEndDate.before(personBsed) && !periodEndDate.after(personBsled);
                    if (isMatchFileVer && isMatchPeriodEndDate) {
                        param.put("sinsurPerson", person);
                        break;
                    }
                }
            }

            return params;
        } else {
            return params;
        }
    }

    /**
     * synchronized on the class makes saves in this JVM run one at a time. The object passed in is
     * returned, with whatever changes the save made to it.
     */
    public static synchronized DynamicObject savePerson(DynamicObject personDy) {
        String opName = "save";
        OperateOption operateOption = OperateOption.create();
        //本地保存
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // Runs the "save" operation in-process with default options.
        OperationResult operationResult = opImpl.localInvokeOperation(opName, new DynamicObject[]{personDy}, operateOption);
        dealOperationResult(operationResult);
        return personDy;
    }


    /**
     * Returns quietly on success. On failure it gathers every error and validation message into a
     * set, so identical texts appear once. It adds the overall message only when there are no
     * detail entries, then throws a KDBizException whose text is the set's toString, e.g. "[msg1,
     * msg2]", or "[]" when both are empty.
     */
    private static void dealOperationResult(OperationResult operationResult) {
        Set<String> errorMsgs = new HashSet(16);
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            Iterator iterator = operateInfos.iterator();

            while(iterator.hasNext()) {
                IOperateInfo operateInfo = (IOperateInfo)iterator.next();
                errorMsgs.add(operateInfo.getMessage());
            }

            String msg = operationResult.getMessage();
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                errorMsgs.add(msg);
            }

            throw new KDBizException(errorMsgs.toString());
        }
    }

}
