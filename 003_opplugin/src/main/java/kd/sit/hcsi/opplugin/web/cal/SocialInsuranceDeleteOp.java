/*
 * Deletes social insurance tasks together with the data that hangs off them. One helper is reused
 * throughout, and each setEntityName call retargets every call after it. The steps run in order:
 * adjustment data by task, then the generation details of the task's generation records, then
 * those records, and finally the tasks themselves.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceDeleteValidator;

public class SocialInsuranceDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("personcount");
        fieldKeys.add("number");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        args.addValidator(new SocialInsuranceDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
       // 删除社保归集任务下的核算数据
        List<Long> sinsurTaskIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurtask","in",sinsurTaskIdList)});
        // 删除核算记录及明细
        helper.setEntityName("hcsi_sinsurgenrecord");
        // Record ids are read before anything under them is deleted, because details are found
        // through their sinsurgenrecord reference.
        DynamicObjectCollection sinsurGenRecords = helper.queryOriginalCollection("id",new QFilter[]{new QFilter("sinsurtask","in",sinsurTaskIdList)});
        List<Long> recordIdList = sinsurGenRecords.stream().map(sinsurGenRecord -> sinsurGenRecord.getLong("id")).collect(Collectors.toList());
        helper.setEntityName("hcsi_sinsurgendetail");
        // Details go before their records, so no detail is left pointing at a deleted record. With
        // no records, the list is empty.
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurgenrecord","in",recordIdList)});
        // 删除核算记录
        helper.setEntityName("hcsi_sinsurgenrecord");
        // Deleted by primary key from the ids collected above, rather than by a second task
        // filter.
        helper.delete(recordIdList.toArray());
        // 删除社保归集任务
        helper.setEntityName("hcsi_sinsurtask");
        // The tasks are removed last, once nothing filtered by sinsurtask still needs their ids.
        helper.delete(sinsurTaskIdList.toArray());
    }


}
