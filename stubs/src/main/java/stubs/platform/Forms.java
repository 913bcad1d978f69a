// Stand-in for the host platform: the user's pages and what the user does on them. A form is
// registered in forms/FORMID.properties: @entity, @kind (form, bill, base, list), @plugins (classes
// in order), @list (the list form of a bill), @columns (a list's columns), @filter.PARAM = FIELD (a
// list's rows by a custom parameter), @item.KEY = OPKEY (toolbar items running an operation),
// @coderule (a saved record without a number takes one from the entity's code rule) and
// KEY = ControlClass. Opening fires the plug-ins' events in the platform's order; confirm boxes
// wait for the user's answer; a closing child calls back its parent. The current page is the last
// one opened that is still open.
package stubs.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class Forms {
    private static final Map<String, Properties> REGISTRY = new ConcurrentHashMap<>();
    private static final List<FormView> OPEN = new ArrayList<>();
    private static final Deque<Object[]> CONFIRMS = new ArrayDeque<>();

    private Forms() {
    }

    /** The registry entries of a form (none when it is not registered). */
    public static Properties registry(String formId) {
        return REGISTRY.computeIfAbsent(formId == null ? "" : formId, id -> {
            Properties p = new Properties();
            try (InputStream in = Forms.class.getClassLoader().getResourceAsStream("forms/" + id + ".properties")) {
                if (in != null) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return p;
        });
    }

    /** The page the user works on. */
    public static FormView current() {
        if (OPEN.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return OPEN.get(OPEN.size() - 1);
    }

    /** open FORMID [PKID]: the user opens a form, bill (its record) or list. */
    public static void open(String formId, String pkId) {
        open(formId, pkId, Collections.<String, String>emptyMap());
    }

    /**
     * open FORMID [PKID] [KEY=VALUE...]: with the custom parameters a parent page would pass; a
     * list registering @filter.KEY = FIELD shows the rows whose FIELD is the parameter's value.
     */
    public static void open(String formId, String pkId, Map<String, String> params) {
        Properties registry = registry(formId);
        String kind = registry.getProperty("@kind", "form");
        FormShowParameter parameter;
        if ("list".equals(kind)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(registry.getProperty("@entity", formId));
            parameter = list;
        } else {
            BaseShowParameter base = new BaseShowParameter();
            base.setPkId(pkId == null ? null : Values.toLong(pkId));
            parameter = base;
        }
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // as a parent page passes them: whole numbers as Long (ids), true and false as Boolean
            String text = param.getValue();
            Object value = text.matches("-?\\d+") ? (Object) Long.valueOf(text)
                    : "true".equals(text) || "false".equals(text) ? (Object) Boolean.valueOf(text) : text;
            parameter.setCustomParam(param.getKey(), value);
            String field = registry.getProperty("@filter." + param.getKey());
            if (field != null && parameter instanceof ListShowParameter) {
                ((ListShowParameter) parameter).getListFilterParameter().getQFilters()
                        .add(new QFilter(field, "=", value));
            }
        }
        show(null, parameter);
    }

    /** Opens a page from a parent page (or none). */
    public static void show(FormView parent, FormShowParameter parameter) {
        FormView view = create(parent, parameter);
        if (view == null) {
            Output.add("form " + parameter.getFormId() + " not opened");
            return;
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm && parent != null) {
            parameter.setParentPageId(parent.getFormShowParameter().getParentPageId());
            remove(parent);
        }
        OPEN.add(view);
        Output.add("form opened: " + parameter);
        try {
            EventObject event = new EventObject(view);
            List<AbstractFormPlugin> plugins = new ArrayList<>(view.getPlugins());
            plugins.forEach(AbstractFormPlugin::initialize);
            plugins.forEach(p -> p.registerListener(event));
            if (view instanceof AbstractListView) {
                Lists.build((AbstractListView) view);
                Lists.load((AbstractListView) view);
                Lists.sums((AbstractListView) view);
                Object selected = ((ListShowParameter) parameter).getSelectedRow();
                for (DynamicObject row : ((AbstractListView) view).getRows()) {
                    if (selected != null && String.valueOf(selected).equals(String.valueOf(row.getPkValue()))) {
                        select(Collections.singletonList(String.valueOf(selected)));
                    }
                }
            } else {
                newOrLoaded(view);
            }
            plugins.forEach(p -> p.beforeBindData(event));
            plugins.forEach(p -> p.afterBindData(event));
        } catch (RuntimeException e) {
            remove(view);
            throw e;
        }
    }

    /** Makes the page and its plug-ins, unless a plug-in cancels the opening (then null). */
    private static FormView create(FormView parent, FormShowParameter parameter) {
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        String formId = parameter.getFormId();
        boolean list = parameter instanceof ListShowParameter;
        Properties registry = registry(formId);
        if (list && !"list".equals(registry.getProperty("@kind"))) {
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            registry = registry(registry(billFormId).getProperty("@list"));
        }
        String kind = list ? "list" : registry.getProperty("@kind", "form");
        parameter.setFormConfig(new FormConfig(kind));
        if (("bill".equals(kind) || "base".equals(kind)) && parameter.getStatus() == null) {
            boolean record = parameter instanceof BaseShowParameter && ((BaseShowParameter) parameter).getPkId() != null;
            parameter.setStatus(record ? OperationStatus.VIEW : OperationStatus.ADDNEW);
        }
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : registry.getProperty("@plugins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugins.add((AbstractFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name, e);
                }
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                return null;
            }
        }
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : registry.getProperty("@entity", formId);
        FormDataModel model = new FormDataModel(entity);
        FormView view = list ? new ListView((ListShowParameter) parameter, model, registry) : new FormView(parameter, model, registry);
        view.getPlugins().addAll(plugins);
        plugins.forEach(p -> p.setView(view));
        model.setChangeListener(e -> new ArrayList<>(view.getPlugins()).forEach(p -> p.propertyChanged(e)));
        return view;
    }

    /** A bill or basedata page opened with a record (not to add new) loads it; else the data is new. */
    private static void newOrLoaded(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        EventObject event = new EventObject(view);
        List<AbstractFormPlugin> plugins = new ArrayList<>(view.getPlugins());
        if (pk != null && parameter.getStatus() != null && parameter.getStatus() != OperationStatus.ADDNEW) {
            DynamicObject record = Store.get().loadById(view.getEntityId(), pk);
            if (record == null) {
                throw new IllegalArgumentException(view.getEntityId() + " has no record " + pk);
            }
            ((AbstractFormDataModel) view.getModel()).setDataEntity(record);
            plugins.forEach(p -> p.afterLoadData(event));
        } else {
            defaults(view);
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
    }

    /** New data takes its metadata's default values (@default.FIELD). */
    private static void defaults(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        view.getModel().getDataEntityType().getDefaults().forEach(data::set);
    }

    private static boolean isOpen(FormView view) {
        return SessionManager.getCurrent().getViewNoPlugin(view.getPageId()) == view;
    }

    private static void remove(FormView view) {
        OPEN.remove(view);
        SessionManager.getCurrent().removeView(view.getPageId());
        CONFIRMS.removeIf(c -> c[0] == view);
    }

    /** The page closes: beforeClosed, then the parent's closedCallBack (its plug-in's, or all without a class) with the data returned. */
    public static void close(FormView view) {
        if (!isOpen(view)) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        new ArrayList<>(view.getPlugins()).forEach(p -> p.beforeClosed(before));
        FormView parent = (FormView) view.getParentView();
        remove(view);
        Output.add("form closed: " + view.getFormShowParameter().getFormId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData());
            for (AbstractFormPlugin p : new ArrayList<>(parent.getPlugins())) {
                if (callBack.getClassName() == null || p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(event);
                }
            }
        }
    }

    /**
     * close [JSON]: the user closes the current page; a lookup list returns its selection. In the
     * JSON, ${NAME} stands for the page's custom parameter NAME.
     */
    public static void closeCurrent(String json) {
        FormView view = current();
        if (json != null && !json.trim().isEmpty()) {
            String text = json.trim();
            for (Map.Entry<String, Object> param : view.getFormShowParameter().getCustomParams().entrySet()) {
                text = text.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
            }
            view.returnDataToParent(text.matches("-?\\d+") ? (Object) Long.valueOf(text) : JSON.parse(text));
        } else if (view instanceof AbstractListView && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            view.returnDataToParent(((AbstractListView) view).getSelectedRows());
        }
        close(view);
    }

    /** A confirm box waits for the user's answer. */
    public static void confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener,
                               String customValue) {
        CONFIRMS.push(new Object[]{view, listener, options, customValue});
        Output.add("confirm: " + message + " [" + options + "]");
    }

    /** answer yes|no: the user answers the last confirm box; its listener's plug-in (or all) hear it. */
    public static void answer(boolean yes) {
        if (CONFIRMS.isEmpty()) {
            throw new IllegalStateException("no confirm box is open");
        }
        Object[] box = CONFIRMS.pop();
        FormView view = (FormView) box[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[1];
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : box[2] == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result, (String) box[3]);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (listener.getClassName() == null || listener.getClassName().equals(p.getClass().getName())) {
                p.confirmCallBack(event);
            }
        }
    }

    /** An operation of a page: beforeDoOperation, the operation, afterDoOperation, then its result. */
    public static OperationResult doOperation(FormView view, String opKey, OperateOption option) {
        FormOperate operate = new FormOperate(opKey, option, view);
        operate.setCancelRefresh(opKey.startsWith("donothing"));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        OperationResult result = run(view, operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        new ArrayList<>(view.getPlugins()).forEach(p -> p.afterDoOperation(after));
        if (result != null && result.isShowMessage()) {
            Operations.describe(opKey, result).forEach(Output::add);
        }
        if (result != null && view instanceof AbstractListView && !operate.isCancelRefresh() && isOpen(view)) {
            Lists.load((AbstractListView) view);
        }
        return result;
    }

    /** The page's own operations (entry rows, refresh, close, new); others go to the operation service. */
    private static OperationResult run(FormView view, FormOperate operate) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        switch (operate.getOperateKey()) {
            case "newentry":
                model.createNewEntryRow(mainEntry(view));
                return null;
            case "deleteentry":
                model.deleteEntryRows(mainEntry(view), model.getEntryState(mainEntry(view)).getSelectedRows());
                return null;
            case "refresh":
                if (view instanceof AbstractListView) {
                    Lists.load((AbstractListView) view);
                } else if (model.getDataEntity().getPkValue() != null) {
                    model.setDataEntity(Store.get().loadById(view.getEntityId(), model.getDataEntity().getPkValue()));
                }
                return null;
            case "close":
                close(view);
                return null;
            case "new":
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId(view.getEntityId());
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(view instanceof AbstractListView ? ShowType.MainNewTabPage : ShowType.InCurrentForm);
                show(view, parameter);
                return null;
            default:
                // operations the HR export and import frameworks serve (stubs.platform.HrExport, HrImport)
                String framework = view.getRegistry().getProperty("@hrexport." + operate.getOperateKey());
                if (framework != null) {
                    HrExport.start(view, framework);
                    return null;
                }
                framework = view.getRegistry().getProperty("@hrimport." + operate.getOperateKey());
                if (framework != null) {
                    HrImport.start(view, framework, operate.getOperateKey());
                    return null;
                }
                return operate.invokeOperation();
        }
    }

    /** The entry of the page's entity that entry operations and row selection work on. */
    private static String mainEntry(FormView view) {
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return "entryentity";
    }

    /** set FIELD VALUE, set ENTRY ROW FIELD VALUE (0-based row): the value is the rest of the line; on a list, a filter. */
    public static void set(String text) {
        if (current() instanceof AbstractListView) {
            String[] parts = text.split("\\s+", 2);
            Lists.filter((AbstractListView) current(), parts[0], parts.length > 1 ? parts[1] : null);
            return;
        }
        String[] words = text.split("\\s+", 4);
        boolean row = words.length > 2 && words[1].matches("\\d+")
                && current().getModel().getDataEntityType().getProperty(words[0]) instanceof EntryProp;
        String[] parts = text.split("\\s+", row ? 4 : 2);
        int n = row ? 3 : 1;
        set(row ? parts[0] : null, row ? Integer.parseInt(parts[1]) : -1, parts[n - 1], parts.length > n ? parts[n] : null);
    }

    /** The user enters a value; a basedata value is picked from its lookup. */
    private static void set(String entry, int row, String field, String value) {
        FormView view = current();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        if (entry != null) {
            model.getEntryState(entry).setFocusRow(row);
        }
        IDataEntityProperty prop = model.getDataEntityType().findProperty(field);
        Object v = value == null || value.isEmpty() ? null : value;
        if (prop instanceof BasedataProp && v != null && !picked(view, field, (BasedataProp) prop, value)) {
            return;
        }
        if (entry == null) {
            model.setValue(field, v);
        } else {
            model.setValue(field, v, row);
        }
    }

    /** The lookup of a basedata field: beforeF7Select, then the lookup list must offer every id picked. */
    private static boolean picked(FormView view, String field, BasedataProp prop, String value) {
        Control control = view.getControl(field);
        if (!(control instanceof BasedataEdit)) {
            return true;
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(prop.getBaseEntityId(), prop instanceof MulBasedataProp, 0, true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, prop, parameter);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return false;
        }
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        FormView lookup = create(view, parameter);
        if (lookup == null) {
            return false;
        }
        Set<String> offered = new HashSet<>();
        try {
            EventObject e = new EventObject(lookup);
            new ArrayList<>(lookup.getPlugins()).forEach(AbstractFormPlugin::initialize);
            new ArrayList<>(lookup.getPlugins()).forEach(p -> p.registerListener(e));
            Lists.build((AbstractListView) lookup);
            for (DynamicObject row : Lists.query((AbstractListView) lookup)) {
                offered.add(String.valueOf(row.getPkValue()));
            }
        } finally {
            remove(lookup);
        }
        for (String id : value.split(",")) {
            if (!offered.contains(String.valueOf(Values.toLong(id.trim())))) {
                Output.add("lookup " + prop.getBaseEntityId() + ": " + id.trim() + " is not in the list");
                return false;
            }
        }
        return true;
    }

    /** select ID...: the rows selected in the current list (primary keys), or in the form's entry (0-based rows). */
    public static void select(List<String> ids) {
        FormView view = current();
        if (!(view instanceof AbstractListView)) {
            int[] rows = new int[ids.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Integer.parseInt(ids.get(i));
            }
            String entry = mainEntry(view);
            ((AbstractFormDataModel) view.getModel()).getEntryState(entry).setSelectedRows(rows);
            if (rows.length > 0) {
                ((AbstractFormDataModel) view.getModel()).getEntryState(entry).setFocusRow(rows[0]);
            }
            return;
        }
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (String id : ids) {
            DynamicObject found = null;
            for (DynamicObject row : ((AbstractListView) view).getRows()) {
                found = String.valueOf(row.getPkValue()).equals(id) ? row : found;
            }
            if (found == null) {
                throw new IllegalArgumentException("the list shows no row " + id);
            }
            ListSelectedRow selected = new ListSelectedRow(found.getPkValue(), true);
            selected.setBillNo(found.getString("number"));
            selection.add(selected);
        }
        ((AbstractListView) view).setSelectedRows(selection);
    }

    /**
     * click KEY: a control the plug-ins listen to gets beforeClick and click; a list column opens
     * the focused row's bill after billListHyperLinkClick; else it is a toolbar item: itemClick,
     * then the operation the form maps it to.
     */
    public static void click(String key) {
        FormView view = current();
        Control control = view.getControl(key);
        if (!control.getClickListeners().isEmpty()) {
            BeforeClickEvent before = new BeforeClickEvent(control);
            List<AbstractFormPlugin> listeners = new ArrayList<>(control.getClickListeners());
            listeners.forEach(p -> p.beforeClick(before));
            if (!before.isCancel()) {
                listeners.forEach(p -> p.click(new EventObject(control)));
            }
            return;
        }
        if (view instanceof AbstractListView && isColumn((AbstractListView) view, key)) {
            linkClick((AbstractListView) view, key);
            return;
        }
        ItemClickEvent event = new ItemClickEvent(view, key);
        new ArrayList<>(view.getPlugins()).forEach(p -> p.itemClick(event));
        String opKey = view.getRegistry().getProperty("@item." + key);
        if (opKey != null) {
            doOperation(view, opKey, null);
        }
    }

    private static boolean isColumn(AbstractListView view, String key) {
        for (IListColumn column : view.getColumns()) {
            if (key.equals(column.getListFieldKey())) {
                return true;
            }
        }
        return false;
    }

    private static void linkClick(AbstractListView view, String key) {
        ListSelectedRowCollection selection = view.getSelectedRows();
        if (selection.isEmpty()) {
            throw new IllegalStateException("select the row first");
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(view.getControl(AbstractListView.BILL_LIST), key);
        for (AbstractListPlugin p : Lists.plugins(view)) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(view.getBillFormId());
            parameter.setPkId(selection.get(0).getPrimaryKeyValue());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show(view, parameter);
        }
    }

    /** upload KEY FILE: the file is stored with the file service; the control's listeners get its url. */
    public static void upload(String key, String file) throws IOException {
        Control control = current().getControl(key);
        if (!(control instanceof Image)) {
            throw new IllegalArgumentException(key + " takes no upload");
        }
        Path source = Paths.get(file);
        String url = "upload/" + UUID.randomUUID().toString().replace("-", "") + "/" + source.getFileName();
        Path target = FileServiceFactory.file(url).toPath();
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        Output.add("uploaded " + file + " as " + url);
        UploadEvent event = new UploadEvent(control, new Object[]{url});
        for (UploadListener listener : new ArrayList<>(((Image) control).getUploadListeners())) {
            listener.upload(event);
        }
    }

    /** After each command: one poll of every started progress bar of the open pages. */
    public static void poll() {
        for (FormView view : new ArrayList<>(OPEN)) {
            for (Control control : view.getControls()) {
                if (control instanceof ProgressBar && ((ProgressBar) control).isStarted() && isOpen(view)) {
                    ((ProgressBar) control).poll();
                }
            }
        }
    }
}
