// Stand-in for the host platform's extension SDK: asks whether an insurance base's extension
// fields differ from the attributes given (flag true: changed).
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

    public DynamicObject getSinSurBase() {
        return sinSurBase;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
