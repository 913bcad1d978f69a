// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.SummaryToField;

public class DecimalProp extends DynamicProperty {
    private int precision;
    private int scale;
    private boolean zeroShow;
    private boolean enableNull;
    private SummaryToField summaryToField;

    public DecimalProp() {
        super("decimal");
    }

    protected DecimalProp(String kind) {
        super(kind);
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setSummaryToField(SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }
}
