/*
 * Cancels the declaration of selected declaration persons. Before the operation transaction runs,
 * each entity's dclstatus is set to C and the entities are saved. If the operation carries a
 * dclRecordId option, the declaration record with that id is then written back with the
 * donothing_undeclare key. Checks are run by the same validator class as the mark-declared
 * operation, built with false where that operation passes true.
 */
package kd.sit.hcsi.opplugin.web.declare.dclperson;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.dclperson.DclPersonDeclaredValidator;

/**
 * @description:
 * <p>社保需求,取消申报操作插件</p>
 * <p>取消申报时要修改申报记录</p>
 */
public class DclPersonCancelDeclaredOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("dclstatus");
        fieldKeys.add("sinsurfilev" + "." + "number");
        fieldKeys.add("sinsurfile" + "." + "id");
        fieldKeys.add("sinsurperiod" + "." + "id");
        fieldKeys.add("dclrecord" + "." + "id");
        fieldKeys.add("insuredcompany");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        super.onAddValidators(args);
        // The super call keeps any validators the base class registers, and this one is added
        // after them.
        args.addValidator(new DclPersonDeclaredValidator(false));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        for (DynamicObject dataEntity : dataEntities)
            dataEntity.set("dclstatus", "C");
        helper.save(dataEntities);
        RefObject<Object> obj = new RefObject<>();
        // tryGetVariableValue only confirms that the option exists. The length check skips the
        // write-back when no entity was selected.
        if (this.getOption().tryGetVariableValue("dclRecordId", obj) && dataEntities.length > 0) {
            // The option must hold a String of decimal digits. Any other type fails the cast, and
            // other text makes parseLong throw.
            String dclRecordId = (String) this.getOption().getVariableValue("dclRecordId");
            // 回写申报记录状态
            DclRecordService.writeBackDclRecordStatus(Long.parseLong(dclRecordId), "donothing_undeclare");
        }
    }
}
