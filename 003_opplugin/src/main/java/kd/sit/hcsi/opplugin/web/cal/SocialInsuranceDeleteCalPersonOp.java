/*
 * Removes selected calculation-person rows from one social insurance task and cleans up the data
 * tied to them. The task's personcount is reduced by the number removed. Adjustment data and
 * adjustment records for those persons' files in that task are deleted. The task's calculation
 * status is then recomputed.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceDeleteCalPersonValidator;

public class SocialInsuranceDeleteCalPersonOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("calstatus");
        fieldKeys.add("sinsurfilev."+"number");
        fieldKeys.add("sinsurtask."+"id");
        fieldKeys.add("sinsurfilev.boid");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        args.addValidator(new SocialInsuranceDeleteCalPersonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // The task id comes from the first entity only, so every selected person is treated as
        // belonging to that task. At least one entity must be present.
        Long taskId = dataEntities[0].getLong("sinsurtask" + "." +"id");
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter taskFilter = new QFilter("id","=",taskId);
        DynamicObject taskDy = taskHelper.queryOne("id,personcount",taskFilter.toArray());
        // For example, personcount 10 with 3 selected rows becomes 7. Nothing keeps the result
        // from going below zero.
        taskDy.set("personcount",taskDy.getInt("personcount")-dataEntities.length);
        Object[] pkIds =   Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).toArray();
        detailHelper.delete(pkIds);
        // The task is saved only after the person rows are deleted, inside the same operation
        // transaction.
        taskHelper.saveOne(taskDy);
        // 删除核算数据和核算记录中的数据
        Set<Long> fileIdSet =   Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("sinsurfilev"+ "."+ "boid")).collect(Collectors.toSet());
        HRBaseServiceHelper adjDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        // Matches rows whose sinsurfile is one of the collected boids and whose task is this task,
        // so the same file in other tasks is untouched.
        QFilter filter = new QFilter("sinsurfile","in",fileIdSet);
        filter.and(new QFilter("sinsurtask","=",taskId));
        adjDataHelper.deleteByFilter(new QFilter[]{filter});
        // Switching the entity name on the same helper lets the one filter also delete the
        // matching adjustment records.
        adjDataHelper.setEntityName("hcsi_sinsuradjrec");
        adjDataHelper.deleteByFilter(new QFilter[]{filter});
        // 更新任务状态
        Set<Long> taskIdSet = new HashSet<>(1);
        taskIdSet.add(taskId);
        // Runs last, after every deletion, so the recomputed status reflects the remaining
        // persons.
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIdSet);
    }


}
