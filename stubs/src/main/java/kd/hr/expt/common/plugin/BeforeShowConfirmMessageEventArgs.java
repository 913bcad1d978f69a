// Stand-in for the host platform: the HR export confirm page is about to show; it shows the
// entity's description and the tips.
package kd.hr.expt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class BeforeShowConfirmMessageEventArgs extends AbstractEventArgs {
    private final String pageId;
    private String entityNameDesc;
    private String tips;

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    /** The page id of the list the export was started from. */
    public String getPageId() {
        return pageId;
    }

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public void setEntityNameDesc(String entityNameDesc) {
        this.entityNameDesc = entityNameDesc;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }
}
