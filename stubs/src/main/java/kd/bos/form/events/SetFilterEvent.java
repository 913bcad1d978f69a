// Stand-in for the host platform: the filters (a live list, nulls allowed) and order of a list
// query, or of the candidate values of a column filter (fieldName).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters, String orderBy) {
        super(source);
        this.fieldName = fieldName;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
