/*
 * Sets the owning organization of welfare tasks whose org is zero or null to the organization of
 * each task's welfare payer. execute queries those tasks and maps task id to payer id. It then
 * loads every referenced payer in one query, maps payer id to org id, assigns org on each task and
 * saves the tasks together. Finally it disables its own job and schedule so the repair runs once.
 */
package kd.sit.hcsi.business.task;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 根据福利发放机构赋值社保福利任务的所属组织
 */
public class SinsurTaskOrgIdUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        String selProps = "id,welfarepayer,welfarepayer.id,org";
        // Matches both unset forms: org stored as 0 and org null.
        QFilter qFilter = new QFilter("org", "=", 0);
        qFilter.or("org", "is null", null);
        // 获取社保福利任务主表数据
        DynamicObject[] taskDys = taskHelper.query(selProps, qFilter.toArray());
        // With nothing to repair it returns early, and the job and schedule stay enabled.
        if (taskDys == null || taskDys.length <= 0) {
            return;
        }
        // TaskId和welfarePayerId映射Map
        Map<Long, Long> taskIdAndWelfarePayerId = Arrays.stream(taskDys).collect(
                Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("welfarepayer.id"),
                        (o1, o2) -> o2, () -> Maps.newHashMapWithExpectedSize(taskDys.length)));
        // 社保福利任务关联的福利发放主体ID
        Set<Long> welfarePayerIds = new HashSet<>(taskIdAndWelfarePayerId.values());
        // 获取社保福利发放主体主表数据
        HRBaseServiceHelper welfarePayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject[] welfarePayerDys = welfarePayerHelper
                .query("org,org.id,id", new QFilter("id", "in", welfarePayerIds).toArray());
        // welfarePayerId与orgId映射Map
        Map<Long, Long> welfarePayerIdAndOrgId = Arrays.stream(welfarePayerDys).collect(
                Collectors.toMap(welfarepayer -> welfarepayer.getLong("id"), welfarepayer -> welfarepayer.getLong("org.id"),
                        (o1, o2) -> o2, () -> Maps.newHashMapWithExpectedSize(welfarePayerDys.length)));
        // 修复数据
        for (DynamicObject taskDy : taskDys) {
            Long welfarePayerId = taskIdAndWelfarePayerId.get(taskDy.getLong("id"));
            if (welfarePayerId != null) {
                // A payer id with no loaded payer yields null, so that task's org is set to null.
                taskDy.set("org", welfarePayerIdAndOrgId.get(welfarePayerId));
            }
        }
        // Every queried task is saved in one call.
        taskHelper.save(taskDys);
        // 修复完成之后关闭服务
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // Looks up the schedule record for taskId so both its job and its schedule can be
        // disabled.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        scheduleManager.disableJob(taskInfo.getJobId());
        scheduleManager.disableSchedule(taskInfo.getScheduleId());
    }
}
