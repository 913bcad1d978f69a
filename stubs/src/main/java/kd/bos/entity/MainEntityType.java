// Stand-in for the host platform: the type of a main entity, read from metadata/ENTITY.properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String alias;
    private final Map<String, String> defaults = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity's table (metadata "@alias"), when it shares another entity's; else null. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The values a new record takes (metadata "@default.FIELD"). */
    public Map<String, String> getDefaults() {
        return defaults;
    }

    /** The main type and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType entry = (EntityType) ((EntryProp) p).getItemType();
                all.put(entry.getName(), entry);
                collectEntries(entry, all);
            }
        }
    }

    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty p = type.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
