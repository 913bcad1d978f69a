// Stand-in for the host platform: a page opened to add a record (custom parameter customStatus
// ADDNEW) hands the saved record's id back to its parent and closes after a successful save.
package stubs.platform;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class NewRecordDialog extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        boolean adding = OperationStatus.ADDNEW.name().equals(getView().getFormShowParameter().getCustomParam("customStatus"));
        if (adding && e.getOperateKey().startsWith("save") && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity().getPkValue());
            getView().close();
        }
    }
}
