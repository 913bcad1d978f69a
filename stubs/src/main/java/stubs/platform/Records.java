// Stand-in for the host platform: records from and to text, for the start's load and show.
package stubs.platform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Records {
    private Records() {
    }

    /** A new record of the entity, with the values its metadata gives new records (@default.FIELD). */
    public static DynamicObject newRecord(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject record = new DynamicObject(type);
        type.getDefaults().forEach(record::set);
        return record;
    }

    /** Stores the records of a JSON array; each object names its "entity". Returns the count. */
    public static int load(String json) {
        JSONArray array = JSON.parseArray(json);
        for (Object item : array) {
            JSONObject object = (JSONObject) item;
            String entity = object.getString("entity");
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            fill(record, object);
            Store.get().save(entity, new DynamicObject[]{record});
        }
        return array.size();
    }

    private static void fill(DynamicObject record, JSONObject object) {
        DynamicObjectType type = record.getDataEntityType();
        for (Map.Entry<String, Object> e : object.entrySet()) {
            if ("entity".equals(e.getKey())) {
                continue;
            }
            DynamicProperty p = type.getProperty(e.getKey());
            Object value = e.getValue();
            if (value instanceof JSONArray && p != null && p.getItemType() != null) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) value) {
                    DynamicObject r = rows.addNew();
                    if (row instanceof JSONObject) {
                        fill(r, (JSONObject) row);
                    } else {
                        r.set("fbasedataid", row);
                    }
                }
            } else {
                record.set(e.getKey(), value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
            }
        }
    }

    /** The stored records of an entity whose fields equal the values given ("field=value"). */
    public static List<String> show(String entity, List<String> conditions) {
        List<QFilter> filters = new ArrayList<>();
        for (String c : conditions) {
            int eq = c.indexOf('=');
            filters.add(new QFilter(c.substring(0, eq), "=", c.substring(eq + 1)));
        }
        List<String> lines = new ArrayList<>();
        for (DynamicObject record : Store.get().load(entity, filters.toArray(new QFilter[0]), "id")) {
            lines.add(entity + " " + format(record));
        }
        if (lines.isEmpty()) {
            lines.add(entity + ": no records");
        }
        return lines;
    }

    public static String format(DynamicObject record) {
        StringBuilder sb = new StringBuilder("{");
        Map<String, Object> values = new LinkedHashMap<>();
        if (record.getPkValue() != null) {
            values.put("id", record.getPkValue());
        }
        values.putAll(record.getValues());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v == null || "".equals(v)) {
                continue;
            }
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.containsProperty("fbasedataid") ? Values.toText(row.get("fbasedataid")) : format(row));
                }
                sb.append(rows);
            } else if (v instanceof Date) {
                sb.append(new SimpleDateFormat("yyyy-MM-dd").format((Date) v));
            } else {
                sb.append(Values.toText(v));
            }
        }
        return sb.append('}').toString();
    }
}
