// Stand-in for the host platform: what a list page is opened with: the bill it lists, its
// filters, and whether it is a lookup (choosing one or more rows).
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private String appId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showTitle = true;
    private Object selectedRow;
    private ListUserOption listUserOption;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The row selected when the list opens. */
    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    /** The user's list options, or null when the user has set none. */
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + (lookUp ? " (lookup)" : "");
    }
}
