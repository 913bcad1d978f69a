// Stand-in for the host platform: reads one record of a type from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubs.platform.Store;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().loadById(type.getName(), pk);
    }
}
