// Stand-in for the host platform: network-control (mutex) locks. A record (entity and pk) is
// locked by one operation at a time until that operation releases it.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entityKey, String pkId) {
        return entityKey + "#" + pkId;
    }

    /** Locks the record for the operation; false when another operation holds it. */
    public static boolean require(String entityKey, String opKey, String pkId) {
        return opKey.equals(LOCKS.computeIfAbsent(key(entityKey, pkId), k -> opKey));
    }

    /** Releases the operation's lock of the record; false when the operation did not hold it. */
    public static boolean release(String entityKey, String opKey, String pkId) {
        return LOCKS.remove(key(entityKey, pkId), opKey);
    }

    /** The operation holding the record's lock, or null. */
    public static String getLockedOperation(String entityKey, String pkId) {
        return LOCKS.get(key(entityKey, pkId));
    }
}
