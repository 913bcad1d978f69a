// Replacement of the SIT base library (kd.sit.sitbp): values kept in a page's cache as JSON, so
// they live as long as the page.
package kd.sit.sitbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SITPageCache {
    private final IPageCache pageCache;

    public SITPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /** The value stored under key, read as type; null when absent. */
    public <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : SerializationUtils.toJsonString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
