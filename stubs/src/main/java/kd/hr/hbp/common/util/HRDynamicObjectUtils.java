// Stand-in for the host platform: record helpers of the HR base library.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {
    /** The record's fields as a map; a basedata field gives its id, an entry a list of maps. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (record == null) {
            return map;
        }
        for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(convertDynamicObjectToMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            map.put(e.getKey(), v);
        }
        return map;
    }

    /** Copies every field of src except its id to dest; entry rows are copied as new rows. */
    public static void copy(DynamicObject src, DynamicObject dest) {
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            if ("id".equals(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = dest.getDynamicObjectCollection(e.getKey());
                target.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copy(row, target.addNew());
                }
            } else {
                dest.set(e.getKey(), v);
            }
        }
    }
}
