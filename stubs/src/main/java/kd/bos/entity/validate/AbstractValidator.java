// Stand-in for the host platform: a validator of an operation. The operation service hands it
// the records still valid; rows it gives an error (not a warning) leave the batch.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public abstract void validate();

    /** Called by the operation service before validate(). */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
                           ExtendedDataEntity[] dataEntities, ValidateResultCollection validateResult) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = validateResult;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, level);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateResult.add(info);
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
