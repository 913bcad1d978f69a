// Replacement of the SIT base library (kd.sit.sitbp): common constants of the SIT cloud.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public interface SITBaseConstants {
    DBRoute DB_ROUTE_SIT = DBRoute.of("sit");

    /** The data statuses of versions in force: pending, effective and expired. */
    static String[] getEffectStatus() {
        return new String[]{"0", "1", "2"};
    }
}
