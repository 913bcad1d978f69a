/*
 * Checks the license coverage of the persons behind a set of insurance files for the hcsi app and
 * a form, and records the outcome in resultMap for getResultMsg. checkCert queries cert details
 * for those persons and fails if a person without a detail has a file that is not sealed. It then
 * verifies the persons that have details and merges the returned message into resultMap by
 * severity. Any exception or forbidden result gives false with an error entry.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SocialCalCertService implements SITBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(SocialCalCertService.class);

    /**
     * Severity ranks used by compareInfoLevel, where a higher number is more severe. ERROR, which
     * buildErrorResultMap writes, has no rank.
     */
    private static Map<String, Integer> INFOLEVELMAP = new HashMap<>(4);

    private static final String HCSI_APPID = "2AXKDRPJUQ77";
    /**
     * Holds showMessageType, infoType and messageList. This is instance state, so repeated calls
     * on one instance add to or replace the earlier result.
     */
    private Map<String, Object> resultMap = new HashMap(16);

    static {
        INFOLEVELMAP.put("FORBIDDEN", 4);
        INFOLEVELMAP.put("EXCEED", 3);
        INFOLEVELMAP.put("WARNING", 2);
        INFOLEVELMAP.put("NORMAL", 1);

    }

    public boolean checkCert(DynamicObject[] insuranceFileArray, String formKey) {
        // Rows are file ids and columns are person index ids, so column(pid) later returns every
        // file of one person.
        HashBasedTable<Long, Long, DynamicObject> fileTable = HashBasedTable.create();
        Set<Long> fileIdsWithEmptyPerson = new LinkedHashSet<>(insuranceFileArray.length);
        for (DynamicObject insuranceFile : insuranceFileArray) {
            fileTable.put(insuranceFile.getLong("id"), insuranceFile.getLong("person.personindexid"), insuranceFile);

            // A zero person index id is only logged, and the file stays in the table.
            if (insuranceFile.getLong("person.personindexid") == 0L) {
                fileIdsWithEmptyPerson.add(insuranceFile.getLong("id"));
            }
        }
        if (!fileIdsWithEmptyPerson.isEmpty()) {
            LOGGER.error("SocialCalCertService.checkCert: hr person is empty, such as {}", JSON.toJSONString(fileIdsWithEmptyPerson));
        }
        Set<Long> personIndexIds = fileTable.columnKeySet();
        List<Long> existPidList = new ArrayList<>(personIndexIds.size());
        DynamicObject[] certDetails;
        try {
            certDetails = SITCertCommonHelper.queryCertDetail(HCSI_APPID, formKey, new ArrayList<>(personIndexIds));
        } catch(Exception e) {
            // A failing detail query records the exception message as the error and ends the check
            // with false.
            buildErrorResultMap(e.getMessage());
            return false;
        }

        for (DynamicObject certDetail : certDetails) {
            existPidList.add(certDetail.getLong("pid"));
        }

        // The ids left are the person index ids that had no cert detail row. Example: persons 1, 2
        // and 3, with details for 1 and 3, leave 2.
        personIndexIds.removeAll(existPidList);
        for (Long pid: personIndexIds) {
            Map<Long, DynamicObject> fileMap = fileTable.column(pid);
            for (Map.Entry<Long, DynamicObject> fileEntry : fileMap.entrySet()) {
                DynamicObject file = fileEntry.getValue();
                // A person without a detail passes only if every one of their files has
                // sinsurstatus "seal". The first other file stops the check with a message naming
                // that person.
                if (!"seal".equals(file.getString("sinsurstatus"))) {
                    String error = MessageFormat.format(ResManager.loadKDString("{0}（{1}）许可校验异常，无法计算，请联系系统管理员确认许可信息。", "SocialCalCertService_1", "sit-hcsi-business", new Object[0])
                        , file.getString("person.name"), file.getString("person.number"));
                    buildErrorResultMap(error);
                    return false;
                }
            }

        }

        try {
            // Only persons with a detail row are verified, and the handled verification result
            // becomes the return value.
            Map<String, Object> calCertResult = SITCertCommonHelper.verifyCert(HCSI_APPID, formKey, existPidList);
            return handleCheckCertResult(calCertResult);
        } catch (Exception e) {
            String error = ResManager.loadKDString("许可校验异常，无法计算，请联系系统管理员确认许可信息。", "SocialCalCertService_0", "sit-hcsi-business", new Object[0]);
            buildErrorResultMap(error);
            return false;
        }


    }

    public Map<String, Object> getResultMsg() {
        return resultMap;
    }

    private boolean handleCheckCertResult(Map<String, Object> certResult) {
        Map<String, Object> msg = (Map<String, Object>) certResult.get("msg");
        Boolean isForbidden = (Boolean) certResult.get("isforbidden");
        // showMessage arrives as a string, so any value other than "true" (ignoring case) counts
        // as false.
        Boolean needShowMessage = Boolean.valueOf((String)msg.get("showMessage"));
        String message = (String)msg.get("message");
        String infoType = (String)msg.get("infoType");
        // A forbidden result replaces the returned message with the fixed license error, which
        // then overwrites resultMap.
        if (isForbidden) {
            String error = ResManager.loadKDString("许可校验异常，无法计算，请联系系统管理员确认许可信息。","SocialCalCertService_0", "sit-hcsi-business", new Object[0]);
            msg.put("message", error);
            buildResultMap(resultMap, msg);
            return false;
        }

        if (needShowMessage) {

            // Example: resultMap holds WARNING (2) and the new type is EXCEED (3), so the compare
            // gives -1 and the new message replaces the list. Two WARNINGs give 0, and the message
            // is appended unless it is already present. A lower new level leaves resultMap
            // unchanged.
            int compareResult = compareInfoLevel((String)resultMap.get("infoType"), infoType);

            if (compareResult < 0) {
                buildResultMap(resultMap, msg);
            } else if (compareResult == 0) {
                List<String> messageList = (List<String>) resultMap.getOrDefault("messageList", new ArrayList<>(10));
                if (!messageList.contains(message)) {
                    messageList.add(message);
                    resultMap.put("messageList", messageList);
                }
            }

        }
        return true;
    }

    private void buildResultMap(Map<String, Object> resultMap, Map<String, Object> msg) {
        String message = (String)msg.get("message");
        String showMessageType = (String)msg.get("showMessageType");
        String infoType = (String)msg.get("infoType");
        resultMap.put("showMessageType", showMessageType);
        resultMap.put("infoType", infoType);
        List<String> messageList = new ArrayList<>(10);
        messageList.add(message);
        resultMap.put("messageList", messageList);
    }

    /**
     * 设置错误信息
     * @param error
     */
    private void buildErrorResultMap(String error) {
        resultMap.put("showMessageType", "1");
        resultMap.put("infoType", "ERROR");
        List<String> messageList = new ArrayList<>(10);
        messageList.add(error);
        resultMap.put("messageList", messageList);
    }

    /**
     * 对比消息级别
     * @param infoType1
     * @param infoType2
     * @return
     */
    private int compareInfoLevel(String infoType1, String infoType2) {
        Integer infoLevel1 = INFOLEVELMAP.get(infoType1), infoLevel2 = INFOLEVELMAP.get(infoType2);
        // An empty or unranked current type, such as ERROR or none yet, returns -1 before the new
        // type is checked, so the new message always replaces it.
        if (SITStringUtils.isEmpty(infoType1) || infoLevel1 == null) {
            return -1;
        }
        // A ranked current type beats an unranked new one, so resultMap is kept.
        if (SITStringUtils.isEmpty(infoType2) || infoLevel2 == null) {
            return 1;
        }
        return infoLevel1.compareTo(infoLevel2);
    }
}
