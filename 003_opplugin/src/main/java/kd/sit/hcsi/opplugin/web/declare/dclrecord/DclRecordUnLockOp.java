/*
 * Reverses the lock operation. After the unlock validator is registered, each selected declaration
 * record's lockstatus is set to "0" before the operation transaction. The batch is then saved in a
 * single call through a helper bound to hcsi_dclrecord.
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
import kd.sit.hcsi.opplugin.validator.declare.dclrecord.DclRecordUnLockValidator;

/**
 * @Description 申报监控 -> 取消锁定
 * 
 *              <br>
 */
public class DclRecordUnLockOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // lockstatus is the single field this operation changes; name and number are loaded with
        // it.
        fieldKeys.add("lockstatus");
        fieldKeys.add("name");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclRecordUnLockValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities) {
            // Every row gets "0" whatever its current value, and nothing is saved until the loop
            // has set all rows.
            dataEntity.set("lockstatus", "0");

        }
        helper.save(dataEntities);
    }
}
