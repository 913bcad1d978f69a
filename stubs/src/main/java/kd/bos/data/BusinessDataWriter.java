// Stand-in for the host platform: writes records of a type to the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import stubs.platform.Store;

public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] records) {
        DynamicObject[] rows = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            rows[i] = (DynamicObject) records[i];
        }
        Store.get().save(type.getName(), rows);
        return rows;
    }
}
