// Stand-in for the host platform: the log of a batch import (messages per row, rows dropped).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new HashMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int totalRow;

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public void signTotalRow(int totalRow) {
        this.totalRow += totalRow;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    /** One message about one row of the file. */
    public static class ImportLog {
        private final int rowIndex;
        private final String message;

        public ImportLog(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
