// Stand-in for the host platform: one list cell is formatted; the source is its column. A format
// value set (null too) replaces the cell's text.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private boolean formatValueSet;

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public boolean isFormatValueSet() {
        return formatValueSet;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatValueSet = true;
    }
}
