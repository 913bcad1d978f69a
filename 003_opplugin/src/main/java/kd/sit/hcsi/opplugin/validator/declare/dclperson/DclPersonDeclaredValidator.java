/*
 * Checks the declare and cancel-declare operations on declaration person rows against both the
 * row's own dclstatus and the lock and declare status of the linked declaration record. The
 * constructor flag chooses which rule set applies, and the linked record is loaded once for the
 * whole batch.
 */
package kd.sit.hcsi.opplugin.validator.declare.dclperson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;

/**
 * 明细操作标识申报/撤销申报 校验器
 */
public class DclPersonDeclaredValidator extends AbstractValidator implements SocialInsuranceDeclareConstants {

    /**
     * When this is true the declare checks run, and when it is false the cancel-declare checks
     * run.
     */
    private boolean isDeclare;

    public DclPersonDeclaredValidator(boolean isDeclare) {
        this.isDeclare = isDeclare;
    }

    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }

        // 校验关联申报记录是否弃缴 (申报操作)
        long dclRecordId = dataEntities[0].getDataEntity().getLong("dclrecord.id");
        // Only the first entity's dclrecord is loaded, and its statuses are used to judge every
        // entity in the batch.
        DynamicObject dclRecordDy = HRBaseServiceHelper.create("hcsi_dclrecord").loadSingle(dclRecordId);
        String dclRecordDclStatus = dclRecordDy.getString("dclstatus");
        String dclRecordLockedStatus = dclRecordDy.getString("lockstatus");

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String dclStatus = dataEntity.getString("dclstatus");
            // For declare, a record status of "D" rejects every row whatever its own status.
            // Otherwise the row itself must be in status "C".
            if (isDeclare) {
                // 申报状态校验
                if ("D".equals(dclRecordDclStatus)) {
                    addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_PERSON_MARK_ABANDONMENT_RECORD.getErrInfo());
                } else if (!"C".equals(dclStatus)) {
                    addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_PERSON_MARK_DECLARED_ERROR.getErrInfo());
                }
            }
            // 撤销申报，未申报不能撤申报，申报记录需要是未锁定
            if (!isDeclare && (!"A".equals(dclStatus) || !"0".equals(dclRecordLockedStatus))) {
                // For cancel-declare, a row fails unless its status is "A" and the record's
                // lockstatus is "0". For example, a row in status "A" under a record locked with
                // "1" is rejected.
                addErrorMessage(extendedDataEntity, HCSIErrInfoEnum.DCL_PERSON_CANCEL_DECLARED_ERROR.getErrInfo());
            }
        }
    }
}
