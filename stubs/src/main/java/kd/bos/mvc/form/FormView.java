// Stand-in for the host platform: a page of the session. It keeps what its plug-ins set (controls,
// visibility, enabled cells, control metadata, data returned to the parent); what it shows the
// user (notifications, downloads) goes to the output. Opening, closing, operations and confirm
// boxes run through the session (stubs.platform.Forms). Its controls follow the form's registry
// (KEY = ControlClass) and else the metadata: basedata fields get a BasedataEdit, entries an
// EntryGrid, other fields a FieldEdit.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.ServiceFactory;
import stubs.platform.Forms;
import stubs.platform.Operations;
import stubs.platform.Output;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list."};
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Properties registry;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Container rootControl;
    private Object returnData;

    /** Opens the page in the session, with the form's registry entries. */
    public FormView(FormShowParameter formShowParameter, IDataModel model, Properties registry) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        this.registry = registry;
        SessionManager.getCurrent().addView(this);
    }

    public Properties getRegistry() {
        return registry;
    }

    /** The page's plug-ins, in their order. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The controls made so far. */
    public List<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model == null ? formShowParameter.getFormId() : model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        // The show parameter is the live object: its changes are kept already.
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control a plug-in gives in onGetControl, else the page's own. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.onGetControl(args);
        }
        if (args.getControl() != null) {
            controls.put(key, args.getControl());
            return (T) args.getControl();
        }
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        String type = registry.getProperty(key);
        Control control = null;
        for (int i = 0; type != null && control == null && i <= CONTROL_PACKAGES.length; i++) {
            String name = i == CONTROL_PACKAGES.length ? type : CONTROL_PACKAGES[i] + type;
            try {
                control = (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + type, e);
            }
        }
        if (type != null && control == null) {
            throw new IllegalStateException("no control class " + type);
        }
        control = control == null ? defaultControl(key) : control;
        control.setKey(key);
        control.setView(this);
        return control;
    }

    /** The control of a field, by its kind in the metadata. */
    protected Control defaultControl(String key) {
        IDataEntityProperty p = model == null ? null : model.getDataEntityType().findProperty(key);
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        return p != null ? new FieldEdit() : new Control();
    }

    /** The keys of the controls the root container holds. */
    protected List<String> rootKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : registry.stringPropertyNames()) {
            if (!key.startsWith("@")) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public Control getRootControl() {
        if (rootControl == null) {
            rootControl = new Container();
            rootControl.setKey(formShowParameter.getFormId());
            rootControl.setView(this);
            for (String key : rootKeys()) {
                rootControl.getItems().add(controls.computeIfAbsent(key, this::createControl));
            }
        }
        return rootControl;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getViewNoPlugin(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView parent = getParentView();
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class && model instanceof AbstractFormDataModel) {
            IClientViewProxy proxy = ((AbstractFormDataModel) model)::getEntryState;
            return (T) proxy;
        }
        return ServiceFactory.getService(type);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Forms.show(this, parameter);
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The other page's changes are already shown: the stand-in has no client to send them to.
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Forms.doOperation(this, operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Forms.doOperation(this, operateKey, option);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Forms.confirm(this, message, options, listener, null);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        // This stub ignores the ConfirmTypes argument and joins a non-empty title to the front of
        // the message with a space, whereas the platform uses the title and type in the confirm
        // box it shows.
        Forms.confirm(this, title == null || title.isEmpty() ? message : title + " " + message, options, listener, null);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // This stub also ignores the button names, so no custom captions reach the session. Only
        // customValue is passed on.
        Forms.confirm(this, title == null || title.isEmpty() ? message : title + " " + message, options, listener, customValue);
    }

    @Override
    public void showMessage(String message) {
        Output.add("message: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        Operations.describe(operationName, result).forEach(Output::add);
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

    @Override
    public void download(String url) {
        Output.add("download: " + url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void updateView() {
        // The model's values are what the page shows: there is no client copy to refresh.
    }

    @Override
    public void updateView(String key) {
        // As updateView().
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // As updateView().
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }
}
