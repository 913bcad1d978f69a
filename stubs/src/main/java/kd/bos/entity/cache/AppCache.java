// Stand-in for the host platform: the application cache, in memory, by region. Values are kept
// as JSON, as a shared cache keeps them, so numbers in collections may come back as Integer.
// HRAppCache and SITAppCache use the same regions.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache {
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return new Region(values(region));
    }

    /** The stored values of a region (JSON text by key). */
    public static Map<String, String> values(String region) {
        return REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    private static final class Region implements IAppCache {
        private final Map<String, String> values;

        Region(Map<String, String> values) {
            this.values = values;
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, JSON.toJSONString(value));
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            String json = values.get(key);
            return json == null ? null : JSON.parseObject(json, type);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
