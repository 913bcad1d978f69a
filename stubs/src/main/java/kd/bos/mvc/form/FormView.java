// Stand-in for the host platform: a page of the session. What it shows the user (notifications,
// forms opened, downloads) goes to the output; values are in the model at once, so there is no
// client to update.
package kd.bos.mvc.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import stubs.platform.Output;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();

    /** Opens the page in the session. */
    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        SessionManager.getCurrent().addView(this);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = new Control();
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        Output.add("form opened: " + parameter);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The other page's changes are already shown: the stand-in has no client to send them to.
    }

    @Override
    public void updateView() {
        // The model's values are what the page shows: there is no client copy to refresh.
    }

    @Override
    public void download(String url) {
        Output.add("download: " + url);
    }

    @Override
    public void showMessage(String message) {
        Output.add("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        Output.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Output.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Output.add("success: " + message);
    }
}
