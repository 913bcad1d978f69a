// Stand-in for the host platform: the design of an icon control, turned into the metadata a page
// updates the control with.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.Tips;

public class VectorAp {
    private String key;
    private Tips ctlTips;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("tips", ctlTips);
        return control;
    }
}
