// Replacement of the SIT base library (kd.sit.sitbp): the SIT application cache, on the same
// regions as the host's HRAppCache.
package kd.sit.sitbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class SITAppCache {
    public static ISITAppCache get(String region) {
        IHRAppCache cache = HRAppCache.get(region);
        return new ISITAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return cache.get(key, type);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public void clear() {
                AppCache.values(region).clear();
            }
        };
    }
}
