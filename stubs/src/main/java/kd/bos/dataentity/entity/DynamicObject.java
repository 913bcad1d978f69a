// Stand-in for the host platform: a record as a map of values with its type. Reads accept dotted
// paths ("person.id", "entryentity.insuranceitem.id"); "x_id" reads or sets the id of basedata x.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import stubs.platform.Store;
import stubs.platform.Values;

public class DynamicObject extends DataEntityBase implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final transient DataEntityState state = new DataEntityState();
    /** Entity of a reference that is read from the store on first use of a field other than id. */
    private transient String lazyEntity;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("object") : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            Object def = ((DynamicProperty) p).defaultValue(this);
            if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    /** A reference to a stored record, filled from the store when a field other than id is read. */
    public static DynamicObject reference(DynamicObjectType type, Object id) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", id);
        ref.lazyEntity = type.getName();
        return ref;
    }

    private void ensureLoaded(String key) {
        if (lazyEntity != null && !"id".equals(key)) {
            String entity = lazyEntity;
            lazyEntity = null;
            DynamicObject stored = Store.get().loadById(entity, values.get("id"));
            if (stored != null) {
                for (Map.Entry<String, Object> e : stored.values.entrySet()) {
                    values.put(e.getKey(), e.getValue());
                }
                state.setFromDatabase(true);
            }
        }
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String key) {
        return type.getProperties().containsKey(key) || values.containsKey(key);
    }

    /** The values held, keyed by field (for the stand-in's store). */
    public Map<String, Object> getValues() {
        ensureLoaded("*");
        return values;
    }

    public Object get(String key) {
        ensureLoaded(key);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        DynamicProperty prop = type.getProperty(key);
        if (prop != null) {
            Object def = prop.defaultValue(this);
            if (def instanceof DynamicObjectCollection) {
                values.put(key, def);
            }
            return def;
        }
        if (key.endsWith("_id")) {
            Object ref = get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return ref;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
            return null;
        }
        // An undeclared key that no _id or dotted rule resolves gives null here, where the
        // platform's DynamicObject throws for a property its type does not have.
        return null;
    }

    public void set(String key, Object value) {
        ensureLoaded(key);
        DynamicProperty prop = type.getProperty(key);
        if (prop == null && key.endsWith("_id")) {
            DynamicProperty refProp = type.getProperty(key.substring(0, key.length() - 3));
            if (refProp != null && Values.isReference(refProp)) {
                values.put(refProp.getName(), Values.toReference(refProp, value));
                return;
            }
        }
        // An undeclared key is stored as given here, where the platform's DynamicObject throws for
        // a property its type lacks.
        values.put(key, prop == null ? value : Values.forProperty(prop, value, this));
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : Values.toText(v);
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toDecimal(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // A name no field declares gets a new empty collection here, kept on the record unless
        // dotted; the platform throws for an unknown property.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), this);
        if (key.indexOf('.') < 0) {
            values.put(key, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
