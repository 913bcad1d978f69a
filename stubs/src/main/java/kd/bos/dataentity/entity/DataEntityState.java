// Stand-in for the host platform: the state a data entity carries (loaded from the database or new).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private boolean fromDatabase;
    private final Map<String, int[]> entryPaging = new HashMap<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private int[] paging(String entry) {
        return entryPaging.computeIfAbsent(entry, k -> new int[3]);
    }

    public void setEntryRowCount(String entry, int count) {
        paging(entry)[0] = count;
    }

    public void setEntryStartRowIndex(String entry, int index) {
        paging(entry)[1] = index;
    }

    public void setEntryPageSize(String entry, int size) {
        paging(entry)[2] = size;
    }
}
