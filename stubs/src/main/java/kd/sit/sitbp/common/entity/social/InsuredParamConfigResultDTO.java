// Replacement of the SIT base library (kd.sit.sitbp): one item row of a parameter configuration.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class InsuredParamConfigResultDTO implements Serializable {
    private String name;
    private Long insuredItemId;
    private Long insuranceProId;
    private Long dataTypeId;
    private String dataSource;
    private String calRule;
    private boolean useRoundType;

    public void setName(String name) {
        this.name = name;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public void setInsuranceProId(Long insuranceProId) {
        this.insuranceProId = insuranceProId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getCalRule() {
        return calRule;
    }

    public void setCalRule(String calRule) {
        this.calRule = calRule;
    }

    public boolean isUseRoundType() {
        return useRoundType;
    }

    public void setUseRoundType(boolean useRoundType) {
        this.useRoundType = useRoundType;
    }
}
