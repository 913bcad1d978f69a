// Stand-in for the host platform: the HR import start page has opened from a list page.
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class AfterLoadStartPageEventArgs extends AbstractEventArgs {
    private final String pageId;

    public AfterLoadStartPageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    /** The page id of the list the import was started from. */
    public String getPageId() {
        return pageId;
    }
}
