/*
 * Closes or reopens social insurance tasks by stamping a task status on each selected record and
 * saving the records through a helper bound to hcsi_sinsurtask. The fields loaded in
 * onPreparePropertys are the ones the transaction step writes. Rule checks are handed to
 * SocialInsuranceCloseValidator.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceCloseValidator;

/**
 * <p>社保需求,结束任务、关闭取消操作插件</p>
 * @desc 1.执行[关闭]操作之后任务状态为1，其他操作之后任务状态为2
 * 2.对于操作的校验，详见SocialInsuranceCloseValidator
 */
public class SocialInsuranceCloseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("taskstatus");
        fieldKeys.add("number");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        args.addValidator(new SocialInsuranceCloseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // The literal is compared against the operation key, so a null key gives "2" instead of
        // throwing.
        String taskStatus = ("donothing_close").equals(args.getOperationKey()) ? "1" : "2";
        // Every entity gets the same status, and all of them are saved in one call after the loop.
        for (DynamicObject dataEntity : dataEntities) dataEntity.set("taskstatus",taskStatus);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        taskHelper.save(dataEntities);
    }
}
