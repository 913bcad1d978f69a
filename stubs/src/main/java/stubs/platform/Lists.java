// Stand-in for the host platform: how a list page is built and loaded, with its plug-ins' events
// in the platform's order: entity type, list control, columns, data source, filter panel; then
// for each query the filters (the show parameter's, the current rows of a list of history records
// (@history), its versions in a history list, the filter panel's defaults, the plug-ins'),
// and for a load the rows packaged cell by cell and shown one a line.
package stubs.platform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * build() and query() pass one event object through every list plug-in in the view's plug-in
 * order, so a later plug-in sees an earlier one's changes. query() stores the plug-ins' final
 * filters on the view and fetches every row. load() reuses query() and packages each shown cell
 * separately; a cell's format value replaces the stored value only when a plug-in sets it.
 * filter() adds its accepted condition to the show parameter's filter list, so the condition stays
 * in place for every later query and load of the same view.
 */
public final class Lists {
    private Lists() {
    }

    static List<AbstractListPlugin> plugins(AbstractListView view) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) p);
            }
        }
        return plugins;
    }

    /** Builds the list: entity type, list control, columns, data source and filter panel. */
    static void build(AbstractListView view) {
        List<AbstractListPlugin> plugins = plugins(view);
        GetEntityTypeEventArgs type = new GetEntityTypeEventArgs(view, EntityMetadataCache.getDataEntityType(view.getBillFormId()));
        plugins.forEach(p -> p.getEntityType(type));
        view.setEntityType(type.getNewEntityType() != null ? type.getNewEntityType() : type.getOriginalEntityType());
        view.getControl(AbstractListView.BILL_LIST);
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(view, defaultColumns(view));
        plugins.forEach(p -> p.beforeCreateListColumns(columns));
        view.setColumns(columns.getListColumns());
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(view);
        provider.setListDataProvider(new ListDataProvider());
        plugins.forEach(p -> p.beforeCreateListDataProvider(provider));
        view.setProvider(provider.getListDataProvider());
        FilterContainerInitArgs filters = new FilterContainerInitArgs(view, view.getFilterColumns());
        plugins.forEach(p -> p.filterContainerInit(filters));
    }

    /** The columns the form registers (@columns), else the entity's header fields. */
    private static List<IListColumn> defaultColumns(AbstractListView view) {
        List<String> keys = new ArrayList<>();
        String registered = view.getRegistry().getProperty("@columns");
        if (registered != null) {
            for (String key : registered.split(",")) {
                keys.add(key.trim());
            }
        } else {
            for (IDataEntityProperty p : view.getEntityType().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    keys.add(p.getName());
                }
            }
        }
        List<IListColumn> columns = new ArrayList<>();
        for (String key : keys) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            column.setFieldName(key);
            IDataEntityProperty p = view.getEntityType().findProperty(key);
            column.setCaption(p == null ? new LocaleString(key) : p.getDisplayName());
            columns.add(column);
        }
        return columns;
    }

    /** Runs the list's query: the plug-ins set its filters and order first. */
    public static DynamicObjectCollection query(AbstractListView view) {
        ListFilterParameter parameter = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getQFilters());
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        if (view.getRegistry().getProperty("@history") != null) {
            filters.add(new QFilter("iscurrentversion", "=", BaseDataHisHelper.isHisList(view) ? "0" : "1"));
        }
        for (FilterColumn column : view.getFilterColumns()) {
            if (column instanceof CommonFilterColumn && !((CommonFilterColumn) column).getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", ((CommonFilterColumn) column).getDefaultValues()));
            }
        }
        BillList list = view.getControl(AbstractListView.BILL_LIST);
        SetFilterEvent event = new SetFilterEvent(view, null, filters,
                parameter.getOrderBy() != null ? parameter.getOrderBy() : list.getOrderBy());
        plugins(view).forEach(p -> p.setFilter(event));
        view.setFilters(event.getQFilters());
        view.getProvider().setQuery(view.getEntityType(), event.getQFilters(), event.getOrderBy());
        return view.getProvider().getData(0, Integer.MAX_VALUE);
    }

    /** Loads the list and shows its rows, each cell as the plug-ins package it, and its footer totals. */
    public static void load(AbstractListView view) {
        List<AbstractListPlugin> plugins = plugins(view);
        DynamicObjectCollection rows = query(view);
        view.setRows(rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(view, rows);
        plugins.forEach(p -> p.beforePackageData(before));
        Output.add("list " + view.getFormShowParameter().getFormId() + " of " + view.getBillFormId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("  row " + row.getPkValue() + ":");
            for (IListColumn column : view.getColumns()) {
                String key = column.getListFieldKey();
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(key), row);
                plugins.forEach(p -> p.packageData(cell));
                Object value = cell.isFormatValueSet() ? cell.getFormatValue() : row.get(key);
                line.append(' ').append(key).append('=').append(text(value));
            }
            Output.add(line.toString());
        }
        for (CellStyle style : ((BillList) view.getControl(AbstractListView.BILL_LIST)).getCellStyles()) {
            Output.add("  marked: " + style);
        }
        if (!view.getProvider().getQueryBuilder().getSumFields().isEmpty()) {
            List<String> sums = new ArrayList<>();
            for (SummaryResult result : view.getProvider().getSummaryResults()) {
                sums.add(result.toString());
            }
            Output.add("  totals: " + String.join(", ", sums));
        }
    }

    /** Fires sumDataLoadOnFirstSet (the screen shows the footer totals with the rows either way). */
    static void sums(AbstractListView view) {
        SumDataLoadOnFirstSetEvent event = new SumDataLoadOnFirstSetEvent(view);
        plugins(view).forEach(p -> p.sumDataLoadOnFirstSet(event));
    }

    /**
     * The user filters the list by a field of a referenced record (e.g. "empgroup.name"): the filter
     * panel's lookup (filterContainerBeforeF7Select) and the column filter (filterColumnSetFilter)
     * offer the records the plug-ins allow; the value must be among them; then the list reloads.
     */
    public static void filter(AbstractListView view, String field, String value) {
        int dot = field.indexOf('.');
        BasedataProp ref = (BasedataProp) view.getEntityType().findProperty(field.substring(0, dot));
        BeforeFilterF7SelectEvent lookup = new BeforeFilterF7SelectEvent(view, field);
        SetFilterEvent column = new SetFilterEvent(view, field, new ArrayList<>(), null);
        for (AbstractListPlugin p : plugins(view)) {
            p.filterContainerBeforeF7Select(lookup);
            p.filterColumnSetFilter(column);
        }
        List<QFilter> offered = new ArrayList<>(lookup.getQfilters());
        offered.addAll(column.getQFilters());
        offered.add(new QFilter(field.substring(dot + 1), "=", value));
        if (Store.get().load(ref.getBaseEntityId(), offered.toArray(new QFilter[0]), null).isEmpty()) {
            Output.add("filter " + field + ": " + value + " is not offered");
            return;
        }
        ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter(field, "=", value));
        load(view);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(Values.toText(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row.getPkValue()));
            }
            return ids.toString();
        }
        return Values.toText(value);
    }
}
