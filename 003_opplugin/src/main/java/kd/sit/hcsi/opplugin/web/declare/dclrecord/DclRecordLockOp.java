/*
 * Locks declaration records. After the lock validator is registered, each selected record's
 * lockstatus is set to "1" just before the operation transaction. The whole batch is then saved in
 * one call through a helper bound to hcsi_dclrecord.
 */
package kd.sit.hcsi.opplugin.web.declare.dclrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.dclrecord.DclRecordLockValidator;

/**
 * @Description 申报监控 -> 锁定
 * 
 *              <br>
 */
public class DclRecordLockOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // lockstatus is the only field this operation writes; the other keys are loaded alongside
        // it.
        fieldKeys.add("lockstatus");
        fieldKeys.add("dclstatus");
        fieldKeys.add("name");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclRecordLockValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities) {
            // Each row is set to "1" here regardless of its current value.
            dataEntity.set("lockstatus", "1");
        }
        // Saving happens once, after every row in the array has been changed.
        helper.save(dataEntities);
    }

}
