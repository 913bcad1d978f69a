// Stand-in for the host platform: a common filter of a list's filter panel, with its choices and
// the values chosen at first.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    private boolean multi;
    private boolean mustInput;
    private boolean custom;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
