// Stand-in for the host platform: a page shown to the user (form, bill or list) with its model,
// page cache and controls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    /** Another open page of the session, or null. */
    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    /** Sends the other page's pending changes to the client with this page's response. */
    void sendFormAction(IFormView view);

    void updateView();

    void download(String url);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);
}
