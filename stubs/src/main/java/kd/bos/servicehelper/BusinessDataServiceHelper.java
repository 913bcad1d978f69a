// Stand-in for the host platform: loads records of an entity from the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Store.get().load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    /** One page (0-based) of the records in the order given. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex,
                                       int pageSize) {
        List<DynamicObject> all = Store.get().load(entity, filters, orderBy);
        int from = Math.min(all.size(), pageIndex * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        return all.subList(from, to).toArray(new DynamicObject[0]);
    }
}
