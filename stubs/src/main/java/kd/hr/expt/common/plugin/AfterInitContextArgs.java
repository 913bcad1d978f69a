// Stand-in for the host platform: an HR export run starts.
package kd.hr.expt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class AfterInitContextArgs extends AbstractEventArgs {
    private Boolean serialModel = Boolean.FALSE;

    public void setSerialModel(Boolean serialModel) {
        this.serialModel = serialModel;
    }
}
