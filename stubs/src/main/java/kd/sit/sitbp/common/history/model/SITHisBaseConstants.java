// Replacement of the SIT base library (kd.sit.sitbp): constants of the history model.
package kd.sit.sitbp.common.history.model;

public class SITHisBaseConstants {
    /** The valid data statuses of versions: pending, effective and expired. */
    public static String[] getValidStatus() {
        return new String[]{"0", "1", "2"};
    }
}
