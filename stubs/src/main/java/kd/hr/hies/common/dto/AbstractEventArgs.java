// Stand-in for the host platform: base of the HR import and export events; the extension
// parameters (a Base64 string) travel from one event of a run to the next.
package kd.hr.hies.common.dto;

public abstract class AbstractEventArgs {
    private String extParams;

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
