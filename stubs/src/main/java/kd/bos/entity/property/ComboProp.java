// Stand-in for the host platform: a field with a fixed list of values.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super("combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
