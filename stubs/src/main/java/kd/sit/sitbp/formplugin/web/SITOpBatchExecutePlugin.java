// Replacement of the SIT base library (kd.sit.sitbp): a list operation run on its rows in batches.
// The stand-in's operation service takes every row in one pass, checking each row, so the rows
// form one batch: the operation goes on with the rows the event carries, as the completed batch
// ("batchop_completed" = "true"), which afterDoOperation and the operation plug-ins see.
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class SITOpBatchExecutePlugin {
    public static void invokeBatchOp(BeforeDoOperationEventArgs args) {
        ((FormOperate) args.getSource()).getOption().setVariableValue("batchop_completed", "true");
    }
}
