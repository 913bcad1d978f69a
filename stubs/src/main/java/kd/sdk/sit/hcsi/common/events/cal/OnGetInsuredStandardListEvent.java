// Stand-in for the host platform's extension SDK: the insurance items whose column information is
// asked of the extensions (none here supplies any).
package kd.sdk.sit.hcsi.common.events.cal;

import java.io.Serializable;
import java.util.List;

import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;

public class OnGetInsuredStandardListEvent implements Serializable {
    private final List<Long> insureItemIds;
    private List<InsuredStandard> insuredStandards;

    public OnGetInsuredStandardListEvent(List<Long> insureItemIds) {
        this.insureItemIds = insureItemIds;
    }

    public List<Long> getInsureItemIds() {
        return insureItemIds;
    }

    public List<InsuredStandard> getInsuredStandards() {
        return insuredStandards;
    }
}
