// Stand-in for the host platform: per-user settings, kept as records of bos_usersetting.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import stubs.platform.Store;

public class UserConfigServiceHelper {
    private static final String ENTITY = "bos_usersetting";

    private static List<DynamicObject> find(long userId, String key) {
        return Store.get().load(ENTITY, new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("settingkey", "=", key)}, null);
    }

    public static synchronized void setSetting(long userId, String key, String value) {
        List<DynamicObject> found = find(userId, key);
        DynamicObject setting = found.isEmpty()
                ? new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY)) : found.get(0);
        setting.set("userid", userId);
        setting.set("settingkey", key);
        setting.set("settingvalue", value);
        Store.get().save(ENTITY, new DynamicObject[]{setting});
    }

    public static synchronized void clearSetting(long userId, String key) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject setting : find(userId, key)) {
            ids.add(setting.getPkValue());
        }
        Store.get().delete(ENTITY, ids);
    }
}
