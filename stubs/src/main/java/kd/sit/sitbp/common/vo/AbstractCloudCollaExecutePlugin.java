// Replacement of the SIT base library (kd.sit.sitbp): the hooks a cloud-collaboration rule calls
// on a plug-in of the app whose data it assembles and saves. Each returns messages for the run's
// log; by default none.
package kd.sit.sitbp.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface AbstractCloudCollaExecutePlugin {
    /** After the data is assembled (commonParams "executeInfo": the CollaRuleExecuteContext). */
    default List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
                                           Map<String, Object> fieldRuleResult,
                                           Map<String, List<DynamicObject>> assembleSaveData,
                                           Map<String, Object> commonParams, Map<String, Object> ruleEngineData,
                                           String currentTriggerObjectName) {
        return new ArrayList<>();
    }

    /** Runs on the data to save. */
    default List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        return new ArrayList<>();
    }
}
