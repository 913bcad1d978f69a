// Replacement of the SIT base library (kd.sit.sitbp): the mutex held on a record.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class MutexLockInfo implements Serializable {
    private final String opKey;

    public MutexLockInfo(String opKey) {
        this.opKey = opKey;
    }

    /** The operation holding the lock. */
    public String getOpKey() {
        return opKey;
    }
}
