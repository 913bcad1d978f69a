// Stand-in for the host platform's extension SDK: an insurance base being built, with the
// attributes given, for the extensions to fill its extension fields (none here refuses it).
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

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
