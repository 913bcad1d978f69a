// Stand-in for the host platform: the grid of an entry; rows are 0-based.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public int[] getSelectRows() {
        return state().getSelectedRows();
    }
}
