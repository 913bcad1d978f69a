// Stand-in for the host platform: an amount field (a decimal with a currency).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    public AmountProp() {
        super("amount");
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
