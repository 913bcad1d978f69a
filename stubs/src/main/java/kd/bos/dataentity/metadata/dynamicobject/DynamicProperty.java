// Stand-in for the host platform: a declared field; its kind follows the metadata file
// (text, integer, long, decimal, amount, date, boolean, combo, basedata, mulbasedata, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private String name;
    private LocaleString displayName;
    private String kind;

    public DynamicProperty() {
        this("text");
    }

    protected DynamicProperty(String kind) {
        this.kind = kind;
    }

    public static DynamicProperty of(String name, String kind) {
        DynamicProperty p = new DynamicProperty(kind);
        p.setName(name);
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The value a new record holds for this field. */
    public Object defaultValue(DynamicObject owner) {
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
            case "amount":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The type of the rows of an entry or multi-select basedata field. */
    public DynamicObjectType getItemType() {
        return null;
    }

    protected DynamicObjectCollection newRows(DynamicObject owner) {
        return new DynamicObjectCollection(getItemType(), owner);
    }
}
