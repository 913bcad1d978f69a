// Stand-in for the host platform: the HR base library's data helper for one entity, on the
// stand-in's store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import stubs.platform.Records;
import stubs.platform.Store;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] filtersOf(Object pkOrFilters) {
        if (pkOrFilters instanceof QFilter[]) {
            return (QFilter[]) pkOrFilters;
        }
        if (pkOrFilters instanceof QFilter) {
            return new QFilter[]{(QFilter) pkOrFilters};
        }
        return new QFilter[]{new QFilter("id", "=", pkOrFilters)};
    }

    private static DynamicObject firstOf(List<DynamicObject> found) {
        return found.isEmpty() ? null : found.get(0);
    }

    // ------------------------------------------------------------ records

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    /**
     * The select list is ignored here, so each record comes back with all its fields. The
     * platform, by contrast, loads only the fields named in select.
     */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return Store.get().load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    /**
     * Here too the select list is ignored and the whole first record is returned. The platform
     * fills in only the selected fields.
     */
    public DynamicObject queryOne(String select, Object pkOrFilters) {
        return firstOf(Store.get().load(entityName, filtersOf(pkOrFilters), null));
    }

    public DynamicObject queryOne(Object pkOrFilters) {
        return queryOne("", pkOrFilters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}, null);
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return firstOf(Store.get().load(entityName, filters, null));
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.get().loadById(entityName, pk);
    }

    public boolean isExists(QFilter... filters) {
        return !Store.get().load(entityName, filters, null).isEmpty();
    }

    public int count(String entity, QFilter[] filters) {
        return Store.get().load(entity, filters, null).size();
    }

    // ------------------------------------------------------------ flat rows

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().queryFlat(entityName, select, filters, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        result.addAll(rows);
        return result;
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return Store.get().queryFlat(entityName, select, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return firstOf(Store.get().queryFlat(entityName, select, filters, null));
    }

    // ------------------------------------------------------------ writing

    /** A new record, with its metadata's default values. */
    public DynamicObject generateEmptyDynamicObject() {
        return Records.newRecord(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return Records.newRecord(entity);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        DynamicProperty p = EntityMetadataCache.getDataEntityType(entityName).getProperty(entryKey);
        return new DynamicObject(p == null ? new DynamicObjectType(entryKey) : p.getItemType());
    }

    /** Records are written as their own entity, as the platform's ORM does. */
    public Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.get().save(entityOf(record), new DynamicObject[]{record});
        }
        return records;
    }

    private String entityOf(DynamicObject record) {
        return record.getDataEntityType() instanceof MainEntityType ? record.getDataEntityType().getName() : entityName;
    }

    public Object saveOne(DynamicObject record) {
        return save(new DynamicObject[]{record})[0];
    }

    public void update(DynamicObject[] records) {
        save(records);
    }

    public void updateOne(DynamicObject record) {
        save(new DynamicObject[]{record});
    }

    public void delete(Object[] pks) {
        Store.get().delete(entityName, Arrays.asList(pks));
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : Store.get().load(entityName, filters, null)) {
            ids.add(r.getPkValue());
        }
        Store.get().delete(entityName, ids);
    }
}
