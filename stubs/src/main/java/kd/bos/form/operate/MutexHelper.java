// Stand-in for the host platform: network-control (mutex) locks of records, the same locks as the
// SIT base library's MutexServiceHelper.
package kd.bos.form.operate;

import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class MutexHelper {
    /** Releases the operation's lock of the record; false when the operation did not hold it. */
    public static boolean release(String entityKey, String opKey, String pkId) {
        return MutexServiceHelper.release(entityKey, pkId, opKey).isSuccess();
    }
}
