// Stand-in for the host platform: a text on a page; the text set is shown to the user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;
import stubs.platform.Output;

public class Label extends Control implements TipsSupport {
    private String text;
    private final List<Tips> tips = new ArrayList<>();

    public void setText(String text) {
        this.text = text;
        Output.add("label " + getKey() + ": " + text);
    }

    @Override
    public void addTips(Tips tip) {
        tips.add(tip);
    }
}
