// Stand-in for the host platform: what the client holds of a page: per entry grid, the focused
// row and the selected rows (0-based).
package kd.bos.form;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);

    class EntryState {
        private int focusRow;
        private int[] selectedRows = new int[0];

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        /** The selected rows; an empty array when none is selected. */
        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
        }
    }
}
