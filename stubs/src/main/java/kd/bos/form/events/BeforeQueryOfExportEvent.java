// Stand-in for the host platform: a list export is about to query a batch with these filters.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {
    private final QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
