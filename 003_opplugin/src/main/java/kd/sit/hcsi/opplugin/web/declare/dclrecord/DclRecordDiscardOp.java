/*
 * Discards declaration records. It loads the status and naming fields and registers the discard
 * validator. Before the operation transaction it sets each record's declaration status to "D",
 * rebuilds its name, and saves the batch through a helper bound to the hcsi_dclrecord entity.
 */
package kd.sit.hcsi.opplugin.web.declare.dclrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.dclrecord.DclRecordDiscardValidator;

/**
 * @Description 申报监控 -> 报文状态：【作废】<br>
 */
public class DclRecordDiscardOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Properties read or written below must be listed here so they are loaded into the data
        // entities; "name" is needed because the new name is built from the old one.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("lockstatus");
        fieldKeys.add("dclstatus");
        fieldKeys.add("name");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new DclRecordDiscardValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("dclstatus", "D");
            String name = dataEntity.getString("name");
            // The new name comes from the enum's message template, filled with the record's
            // current name.
            dataEntity.set("name", HCSIErrInfoEnum.DCL_RECORD_DISCARD_NAME.getErrInfo(name));
        }
        // All rows are saved in one call, after the loop has changed every one of them.
        helper.save(dataEntities);
    }
}
