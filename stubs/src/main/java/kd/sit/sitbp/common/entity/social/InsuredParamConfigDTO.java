// Replacement of the SIT base library (kd.sit.sitbp): the parameter configuration of one insurance type.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class InsuredParamConfigDTO implements Serializable {
    private Long id;
    private String name;
    private Long insuredTypeId;
    private Long currencyId;
    private LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInsuredTypeId(Long insuredTypeId) {
        this.insuredTypeId = insuredTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public LinkedHashMap<Long, InsuredParamConfigResultDTO> getParamConfigResultMap() {
        return paramConfigResultMap;
    }

    public void setParamConfigResultMap(LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap) {
        this.paramConfigResultMap = paramConfigResultMap;
    }
}
