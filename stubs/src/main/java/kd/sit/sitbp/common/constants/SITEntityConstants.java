// Replacement of the SIT base library (kd.sit.sitbp): entity constants (none is used here).
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
