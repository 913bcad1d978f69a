/*
 * Opens the import progress dialog as a modal form when the user clicks a background task, whether
 * the task is still running or has already ended. The dialog gets the job form's custom parameters
 * and an "isTaskEnd" flag. Its page id is recorded afterwards, and the method returns early while
 * isExistProgressForm reports a dialog already open.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * 浮窗显示进度
 */
public class FloatingSinSurBaseImportPlugin extends AbstractBizTaskClick {

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        this.showProgressForm(parentView,false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        this.showProgressForm(parentView,true);
    }

    private void showProgressForm(IFormView view,boolean isTaskEnd){
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_surbaseimportprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        // The flag is passed as the text "true" or "false", not as a boolean, so a reader must
        // compare it with the string "true".
        if (isTaskEnd){
            showParameter.setCustomParam("isTaskEnd","true");
        }
        else {
            showParameter.setCustomParam("isTaskEnd","false");

        }
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
