// Stand-in for the host platform: an entry (rows of a child type).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        super("entry");
        this.itemType = itemType;
        setName(itemType.getName());
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return newRows(owner);
    }
}
