// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private int maxLength;

    public TextProp() {
        super("text");
    }

    public void setMaxLenth(int maxLength) {
        this.maxLength = maxLength;
    }
}
