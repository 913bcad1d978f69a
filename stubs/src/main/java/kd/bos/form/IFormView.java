// Stand-in for the host platform: a page shown to the user (form, bill or list) with its model,
// page cache and controls.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    /** The entity the page shows. */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    /** Keeps the changes made to the show parameter (it is live here). */
    void cacheFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    /** The container of the page's controls. */
    Control getRootControl();

    IPageCache getPageCache();

    /** The page that opened this one, or null. */
    IFormView getParentView();

    /** The first page of the chain that opened this one. */
    IFormView getMainView();

    /** Another open page of the session, or null. */
    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void close();

    /** The data the parent's close callback receives. */
    void returnDataToParent(Object data);

    /** Sends the other page's pending changes to the client with this page's response. */
    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showMessage(String message);

    /** Shows an operation's result: success, the rows' errors and its message. */
    void showOperationResult(OperationResult result, String operationName);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    /** Enables or disables cells of one entry row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
