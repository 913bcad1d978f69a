// Stand-in for the host platform: a list footer total of one field.
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {
    private final String fieldKey;
    private final Object value;
    private final int sumType;
    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldKey, Object value, int sumType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.sumType = sumType;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }

    @Override
    public String toString() {
        return fieldKey + "=" + (numberPrecision != null ? numberPrecision : value);
    }
}
