// Stand-in for the host platform: the list control of a list page: it queries with the page's
// filters and order, and keeps the cell styles set on it.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;
import stubs.platform.Lists;

public class BillList extends Control {
    private String entityId;
    private String billFormId;
    private String orderBy;
    private List<CellStyle> cellStyles = new ArrayList<>();
    private final ListModel listModel = new ListModel();

    public BillList() {
    }

    private AbstractListView listView() {
        return (AbstractListView) getView();
    }

    /** Counts the rows the list's query gives now. */
    public int queryBillDataCount() {
        listModel.realCount = Lists.query(listView()).size();
        return listModel.realCount;
    }

    public ListModel getListModel() {
        return listModel;
    }

    public void refresh() {
        listView().refresh();
    }

    /** The filters of the list's last query (null before the first). */
    public ListFilterParameter generalFilterParameter() {
        return new ListFilterParameter(listView().getFilters(), orderBy);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** The primary key of the focused row (the first selected), or null. */
    public Object getFocusRowPkId() {
        ListSelectedRowCollection rows = listView().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The count of the last query. */
    public static class ListModel {
        private int realCount;

        public int getRealCount() {
            return realCount;
        }
    }
}
