package kd.sit.hcsi.formplugin.web.file;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 参保状态变更（发起）页面插件：SinsurFileList 打开，对所选的已审核档案变更参保状态
 */
public class SinsurFileChangeStatusPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    private static final String OP_CONFIRM = "do_changesinsurstatusconfirm";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(BTN_OK);
    }

    /**
     * Defaults from the list: the files' common status, and the date of a single file (yyyy-MM-dd).
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("sinsurstatus", showParameter.getCustomParam("sinsurstatus"));
        this.getModel().setValue("bsed", showParameter.getCustomParam("bsed"));
    }

    /**
     * Confirm: the files of the list's ids take the status and date entered and run the status
     * change; on success the page closes and the list reloads.
     */
    @Override
    public void click(EventObject event) {
        if (!BTN_OK.equals(((Control) event.getSource()).getKey())) {
            return;
        }
        String idsJson = (String) this.getView().getFormShowParameter().getCustomParam("ids");
        List<Long> ids = SerializationUtils.fromJsonStringToList(idsJson, Long.class);
        DynamicObject[] files = SinsurFileServiceHelper.queryFile(ids);
        for (DynamicObject file : files) {
            file.set("sinsurstatus", this.getModel().getValue("sinsurstatus"));
            file.set("bsed", this.getModel().getValue("bsed"));
        }
        OperateOption option = OperateOption.create();
        // SinsurFileBsedValidator words its date check for a status change when this is set
        option.setVariableValue("changeSinsurStatus", "true");
        OperationResult result = new OperationServiceImpl().localInvokeOperation(OP_CONFIRM, files, option);
        this.getView().showOperationResult(result, OP_CONFIRM);
        if (result.isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            this.getView().close();
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
}
