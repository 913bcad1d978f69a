// Stand-in for the host platform: a multi-select reference; each row holds "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends BasedataProp {
    private EntryType itemType;

    public MulBasedataProp() {
        super("mulbasedata");
    }

    @Override
    public DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new EntryType(getName());
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(getBaseEntityId());
            itemType.addProperty(ref);
        }
        return itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return newRows(owner);
    }
}
