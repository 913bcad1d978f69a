// Stand-in for the host platform: a grid of entry rows; selecting rows also focuses the first.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class AbstractGrid extends Control {
    protected IClientViewProxy.EntryState state() {
        return ((IClientViewProxy) getView().getService(IClientViewProxy.class)).getEntryState(getKey());
    }

    public void selectRows(int... rows) {
        state().setSelectedRows(rows);
        if (rows != null && rows.length > 0) {
            state().setFocusRow(rows[0]);
        }
    }
}
