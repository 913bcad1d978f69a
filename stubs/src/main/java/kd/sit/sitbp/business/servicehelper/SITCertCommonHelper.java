// Replacement of the SIT base library (kd.sit.sitbp): the licence server. It always refuses: no
// person has a licence, and verifying, occupying and releasing licences all fail.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class SITCertCommonHelper {
    private static String refusal() {
        return ResManager.loadKDString("没有可用的许可。", "SITCertCommonHelper_0", "sit-sitbp-business");
    }

    private static Map<String, Object> failure(List<Long> pids) {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("message", refusal());
        msg.put("showMessage", "true");
        msg.put("showMessageType", "1");
        Map<String, Object> result = new HashMap<>(4);
        result.put("result", Boolean.FALSE);
        result.put("datas", pids == null ? new ArrayList<Long>() : new ArrayList<>(pids));
        result.put("msg", msg);
        return result;
    }

    /** Refused: every person given lacks a licence ("datas"). */
    public static Map<String, Object> verifyCertForApply(String appId, String entity, List<Long> pids) {
        return failure(pids);
    }

    public static Map<String, Object> updateCert(String appId, String entity, List<Long> pids) {
        return failure(pids);
    }

    public static Map<String, Object> releaseCert(String appId, String entity, List<Long> pids) {
        return failure(pids);
    }

    /** The licences held by the persons: none. */
    public static DynamicObject[] queryCertDetail(String appId, String formKey, List<Long> pids) {
        return new DynamicObject[0];
    }

    /** Forbidden for everyone. */
    public static Map<String, Object> verifyCert(String appId, String formKey, List<Long> pids) {
        Map<String, Object> result = failure(pids);
        Map<String, Object> msg = (Map<String, Object>) result.get("msg");
        msg.put("infoType", "FORBIDDEN");
        result.put("isforbidden", Boolean.TRUE);
        return result;
    }
}
