// Stand-in for the host platform: data statuses of the HR history model (datastatus values).
package kd.hr.hbp.common.constants.newhismodel;

public enum EventOperateEnums {
    CHANGE_BEFORE_STATUS_TOBEEFFECT("0"),
    CHANGE_BEFORE_STATUS_EFFECTING("1"),
    CHANGE_BEFORE_STATUS_INVALIDED("2");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
