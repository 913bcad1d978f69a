// Replacement of the SIT base library (kd.sit.sitbp): network-control locks (mutexes), one per
// record of an entity, held by one operation until released; kept in the process. The
// network-controlled operations of an entity and the operation names come from the classpath
// files netctrl.properties ("ENTITY = OPKEY,OPKEY", "ENTITY.OPKEY = name").
package kd.sit.sitbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import stubs.platform.Registry;

public class MutexServiceHelper {
    private static final Map<String, MutexLockInfo> LOCKS = new ConcurrentHashMap<>();
    private static Properties config;

    private static String key(String entity, String pkId) {
        return entity + "|" + pkId;
    }

    /** Takes the record's lock for the operation; false when the record is already locked. */
    public static boolean require(String entity, String pkId, String opKey) {
        return LOCKS.putIfAbsent(key(entity, pkId), new MutexLockInfo(opKey)) == null;
    }

    /** Releases the lock when this operation holds it. */
    public static synchronized BaseResult<MutexLockInfo> release(String entity, String pkId, String opKey) {
        MutexLockInfo held = LOCKS.get(key(entity, pkId));
        if (held == null || !held.getOpKey().equals(opKey)) {
            return BaseResult.fail(entity + " " + pkId + " is not locked by " + opKey);
        }
        LOCKS.remove(key(entity, pkId));
        return BaseResult.success(held);
    }

    /** Releases the lock whichever operation holds it. */
    public static void releaseForce(String entity, String pkId, String opKey) {
        LOCKS.remove(key(entity, pkId));
    }

    /** Success, with the holder, when the record is locked; a failure when it is free. */
    public static BaseResult<MutexLockInfo> getMutexLockInfo(String entity, String pkId, String opKey) {
        MutexLockInfo held = LOCKS.get(key(entity, pkId));
        return held == null ? BaseResult.fail(entity + " " + pkId + " is not locked") : BaseResult.success(held);
    }

    public static Set<String> getDataEntityNetCtrlOperate(String entity) {
        Set<String> opKeys = new LinkedHashSet<>();
        for (String opKey : config().getProperty(entity, "").split(",")) {
            if (!opKey.trim().isEmpty()) {
                opKeys.add(opKey.trim());
            }
        }
        return opKeys;
    }

    public static String getOperateName(String entity, String opKey) {
        return config().getProperty(entity + "." + opKey, opKey);
    }

    private static synchronized Properties config() {
        if (config == null) {
            config = Registry.load("netctrl.properties");
        }
        return config;
    }
}
