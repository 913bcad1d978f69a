// Stand-in for the host platform: the operation service called from code.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Operations;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String opKey, DynamicObject[] records, OperateOption option) {
        if (records == null || records.length == 0) {
            return new OperationResult();
        }
        return Operations.run(records[0].getDataEntityType().getName(), opKey, records, option);
    }

    public OperationResult invokeOperation(String opKey, DynamicObject[] records, OperateOption option) {
        return localInvokeOperation(opKey, records, option);
    }
}
