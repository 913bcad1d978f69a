/*
 * Marks selected declaration persons as declared. Before the operation transaction, each entity's
 * dclstatus is set to A and the entities are saved through a helper for hcsi_dclperson. When a
 * dclRecordId option is present, the declaration record with that id is written back with the
 * donothing_mark_declare key. Validation uses DclPersonDeclaredValidator constructed with true,
 * while the cancel operation passes false.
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
 * <p>社保需求,标记申报操作插件</p>
 */
public class DclPersonMarkDeclaredOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        List<String> fieldKeys = event.getFieldKeys();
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
    public void onAddValidators(AddValidatorsEventArgs event){
        super.onAddValidators(event);
        event.addValidator(new DclPersonDeclaredValidator(true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclperson");
        for (DynamicObject dataEntity : dataEntities)
            dataEntity.set("dclstatus", "A");
        // The save comes before the record write-back, so the new person statuses are already
        // stored when the record status is updated.
        helper.save(dataEntities);
        RefObject<Object> obj = new RefObject<>();
        // The write-back runs only when the option exists and at least one entity is selected.
        // With no option, only the person statuses change.
        if (this.getOption().tryGetVariableValue("dclRecordId", obj) && dataEntities.length > 0) {
            // The value is cast to String and parsed as a long, so a non-numeric or non-String
            // option throws and stops the operation.
            String dclRecordId = (String) this.getOption().getVariableValue("dclRecordId");
            // 回写申报记录状态
            DclRecordService.writeBackDclRecordStatus(Long.parseLong(dclRecordId), "donothing_mark_declare");
        }
    }
}
