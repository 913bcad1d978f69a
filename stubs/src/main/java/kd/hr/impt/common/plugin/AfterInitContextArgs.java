// Stand-in for the host platform: an HR import run starts; the submit operation persists the
// rows left without errors.
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class AfterInitContextArgs extends AbstractEventArgs {
    private String submitOP;

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }
}
