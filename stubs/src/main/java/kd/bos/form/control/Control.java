// Stand-in for the host platform: a control of a page, by its key, with the plug-ins that listen
// to its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    private String key;
    private IFormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(AbstractFormPlugin plugin) {
        if (!clickListeners.contains(plugin)) {
            clickListeners.add(plugin);
        }
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }
}
