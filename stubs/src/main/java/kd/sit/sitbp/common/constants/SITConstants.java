// Replacement of the SIT base library (kd.sit.sitbp): constants of the SIT cloud.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public class SITConstants {
    public static final DBRoute SIT_ROUTE = SITBaseConstants.DB_ROUTE_SIT;
}
