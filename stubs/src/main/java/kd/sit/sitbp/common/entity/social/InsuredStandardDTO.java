// Replacement of the SIT base library (kd.sit.sitbp): one version of an insurance standard.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class InsuredStandardDTO implements Serializable {
    private Long vid;
    private Long id;
    private String name;
    private Map<Long, InsuredStandardTableDTO> insuredStandardTableMap;

    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<Long, InsuredStandardTableDTO> getInsuredStandardTableMap() {
        return insuredStandardTableMap;
    }

    public void setInsuredStandardTableMap(Map<Long, InsuredStandardTableDTO> insuredStandardTableMap) {
        this.insuredStandardTableMap = insuredStandardTableMap;
    }
}
