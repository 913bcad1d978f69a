// Stand-in for the host platform: when an HR import validator runs (AFTER: after the built-in ones).
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    AFTER
}
