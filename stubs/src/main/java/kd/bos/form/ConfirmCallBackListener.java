// Stand-in for the host platform: who hears the answer to a confirm box: the plug-in given, or
// else every plug-in of the page; the callback id comes back with the answer.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
        this.className = null;
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in class that hears the answer, or null for every plug-in. */
    public String getClassName() {
        return className;
    }
}
