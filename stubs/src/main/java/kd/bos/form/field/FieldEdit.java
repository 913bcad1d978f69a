// Stand-in for the host platform: the control of a field; its key is the field's.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {
    private boolean mustInput;
    private final List<Tips> tips = new ArrayList<>();

    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public void addTips(Tips tip) {
        tips.add(tip);
    }
}
