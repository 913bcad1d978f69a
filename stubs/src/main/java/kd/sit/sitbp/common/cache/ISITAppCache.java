// Replacement of the SIT base library (kd.sit.sitbp): one region of the SIT application cache.
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    /** Empties the whole region. */
    void clear();
}
