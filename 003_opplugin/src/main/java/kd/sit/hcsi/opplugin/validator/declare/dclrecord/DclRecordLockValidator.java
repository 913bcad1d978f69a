/*
 * Validates the lock operation on declaration records. Only an unlocked record ("0") whose
 * dclstatus is "A" or "E" may be locked, and errors are labelled with the record's name through
 * DclAbstractValidator.
 */
package kd.sit.hcsi.opplugin.validator.declare.dclrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.DclAbstractValidator;

/**
 * 社保申报_主表操作“锁定”校验
 *
 *
 */
public class DclRecordLockValidator extends DclAbstractValidator implements SocialInsuranceDeclareConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // 校验申报状态/锁定状态，只有未锁定且申报状态为A或E，才能进行锁定操作
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String dclStatus = dataEntity.getString("dclstatus");
            String lockStatus = dataEntity.getString("lockstatus");
            // 未锁定且申报状态为A或E, 才可进行锁定操作
            boolean isValid = "0".equals(lockStatus) && ("A".equals(dclStatus) || "E".equals(dclStatus));
            // Both conditions must hold. Lockstatus "0" with dclstatus "B" fails, and lockstatus
            // "1" fails whatever the dclstatus is.
            if (!isValid) {
                this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_RECORD_LOCK_CHECKED_ERROR.getErrInfo());
            }
        }
    }
}
