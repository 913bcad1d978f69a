// Stand-in for the host platform: the named string variables an operation is run with.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the variables in one map; getVariables returns that map itself, so edits to it change
 * later reads.
 */
public class OperateOption implements Serializable {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> boolean tryGetVariableValue(String key, RefObject<T> value) {
        if (!variables.containsKey(key)) {
            return false;
        }
        value.setValue((T) variables.get(key));
        return true;
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
