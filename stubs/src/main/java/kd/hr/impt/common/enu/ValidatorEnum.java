// Stand-in for the host platform: the validator slots of the HR import framework a plug-in fills.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    DATA_RULE_PERM_VALIDATOR,
    CUSTOM_VALIDATOR
}
