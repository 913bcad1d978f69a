// Stand-in for the host platform: the records of every entity in the database. Entity x is
// table T_X (or its metadata's @alias) with key FID; field f is column FF, basedata f is FFID;
// the entry "entryentity" is T_XENTRY (FID = parent, FENTRYID, FSEQ), other entries and
// multi-select fields e are T_X_E. Tables and columns are created as values arrive. Queries read
// an entity's rows and apply the filters in memory.
package stubs.platform;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Store INSTANCE = new Store();
    /** Known columns of each table, upper case. */
    private final Map<String, Map<String, String>> columns = new ConcurrentHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public static String mainTable(String entity) {
        String alias = EntityMetadataCache.getDataEntityType(entity).getAlias();
        return alias != null ? alias.toUpperCase() : "T_" + entity.toUpperCase();
    }

    private static String childTable(String mainTable, String key) {
        return "entryentity".equals(key) ? mainTable + "ENTRY" : mainTable + "_" + key.toUpperCase();
    }

    private static boolean isCollection(IDataEntityProperty p) {
        String kind = ((DynamicProperty) p).getKind();
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    private static String column(String field, DynamicProperty p, boolean row) {
        if ("id".equals(field)) {
            return row ? "FENTRYID" : "FID";
        }
        if (row && "seq".equals(field)) {
            return "FSEQ";
        }
        if ("fbasedataid".equals(field)) {
            return "FBASEDATAID";
        }
        return "F" + field.toUpperCase() + (p != null && Values.isReference(p) ? "ID" : "");
    }

    private static String sqlType(DynamicProperty p, Object value) {
        String kind = p != null ? p.getKind() : null;
        if (kind == null) {
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof DynamicObject) {
                kind = "long";
            } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
                kind = "decimal";
            } else if (value instanceof Date) {
                kind = "date";
            } else if (value instanceof Boolean) {
                kind = "boolean";
            } else {
                kind = "text";
            }
        }
        switch (kind) {
            case "integer":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
            case "amount":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    // ---------------------------------------------------------------- tables

    private Map<String, String> tableColumns(String table) {
        return columns.computeIfAbsent(table, t -> {
            Map<String, String> cols = new ConcurrentHashMap<>();
            try (PreparedStatement ps = Db.connection().prepareStatement(
                    "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?")) {
                ps.setString(1, t);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        cols.put(rs.getString(1), rs.getString(2));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return cols;
        });
    }

    private boolean exists(String table) {
        return !tableColumns(table).isEmpty();
    }

    private synchronized void ensureTable(String table, DynamicObjectType type, boolean row) {
        if (exists(table)) {
            return;
        }
        String key = row ? "FID BIGINT, FENTRYID BIGINT PRIMARY KEY, FSEQ INT" : "FID BIGINT PRIMARY KEY";
        Db.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + key + ")");
        columns.remove(table);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!isCollection(p)) {
                ensureColumn(table, column(p.getName(), (DynamicProperty) p, row), sqlType((DynamicProperty) p, null));
            }
        }
    }

    private void ensureColumn(String table, String column, String sqlType) {
        Map<String, String> cols = tableColumns(table);
        if (!cols.containsKey(column)) {
            synchronized (this) {
                if (!cols.containsKey(column)) {
                    Db.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
                    cols.put(column, sqlType);
                }
            }
        } else if ("BIGINT".equals(cols.get(column)) && sqlType.startsWith("DECIMAL")) {
            // a column typed by a whole number keeps the decimals of a later value
            Db.execute("ALTER TABLE " + table + " ALTER COLUMN " + column + " SET DATA TYPE " + sqlType);
            cols.put(column, sqlType);
        }
    }

    /**
     * Creates the tables that SQL text names (T_X, T_XENTRY, T_X_E) for entities that have
     * metadata, so that the code's own SQL runs before any record of them was stored.
     */
    public void prepareTables(String sql) {
        Matcher m = Pattern.compile("\\bT_[A-Z0-9_]+", Pattern.CASE_INSENSITIVE)
                .matcher(sql);
        while (m.find()) {
            String table = m.group().toUpperCase();
            if (exists(table)) {
                continue;
            }
            for (String entity : new String[]{table.substring(2), table.substring(2, Math.max(2, table.length() - 5)),
                    table.substring(2, Math.max(2, table.lastIndexOf('_')))}) {
                entity = entity.toLowerCase();
                if (!entity.isEmpty() && getClass().getClassLoader().getResource("metadata/" + entity + ".properties") != null) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                    ensureTable(mainTable(entity), type, false);
                    for (IDataEntityProperty p : type.getProperties()) {
                        if (isCollection(p)) {
                            ensureTable(childTable(mainTable(entity), p.getName()), ((DynamicProperty) p).getItemType(), true);
                        }
                    }
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------- writing

    public void save(String entity, DynamicObject[] records) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Db.inTransaction(() -> {
            for (DynamicObject record : records) {
                saveRecord(mainTable(entity), mainTable(entity), type, record, 0L, 0, false);
                record.getDataEntityState().setFromDatabase(true);
            }
        });
    }

    private void saveRecord(String mainTable, String table, DynamicObjectType type, DynamicObject record, long parentId,
                            int seq, boolean row) {
        ensureTable(table, type, row);
        long id = record.getLong("id");
        if (id == 0L) {
            id = Db.nextIds(1)[0];
            record.set("id", id);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        if (row) {
            cols.put("FID", parentId);
            cols.put("FSEQ", seq);
        }
        List<DynamicProperty> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : new ArrayList<>(record.getValues().entrySet())) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p != null && isCollection(p) || e.getValue() instanceof DynamicObjectCollection) {
                if (p != null) {
                    children.add(p);
                }
                continue;
            }
            if ("seq".equals(e.getKey()) && row || e.getKey().indexOf('.') >= 0) {
                continue;
            }
            String col = column(e.getKey(), p, row);
            Object value = e.getValue();
            if (p != null && Values.isReference(p) || value instanceof DynamicObject) {
                value = Values.toLong(value);
            }
            ensureColumn(table, col, sqlType(p, value));
            cols.put(col, value);
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(table).append(" (")
                .append(String.join(", ", cols.keySet())).append(") KEY(").append(row ? "FENTRYID" : "FID")
                .append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        Db.execute(sql.append(')').toString(), cols.values().toArray());
        for (DynamicProperty p : children) {
            String child = childTable(mainTable, p.getName());
            ensureTable(child, p.getItemType(), true);
            Db.execute("DELETE FROM " + child + " WHERE FID = ?", id);
            int i = 0;
            for (DynamicObject r : record.getDynamicObjectCollection(p.getName())) {
                saveRecord(mainTable, child, p.getItemType(), r, id, ++i, true);
            }
        }
    }

    public void delete(String entity, Collection<?> ids) {
        if (ids.isEmpty() || !exists(mainTable(entity))) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Db.inTransaction(() -> {
            for (Object id : ids) {
                long pk = Values.toLong(id);
                Db.execute("DELETE FROM " + mainTable(entity) + " WHERE FID = ?", pk);
                for (IDataEntityProperty p : type.getProperties()) {
                    String child = childTable(mainTable(entity), p.getName());
                    if (isCollection(p) && exists(child)) {
                        Db.execute("DELETE FROM " + child + " WHERE FID = ?", pk);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- reading

    public DynamicObject loadById(String entity, Object id) {
        List<DynamicObject> found = loadRows(entity, "WHERE FID = ?", new Object[]{Values.toLong(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /** The records of the entity that meet all filters, in the order given ("f1 desc, f2"). */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : loadRows(entity, "", null)) {
            if (accepts(record, filters)) {
                found.add(record);
            }
        }
        sort(found, orderBy);
        return found;
    }

    public static boolean accepts(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> c = (a, b) -> Values.compare(first(a, field), first(b, field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        records.sort(order);
    }

    private static Object first(DynamicObject record, String path) {
        List<Object> values = Paths.collect(record, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Flat rows of the selected fields, each keyed as selected ("person.id"); a basedata field
     * gives its id. A selected entry field gives one row per entry row.
     */
    public List<DynamicObject> queryFlat(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> items = new ArrayList<>();
        for (String item : select.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        String entry = null;
        for (String item : items) {
            DynamicProperty p = type.getProperty(item.split("\\.")[0]);
            if (p != null && isCollection(p)) {
                entry = p.getName();
                break;
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (DynamicObject record : load(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String item : items) {
                    Object value;
                    if (entry != null && (item.equals(entry) || item.startsWith(entry + "."))) {
                        value = entryRow == null ? null : item.equals(entry)
                                ? (entryRow.containsProperty("fbasedataid") ? entryRow.get("fbasedataid") : entryRow.getPkValue())
                                : first(entryRow, item.substring(entry.length() + 1));
                    } else {
                        value = first(record, item);
                    }
                    flat.set(item, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(flat);
            }
        }
        if (entry != null) {
            List<String> literal = new ArrayList<>();
            for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
                if (items.contains(part.trim().split("\\s+")[0])) {
                    literal.add(part.trim());
                }
            }
            sort(rows, String.join(",", literal));
        }
        return rows;
    }

    private List<DynamicObject> loadRows(String entity, String where, Object[] params) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String table = mainTable(entity);
        if (!exists(table)) {
            return new ArrayList<>();
        }
        List<DynamicObject> records = readTable(table, type, where, params, false);
        attachChildren(table, type, records);
        for (DynamicObject r : records) {
            r.getDataEntityState().setFromDatabase(true);
        }
        return records;
    }

    private void attachChildren(String mainTable, DynamicObjectType type, List<DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!isCollection(prop)) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) prop;
            String child = childTable(mainTable, p.getName());
            Map<Long, List<DynamicObject>> byOwner = new HashMap<>();
            if (exists(child)) {
                StringBuilder in = new StringBuilder();
                for (int i = 0; i < owners.size(); i++) {
                    in.append(i == 0 ? "?" : ",?");
                }
                Object[] ids = owners.stream().map(o -> Values.toLong(o.getPkValue())).toArray();
                List<DynamicObject> rows = readTable(child, p.getItemType(),
                        "WHERE FID IN (" + in + ") ORDER BY FSEQ", ids, true);
                attachChildren(mainTable, p.getItemType(), rows);
                for (DynamicObject r : rows) {
                    byOwner.computeIfAbsent((Long) r.get("__owner"), k -> new ArrayList<>()).add(r);
                    r.getValues().remove("__owner");
                }
            }
            for (DynamicObject owner : owners) {
                DynamicObjectCollection rows = owner.getDynamicObjectCollection(p.getName());
                rows.clear();
                rows.addAll(byOwner.getOrDefault(Values.toLong(owner.getPkValue()), new ArrayList<>()));
            }
        }
    }

    private List<DynamicObject> readTable(String table, DynamicObjectType type, String where, Object[] params,
                                          boolean row) {
        Map<String, DynamicProperty> byColumn = new HashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!isCollection(p)) {
                byColumn.put(column(p.getName(), (DynamicProperty) p, row), (DynamicProperty) p);
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        Connection c = Db.connection();
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + " " + where)) {
            Db.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject record = new DynamicObject(type);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String col = md.getColumnName(i).toUpperCase();
                        Object value = fromColumn(rs.getObject(i));
                        if (row && "FID".equals(col)) {
                            record.getValues().put("__owner", value);
                        } else if (row && "FENTRYID".equals(col) || !row && "FID".equals(col)) {
                            record.getValues().put("id", value);
                        } else if (row && "FSEQ".equals(col)) {
                            record.getValues().put("seq", value);
                        } else if (byColumn.containsKey(col)) {
                            record.set(byColumn.get(col).getName(), value);
                        } else {
                            record.getValues().put(col.substring(1).toLowerCase(), value);
                        }
                    }
                    records.add(record);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }

    private static Object fromColumn(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    /** Drops every table (tests start from an empty store). */
    public synchronized void clear() {
        try (Statement st = Db.connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        columns.clear();
    }

    public static List<Object> ids(DynamicObject[] records) {
        List<Object> ids = new ArrayList<>();
        Arrays.stream(records).forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }
}
