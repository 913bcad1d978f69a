// Stand-in for the host platform: whether a list's footer totals load with its first page.
package kd.bos.form.events;

import java.util.EventObject;

public class SumDataLoadOnFirstSetEvent extends EventObject {
    private boolean sumDataLoadOnFirst;

    public SumDataLoadOnFirstSetEvent(Object source) {
        super(source);
    }

    public void setSumDataLoadOnFirst(boolean sumDataLoadOnFirst) {
        this.sumDataLoadOnFirst = sumDataLoadOnFirst;
    }
}
