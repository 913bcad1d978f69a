/*
 * Validates the unlock operation on declaration records. Only a record whose lockstatus is "1" may
 * be unlocked, and any failure is reported with the record's name through DclAbstractValidator.
 */
package kd.sit.hcsi.opplugin.validator.declare.dclrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.DclAbstractValidator;

/**
 * 社保申报_主表操作“解锁”校验
 *
 *
 */
public class DclRecordUnLockValidator extends DclAbstractValidator implements SocialInsuranceDeclareConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // 校验锁定状态,只有锁定的状态，才能进行解锁操作
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String lockstatus = dataEntity.getString("lockstatus");
            //只有锁定状态，才可进行解锁操作
            if (!"1".equals(lockstatus)) {
                // Any lockstatus other than "1", including "0" or null, adds the unlock error.
                this.addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_RECORD_UNLOCK_CHECKED_ERROR.getErrInfo());
            }
        }
    }
}
