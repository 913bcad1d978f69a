// Stand-in for the host platform's extension SDK: an entry row being filled on the insurance base
// page, with the stored base, for the extensions to set its extension fields (none here does).
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;

public class SinSurFileBaseAddPageAttributeEvent implements Serializable {
    private final TableValueSetter entry;
    private final Map<String, Object> sinSurFileBase;
    private final int rowIndex;

    public SinSurFileBaseAddPageAttributeEvent(TableValueSetter entry, Map<String, Object> sinSurFileBase, int rowIndex) {
        this.entry = entry;
        this.sinSurFileBase = sinSurFileBase;
        this.rowIndex = rowIndex;
    }
}
