// Replacement of the SIT base library (kd.sit.sitbp): the calculation configuration of one welfare payer.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PreCalCfgDTO implements Serializable {
    private Long welfarePayerId;
    private Map<Long, InsuredStandardDTO> insuredStandardMap = new LinkedHashMap<>();
    private Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = new LinkedHashMap<>();

    public Long getWelfarePayerId() {
        return welfarePayerId;
    }

    public void setWelfarePayerId(Long welfarePayerId) {
        this.welfarePayerId = welfarePayerId;
    }

    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() {
        return insuredStandardMap;
    }

    public Map<Long, InsuredParamConfigDTO> getInsuredParamConfigMap() {
        return insuredParamConfigMap;
    }
}
