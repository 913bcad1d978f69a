// Stand-in for the host platform: how field values are converted and compared.
package stubs.platform;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public final class Values {
    private Values() {
    }

    public static boolean isReference(DynamicProperty prop) {
        return "basedata".equals(prop.getKind());
    }

    /** A basedata value from an id, a record or null (0 and "" give null). */
    public static Object toReference(DynamicProperty prop, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = toLong(value);
        if (id == 0L) {
            return null;
        }
        return DynamicObject.reference(EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()), id);
    }

    /** The value stored for a declared field. */
    public static Object forProperty(DynamicProperty prop, Object value, DynamicObject owner) {
        switch (prop.getKind()) {
            case "basedata":
                return toReference(prop, value);
            case "date":
                return toDate(value);
            case "decimal":
            case "amount":
                return value == null ? null : toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "long":
                return toLong(value);
            case "integer":
                return (int) toLong(value);
            case "text":
            case "combo":
                return value == null ? "" : toText(value);
            case "entry":
            case "mulbasedata":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.defaultValue(owner);
                if (value instanceof Collection) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
                return rows;
            default:
                return value;
        }
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String toText(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date && !(v instanceof Timestamp)) {
            return (Date) v;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy-MM"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                if (s.length() == p.replace("'", "").length()) {
                    return f.parse(s);
                }
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The comparable form of a value: a record gives its id, a boolean "1"/"0". */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** Compares two plain values: numbers as numbers, dates as dates, else as text; null first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal numberOrNull(Object v) {
        try {
            String s = v.toString().trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
