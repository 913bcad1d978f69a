// Stand-in for the host platform: a query condition on a field path, chained with and/or.
// The stand-in's store applies it in memory to the records it reads.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.platform.Paths;
import stubs.platform.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the record meets this condition and the ones chained to it, left to right. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        List<Object> actual = "1".equals(property) && !record.containsProperty("1")
                ? Collections.singletonList(1) : Paths.collect(record, property);
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        for (Object v : actual) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
            case "==":
                return value == null ? isEmpty(actual) : Values.compare(actual, value) == 0;
            case "!=":
            case "<>":
                return value == null ? !isEmpty(actual) : Values.compare(actual, value) != 0;
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "like":
            // This stub treats ftlike as a plain like pattern over the whole text, unlike the
            // platform, where it is a full-text match.
            case "ftlike":
                return like(actual);
            case "not like":
                return !like(actual);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        v = Values.plain(v);
        return v == null || "".equals(v.toString().trim());
    }

    private boolean inValues(Object actual) {
        Collection<?> options;
        if (value instanceof Collection) {
            options = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            options = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            options = list;
        } else {
            options = Collections.singletonList(value);
        }
        for (Object option : options) {
            if (Values.compare(actual, option) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.toText(Values.plain(actual))).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
