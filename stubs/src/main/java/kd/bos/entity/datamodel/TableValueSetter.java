// Stand-in for the host platform: entry rows to create in a batch, as columns (fields) and rows.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter implements Serializable {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    /** A row of values, in the order of the fields. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
