// Replacement of the SIT base library (kd.sit.sitbp): asks before a page with unsaved changes is
// left.
package kd.sit.sitbp.business.datachanged;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizChangedHelper {
    /**
     * A yes/no box listing the changes; the plug-in's confirmCallBack hears the answer with
     * callBackId. buttonNames may rename the buttons (null: the usual ones).
     */
    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId,
                                   Map<Integer, String> buttonNames) {
        String message = ResManager.loadKDString("以下数据已修改：{0}。是否放弃修改并退出？", "BizChangedHelper_0",
                "sit-sitbp-business", changeDesc);
        plugin.getView().showConfirm(null, message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), buttonNames, null);
    }
}
