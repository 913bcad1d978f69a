// Stand-in for the host platform: a list page: besides a page's state, the list's entity type,
// columns, data provider, filter panel, the filters of its last query, the rows shown
// and the rows selected. Its list control is "billlistap"; loading runs through the session
// (stubs.platform.Lists).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import stubs.platform.Lists;

public abstract class AbstractListView extends FormView implements IListView {
    public static final String BILL_LIST = "billlistap";
    private MainEntityType entityType;
    private List<IListColumn> columns = new ArrayList<>();
    private ListDataProvider provider;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<QFilter> filters;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();

    protected AbstractListView(ListShowParameter parameter, IDataModel model, Properties registry) {
        super(parameter, model, registry);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** A copy of the rows selected. */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    public void setSelectedRows(ListSelectedRowCollection selection) {
        this.selection = selection;
    }

    @Override
    public void refresh() {
        Lists.load(this);
    }

    @Override
    protected Control defaultControl(String key) {
        return BILL_LIST.equals(key) ? new BillList() : super.defaultControl(key);
    }

    @Override
    protected List<String> rootKeys() {
        List<String> keys = super.rootKeys();
        keys.add(BILL_LIST);
        return keys;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<IListColumn> columns) {
        this.columns = columns;
    }

    public ListDataProvider getProvider() {
        return provider;
    }

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The filters of the last query, or null before the first. */
    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
