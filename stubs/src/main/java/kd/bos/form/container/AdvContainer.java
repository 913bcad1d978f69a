// Stand-in for the host platform: a panel that may collapse and shows tips.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;

public class AdvContainer extends Container implements TipsSupport {
    private boolean collapseable;
    private final List<Tips> tips = new ArrayList<>();

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    @Override
    public void addTips(Tips tip) {
        tips.add(tip);
    }
}
