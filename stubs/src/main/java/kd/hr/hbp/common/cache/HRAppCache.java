// Stand-in for the host platform: the HR application cache, on the regions of AppCache.
package kd.hr.hbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class HRAppCache {
    public static IHRAppCache get(String region) {
        IAppCache cache = AppCache.get(region);
        return new IHRAppCache() {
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
        };
    }
}
