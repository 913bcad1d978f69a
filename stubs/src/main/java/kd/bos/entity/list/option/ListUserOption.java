// Stand-in for the host platform: a user's options for a list (export all rows by default).
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }
}
