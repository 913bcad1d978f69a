// Replacement of the SIT base library (kd.sit.sitbp): list helpers.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SITListUtil {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** Consecutive chunks of size items; the last may be shorter. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        if (list == null) {
            return chunks;
        }
        for (int from = 0; from < list.size(); from += size) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return chunks;
    }

    public static String join(Collection<String> c, String separator) {
        return c == null ? "" : String.join(separator, c);
    }
}
