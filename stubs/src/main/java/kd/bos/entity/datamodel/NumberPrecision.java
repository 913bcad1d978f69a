// Stand-in for the host platform: a number with the decimals it is shown with.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {
    private BigDecimal result;
    private int precision;

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public String toString() {
        return result == null ? "" : result.setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
