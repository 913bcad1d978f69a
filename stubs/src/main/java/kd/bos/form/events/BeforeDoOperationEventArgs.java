// Stand-in for the host platform: a page operation about to run (its source is the FormOperate);
// cancelling it stops the operation. On lists it carries the rows the operation runs on.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return source instanceof FormOperate ? ((FormOperate) source).getListSelectedData() : null;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        ((FormOperate) source).setListSelectedData(rows);
    }
}
