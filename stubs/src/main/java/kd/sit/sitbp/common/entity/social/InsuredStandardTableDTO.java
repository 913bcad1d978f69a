// Replacement of the SIT base library (kd.sit.sitbp): one insurance type of an insurance standard.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;

public class InsuredStandardTableDTO implements Serializable {
    private Long insuredTypeId;
    private String insuredTypeName;
    private Boolean standardDimension;
    private Set<String> standardDimensionType;
    private HashBasedTable<Long, Long, Map<Long, StandardDimensionResultDTO>> dimensionResultTable;
    private Set<Long> insuredItemIdSet;

    public Long getInsuredTypeId() {
        return insuredTypeId;
    }

    public void setInsuredTypeId(Long insuredTypeId) {
        this.insuredTypeId = insuredTypeId;
    }

    public void setInsuredTypeName(String insuredTypeName) {
        this.insuredTypeName = insuredTypeName;
    }

    public Boolean getStandardDimension() {
        return standardDimension;
    }

    public void setStandardDimension(Boolean standardDimension) {
        this.standardDimension = standardDimension;
    }

    public void setStandardDimensionType(Set<String> standardDimensionType) {
        this.standardDimensionType = standardDimensionType;
    }

    public HashBasedTable<Long, Long, Map<Long, StandardDimensionResultDTO>> getDimensionResultTable() {
        return dimensionResultTable;
    }

    public void setDimensionResultTable(HashBasedTable<Long, Long, Map<Long, StandardDimensionResultDTO>> dimensionResultTable) {
        this.dimensionResultTable = dimensionResultTable;
    }

    public Set<Long> getInsuredItemIdSet() {
        return insuredItemIdSet;
    }

    public void setInsuredItemIdSet(Set<Long> insuredItemIdSet) {
        this.insuredItemIdSet = insuredItemIdSet;
    }
}
