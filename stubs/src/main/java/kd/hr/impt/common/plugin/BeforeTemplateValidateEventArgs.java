// Stand-in for the host platform: the uploaded header is about to be checked against the template;
// the map names, per entity, the columns accepted without a template field.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class BeforeTemplateValidateEventArgs extends AbstractEventArgs {
    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
