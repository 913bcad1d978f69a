// Stand-in for the host platform's extension SDK: the select fields and the insurance data list
// an extension may change.
package kd.sdk.sit.hcsi.common.events.insurancedata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterInsuranceDataListEvent implements Serializable {
    private Set<String> selectFieldSet;
    private List<Map<String, Object>> insuranceDataList;
    private final DynamicObject[] dynamicObjects;

    public AfterInsuranceDataListEvent(Set<String> selectFieldSet, List<Map<String, Object>> insuranceDataList,
                                       DynamicObject[] dynamicObjects) {
        this.selectFieldSet = selectFieldSet;
        this.insuranceDataList = insuranceDataList;
        this.dynamicObjects = dynamicObjects;
    }

    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    public List<Map<String, Object>> getInsuranceDataList() {
        return insuranceDataList;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
