// Replacement of the SIT base library (kd.sit.sitbp): base data helpers.
package kd.sit.sitbp.business.servicehelper;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SITBaseDataHelper {
    /**
     * Copies the values of source onto target, its id included (target stands for the same
     * record); entry rows are copied as new rows. Fields in ignore are left out; when only is
     * given, just those are copied (null: all).
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Collection<String> ignore,
                                             Collection<String> only) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            String key = e.getKey();
            if (ignore != null && ignore.contains(key) || only != null && !only.contains(key)) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject copy = rows.addNew();
                    transferDynamicObject(row, copy, null, null);
                    copy.getValues().remove("id");
                }
            } else {
                target.set(key, e.getValue());
            }
        }
    }
}
