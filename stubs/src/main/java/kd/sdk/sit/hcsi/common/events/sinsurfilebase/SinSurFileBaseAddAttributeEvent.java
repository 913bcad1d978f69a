// Stand-in for the host platform's extension SDK: an insurance base being built, whose extension
// fields an extension may fill from the attributes; it may also refuse it (status false, message).
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SinSurFileBaseAddAttributeEvent implements Serializable {
    private final DynamicObject sinSurBase;
    private final Map<String, Object> attribute;
    private boolean status = true;
    private String message;

    public SinSurFileBaseAddAttributeEvent(DynamicObject sinSurBase, Map<String, Object> attribute) {
        this.sinSurBase = sinSurBase;
        this.attribute = attribute;
    }

    public DynamicObject getSinSurBase() {
        return sinSurBase;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
