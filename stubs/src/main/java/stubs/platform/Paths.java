// Stand-in for the host platform: the values a dotted field path reaches on a record; a path
// through an entry or a multi-select field reaches one value a row.
package stubs.platform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Paths {
    private Paths() {
    }

    public static List<Object> collect(DynamicObject record, String path) {
        List<Object> out = new ArrayList<>();
        collect(record, path, out);
        return out;
    }

    private static void collect(DynamicObject record, String path, List<Object> out) {
        if (record == null) {
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || record.getValues().containsKey(path)) {
            add(record.get(path), out);
            return;
        }
        Object head = record.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                if (row.containsProperty("fbasedataid") && !rest.startsWith("fbasedataid")) {
                    collect(row.getDynamicObject("fbasedataid"), rest, out);
                } else {
                    collect(row, rest, out);
                }
            }
        } else if (head instanceof DynamicObject) {
            collect((DynamicObject) head, rest, out);
        } else if (head != null && "id".equals(rest)) {
            out.add(head);
        }
    }

    private static void add(Object value, List<Object> out) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
            }
        } else {
            out.add(value);
        }
    }
}
