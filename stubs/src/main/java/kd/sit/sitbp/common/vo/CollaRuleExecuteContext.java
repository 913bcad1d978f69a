// Replacement of the SIT base library (kd.sit.sitbp): one run of a cloud-collaboration rule: the
// data its API gave, converted, and the rows the plug-ins report per entity.
package kd.sit.sitbp.common.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollaRuleExecuteContext implements Serializable {
    private final HashMap<String, List<Object>> convertedApiDatas;
    private final HashMap<String, List<Map<String, Object>>> result = new HashMap<>();

    public CollaRuleExecuteContext(Map<String, List<Object>> convertedApiDatas) {
        this.convertedApiDatas = convertedApiDatas == null ? null : new HashMap<>(convertedApiDatas);
    }

    /** The API data converted, by entity; may be null. */
    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    /** The rows reported per entity (lower-case number); plug-ins add to it. */
    public Map<String, List<Map<String, Object>>> getResult() {
        return result;
    }
}
