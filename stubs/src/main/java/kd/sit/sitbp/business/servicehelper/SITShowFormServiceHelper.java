// Replacement of the SIT base library (kd.sit.sitbp): the platform's operation-result dialog,
// which lists the messages of an operation under a title.
package kd.sit.sitbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SITShowFormServiceHelper {
    /** A modal "bos_operationresult" dialog: caption operateName, custom params title and messages. */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCaption(operateName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
