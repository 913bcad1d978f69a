// Stand-in for the host platform: an operation run from a page, with its key and option: on the
// rows selected in a list, or on the record of a bill, through the operation service.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import stubs.platform.Operations;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final OperateOption option;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData;
    private boolean cancelRefresh;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        this(operateKey, option);
        this.view = view;
        if (view instanceof IListView) {
            listSelectedData = ((IListView) view).getSelectedRows();
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    /** Runs the operation service on the selected rows of a list, or on the page's record. */
    public OperationResult invokeOperation() {
        if (view instanceof IListView) {
            Object[] pks = listSelectedData == null ? new Object[0] : listSelectedData.getPrimaryKeyValues();
            return Operations.runByIds(view.getEntityId(), operateKey, new ArrayList<>(Arrays.asList(pks)), option);
        }
        DynamicObject record = view.getModel().getDataEntity(true);
        return Operations.run(view.getEntityId(), operateKey, new DynamicObject[]{record}, option);
    }
}
