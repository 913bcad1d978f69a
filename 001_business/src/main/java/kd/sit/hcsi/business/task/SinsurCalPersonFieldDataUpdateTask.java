/*
 * Fills the search copies namedb, filenumberdb and empnumberdb on hcsi_calperson records from the
 * linked insurance file number, person name and employee number. execute first loads only the ids
 * of records where any of the three copies is blank and splits them into lists of 500 with
 * getBatchLists. It then reloads each list with the source fields, copies the values over and
 * saves the list. After every list is saved, disableJob turns off the job and schedule behind this
 * task.
 */
package kd.sit.hcsi.business.task;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 
 * @description 根据关联项目 更新 计算人员表中 参保档案 + 姓名 + 工号 （方便查询）
 */
public class SinsurCalPersonFieldDataUpdateTask extends AbstractTask {

    private static final int batchSize = 500;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        String props = "sinsurfilev.number,employee.person.name,employee.empnumber,namedb,filenumberdb,empnumberdb";
        // Null, a single space and the empty string all count as blank; the two lines below add
        // the same three tests for the other two fields to this filter object.
        QFilter filter = QFilter.isNull("namedb").or(new QFilter("namedb", QCP.equals," ")).or(new QFilter("namedb", QCP.equals,""));
        filter.or(QFilter.isNull("filenumberdb")).or(new QFilter("filenumberdb", QCP.equals," ")).or(new QFilter("filenumberdb", QCP.equals,""));
        filter.or(QFilter.isNull("empnumberdb")).or(new QFilter("empnumberdb", QCP.equals," ")).or(new QFilter("empnumberdb", QCP.equals,""));

        DynamicObject[] allCalPersonDys = new HRBaseServiceHelper("hcsi_calperson").queryOriginalArray("id", new QFilter[]{filter});
        // With nothing to fill, the method returns before disableJob, so the job and schedule stay
        // enabled.
        if (allCalPersonDys == null || allCalPersonDys.length <= 0) {
            return;
        }

        List<List<Long>> batchLists = getBatchLists(allCalPersonDys);
        for (List<Long> batchList : batchLists) {
            QFilter idFilter = new QFilter("id", QCP.in, batchList);
            DynamicObject[] calPersonDys = helper.query(props, idFilter.toArray());
            for (DynamicObject calPersonDy : calPersonDys) {
                calPersonDy.set("filenumberdb", calPersonDy.get("sinsurfilev.number"));
                calPersonDy.set("namedb", calPersonDy.get("employee.person.name"));
                calPersonDy.set("empnumberdb", calPersonDy.get("employee.empnumber"));
            }
            helper.save(calPersonDys);
        }
        disableJob();
    }

    public void disableJob() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

    /**
     * Example: 1201 records give lists of 500, 500 and 201; an empty array gives an empty result,
     * since boBatch stays null.
     */
    public List<List<Long>> getBatchLists(DynamicObject[] allDecideIdDys) {
        List<List<Long>> boBatchList = Lists.newArrayListWithExpectedSize(batchSize);
        List<Long> boBatch = null;
        for (DynamicObject allDecideIdDy : allDecideIdDys) {
            long decideId = allDecideIdDy.getLong("id");

            if (boBatch == null) {
                boBatch = Lists.newArrayListWithExpectedSize(batchSize);
            }
            boBatch.add(decideId);

            // A full list is stored and a fresh one started; the final check adds only a non-empty
            // tail, so 1000 records yield exactly two lists.
            if (boBatch.size() == batchSize) {
                boBatchList.add(boBatch);

                boBatch = Lists.newArrayListWithExpectedSize(batchSize);
            }
        }
        if (boBatch != null && boBatch.size() > 0) {
            boBatchList.add(boBatch);
        }
        return boBatchList;
    }
}
