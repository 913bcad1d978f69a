// Stand-in for the host platform: the uploaded header was checked; the columns found per entity,
// in order with repeats; an error message stops the import.
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class AfterTemplateValidateEventArgs extends AbstractEventArgs {
    private final Map<String, Collection<String>> entityFields;
    private String errorMsg;

    public AfterTemplateValidateEventArgs(Map<String, Collection<String>> entityFields) {
        this.entityFields = entityFields;
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
