/*
 * Fills the person version id column fpersonindexid of t_hcsi_sinsurfile for rows where it is 0 or
 * null. execute calls updateSinsurFilePersonIndexId in a loop until that method reports no more
 * rows. Each call reads up to 5000 rows from a cursor kept in the rows field, looks up their
 * persons in hrpi_person and writes each person's personindexid to all of that person's files in
 * one batch update. The rows and queryBatch fields carry the cursor and a count of full batches
 * between calls, so the calls must run in sequence on one instance. The task disables its own job
 * and schedule when done.
 */
package kd.sit.hcsi.business.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * @Description 参保档案人员版本id更新
 */
public class SinsurFilePersonIndexIdUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SinsurFilePersonIndexIdUpdateTask.class);

    /**
     * 每批处理的参保档案条数
     */
    private static final int batchSize = 5000;

    private static final String tableName = "t_hcsi_sinsurfile";

    private static final String sql = "select fid, fpersonid from "+tableName+" where fpersonindexid = 0 or fpersonindexid is null";

    /**
     * Open query cursor shared by successive calls; null until the first call opens it.
     */
    private DataSet rows = null;

    // 查询batch
    private int queryBatch = 0;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long s = System.currentTimeMillis();
        try {
            boolean flag = true;
            while (flag) {
                flag = updateSinsurFilePersonIndexId();
            }
        } catch (Exception e) {
            LOG.error("SinsurFilePersonIndexIdUpdateTask execute error:",  e);
        } finally {
            disableTask();
        }
        LOG.info("SinsurFilePersonIndexIdUpdateTask total use time:{}", System.currentTimeMillis() - s);
    }

    private boolean updateSinsurFilePersonIndexId() {
        LOG.info("start to deal sinsurfile ：{}", tableName);
        long s1 = System.currentTimeMillis();
        // 获取普通查询游标
        if (rows == null) {
            rows = DB.queryDataSet("querySinsurFileSQl", SITConstants.SIT_ROUTE, sql);
        }
        // 查询超过1000个批次后重置dataset,防止超时
        if (queryBatch >= 1000) {
            rows.close();
            rows = DB.queryDataSet("querySinsurFileSQl", SITConstants.SIT_ROUTE, sql);
            queryBatch = 0;
            LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
        }

        // An exhausted cursor ends the loop in execute.
        if (!rows.hasNext()) {
            return false;
        }
        Set<Long> personSet = new HashSet<>(10);
        Map<Long, List<Long>> personToSinsurFileMap = Maps.newHashMapWithExpectedSize(batchSize);

        int count = 0;
        // 每次最多读取batchSize条
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = row.getLong("fid");
            Long personId  = row.getLong("fpersonid");
            personSet.add(personId);
            // Groups file ids by person, so several files of one person share a single lookup.
            List<Long> sinsurFileId = personToSinsurFileMap.getOrDefault(personId, new ArrayList<>());
            sinsurFileId.add(id);
            personToSinsurFileMap.put(personId, sinsurFileId);
            count += 1;
            // queryBatch counts only full batches; a final short batch stops because the cursor
            // runs out.
            if (count >= batchSize) {
                queryBatch ++;
                break;
            }
        }
        long e1 = System.currentTimeMillis();
        LOG.info(" execute query sinsurfile used : {}", e1 - s1);
        // 根据人员id查询关联的人员版本主键
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
        String selectProperties = "id,personindexid";
        // One query fetches all persons of the batch; the map below lets each group find its
        // person by id.
        DynamicObject[] personColl = personHelper.queryOriginalArray(selectProperties, new QFilter[]{
                new QFilter("id", QCP.in, personSet)
        });
        Map<Long, DynamicObject> personIdToObjMap = new HashMap<>(16);
        for (DynamicObject person : personColl) {
            personIdToObjMap.put(person.getLong("id"), person);
        }
        long e2 = System.currentTimeMillis();
        LOG.info(" execute query sinsurfile used : {}", e2 - e1);
        // 更新
        updateSinsurFilePersonIndexId(personToSinsurFileMap, personIdToObjMap);
        LOG.info(" execute update sinsurfile used : {}", System.currentTimeMillis() - e2);

        return true;
    }

    private void updateSinsurFilePersonIndexId(Map<Long, List<Long>> personToSinsurFileMap, Map<Long, DynamicObject> personIdToObjMap) {
        String updateSql = "update "+tableName +" set fpersonindexid = ? where fid = ?";
        List<Object[]> updateList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : personToSinsurFileMap.entrySet()) {
            LOG.info("salaryFileIdToObjMap size： {}", personIdToObjMap.size());
            Long personID = entry.getKey();
            List<Long> sinSurFileIDs = entry.getValue();
            DynamicObject person = personIdToObjMap.get(personID);
            // Files whose person is not found get -1, so they leave the 0-or-null selection and
            // are not read again after a cursor reset.
            if (person == null) {
                LOG.error("person id {} not query", personID);
                for (Long sinsurFileId : sinSurFileIDs) {
                    Object[] obj = new Object[]{-1L, sinsurFileId};
                    updateList.add(obj);
                }
                continue;
            }
            for (Long sinsurFileId : sinSurFileIDs) {
                Object[] obj = new Object[]{person.getLong("personindexid"), sinsurFileId};
                updateList.add(obj);
            }
        }
        // All rows of the batch go out in one executeBatch call with parameters (personindexid,
        // fid).
        DB.executeBatch(SITConstants.SIT_ROUTE, updateSql, updateList);
    }

    /**
     * Looks up this task's schedule record and disables both its job and its schedule.
     */
    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
