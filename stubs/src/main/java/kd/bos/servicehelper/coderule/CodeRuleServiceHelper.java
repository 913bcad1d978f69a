// Stand-in for the host platform: code rules. Each entity numbers its records from its own serial
// (six digits); numbers given back are recycled and handed out again first, smallest first.
package kd.bos.servicehelper.coderule;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class CodeRuleServiceHelper {
    private static final String SERIAL = "bos_coderuleserial";
    private static final String SPARE = "bos_coderulespare";

    /** The next number of the entity: a recycled one if any, else the next serial. */
    public static synchronized String getNumber(String entity, DynamicObject dataObject, String orgId) {
        QFilter[] ofEntity = {new QFilter("entitynumber", "=", entity)};
        List<DynamicObject> spare = Store.get().load(SPARE, ofEntity, "number");
        if (!spare.isEmpty()) {
            Store.get().delete(SPARE, Collections.singletonList(spare.get(0).getPkValue()));
            return spare.get(0).getString("number");
        }
        List<DynamicObject> serials = Store.get().load(SERIAL, ofEntity, null);
        DynamicObject serial = serials.isEmpty()
                ? new DynamicObject(EntityMetadataCache.getDataEntityType(SERIAL)) : serials.get(0);
        long next = serial.getLong("maxserial") + 1;
        serial.set("entitynumber", entity);
        serial.set("maxserial", next);
        Store.get().save(SERIAL, new DynamicObject[]{serial});
        return String.format("%06d", next);
    }

    /** Gives the numbers back to the entity's rule, so that they are handed out again. */
    public static synchronized void recycleBatchNumber(String entity, DynamicObject[] dataObjects, String orgId,
                                                       String[] numbers) {
        for (String number : numbers) {
            QFilter[] same = {new QFilter("entitynumber", "=", entity), new QFilter("number", "=", number)};
            if (number == null || !Store.get().load(SPARE, same, null).isEmpty()) {
                continue;
            }
            DynamicObject spare = new DynamicObject(EntityMetadataCache.getDataEntityType(SPARE));
            spare.set("entitynumber", entity);
            spare.set("orgid", orgId);
            spare.set("number", number);
            Store.get().save(SPARE, new DynamicObject[]{spare});
        }
    }
}
