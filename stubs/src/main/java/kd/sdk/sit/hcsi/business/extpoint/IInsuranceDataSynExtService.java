// Stand-in for the host platform's extension SDK: extension point of the insurance data pulled by
// payroll (the select fields, then the data list).
package kd.sdk.sit.hcsi.business.extpoint;

import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;

public interface IInsuranceDataSynExtService {
    default void beforeBuildSelectFields(AfterInsuranceDataListEvent event) {
    }

    default void afterInsuranceDataList(AfterInsuranceDataListEvent event) {
    }
}
