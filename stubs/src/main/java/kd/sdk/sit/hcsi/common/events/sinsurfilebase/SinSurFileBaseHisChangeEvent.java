// Stand-in for the host platform's extension SDK: asks the extensions whether an insurance base's
// extension fields differ from the attributes given (flag true: changed; none here says so).
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SinSurFileBaseHisChangeEvent implements Serializable {
    private final DynamicObject sinSurBase;
    private final Map<String, Object> attribute;
    private boolean flag;

    public SinSurFileBaseHisChangeEvent(DynamicObject sinSurBase, Map<String, Object> attribute) {
        this.sinSurBase = sinSurBase;
        this.attribute = attribute;
    }

    public boolean isFlag() {
        return flag;
    }
}
