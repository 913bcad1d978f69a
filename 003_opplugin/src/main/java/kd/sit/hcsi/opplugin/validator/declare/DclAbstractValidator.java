/*
 * Changes how subclasses report errors so that the message is labelled with a field of the entity,
 * "name" by default, instead of its bill number. It does this by swapping the bill number for the
 * field's value while the base validator records the error.
 */
package kd.sit.hcsi.opplugin.validator.declare;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class DclAbstractValidator extends AbstractValidator {
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String errorInfo){
        addErrorMessageForProp(dataEntity, errorInfo, "name");
    }

    protected void addErrorMessageForProp(ExtendedDataEntity dataEntity, String errorInfo, String propName) {
        String oldBillNo = dataEntity.getBillNo();
        // 设置成字段的值
        String fieldValue = dataEntity.getDataEntity().getString(propName);
        // While the base method records the error, the entity's bill number temporarily holds the
        // field value.
        dataEntity.setBillNo(fieldValue);
        super.addErrorMessage(dataEntity, errorInfo);
        // The old bill number is put back so that later checks and the operation itself see the
        // original value.
        dataEntity.setBillNo(oldBillNo);
    }
}
