// Replacement of the SIT base library (kd.sit.sitbp): the value of one item of a standard for one dimension.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.math.BigDecimal;

public class StandardDimensionResultDTO implements Serializable {
    private Long insuredItemId;
    private BigDecimal itemValue;
    private String roundType;

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public BigDecimal getItemValue() {
        return itemValue;
    }

    public void setItemValue(BigDecimal itemValue) {
        this.itemValue = itemValue;
    }

    public String getRoundType() {
        return roundType;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }
}
