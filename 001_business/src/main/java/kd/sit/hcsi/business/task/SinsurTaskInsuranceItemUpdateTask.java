/*
 * Rebuilds each welfare task's multi-select insurance item list so it holds only the items its
 * calculation persons actually use. execute first collects the task ids, then runs one query per
 * task for the distinct item ids reached through T_HCSI_CALPERSONENTRY joined to T_HCSI_CALPERSON
 * on FSINSURTASKID. It then loads the tasks, replaces their mulinsuranceitem entries and saves
 * them all inside a new transaction. The scheduled task disables itself when the save succeeds or
 * when no task loads; a failure rolls back and rethrows.
 */
package kd.sit.hcsi.business.task;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/**
 * @description 剔除社保福利任务表中关联的无效社保福利项目
 */
public class SinsurTaskInsuranceItemUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SinsurTaskInsuranceItemUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // id,社保福利项目
        Map<Long, Set<Long>> taskAndRefItemIdsMap = new HashMap<>(16);
        String selectSql = "SELECT FID FROM T_HCSI_SINSURTASK";
        try (DataSet dataSet = HRDBUtil
                .queryDataSet("SinsurTaskInsuranceItemUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long taskId = row.getLong("FID");
                // A zero id is skipped, so it never becomes a key.
                if (Long.valueOf(0).equals(taskId)) {
                    continue;
                }
                // Every task is registered even if it references no items, so it is still loaded
                // later.
                taskAndRefItemIdsMap.computeIfAbsent(taskId, task -> new HashSet<>(16));
            }
        }
        for (Long taskId : taskAndRefItemIdsMap.keySet()) {
            selectSql =
                    "SELECT DISTINCT T1.FINSURANCEITEMID ITEMID FROM T_HCSI_CALPERSONENTRY T1 INNER JOIN T_HCSI_CALPERSON T2 ON T1.FID = T2.FID AND T2.FSINSURTASKID = ?;";
            try (DataSet dataSet = HRDBUtil
                    .queryDataSet("SinsurTaskInsuranceItemUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql,
                            new Object[] {taskId})) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long itemId = row.getLong("ITEMID");
                    if (Long.valueOf(0).equals(itemId)) {
                        continue;
                    }
                    // The set already exists from the first pass, and repeated item ids collapse
                    // in it.
                    taskAndRefItemIdsMap.computeIfAbsent(taskId, task -> new HashSet<>(16)).add(itemId);
                }
            }
        }
        // requiresNew runs the load and save in their own transaction, so a rollback here affects
        // only these updates.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
                DynamicObject[] taskDys =
                        helper.loadDynamicObjectArray(taskAndRefItemIdsMap.keySet().toArray(new Long[0]));
                // With no tasks loaded there is nothing to repair, so the schedule is disabled
                // before returning.
                if (taskDys == null || taskDys.length == 0) {
                    logger.error("SinsurTaskInsuranceItemUpdateTask.execute error, taskDys is empty.");
                    // 修复完成之后关闭服务
                    UpgradeTaskHelper.disableTask(taskId);
                    return;
                }
                for (DynamicObject taskDy : taskDys) {
                    Set<Long> itemIds = taskAndRefItemIdsMap.get(taskDy.getLong("id"));
                    if (itemIds != null) {
                        // Drops a null element if one is present, so only real item ids are
                        // written.
                        itemIds.remove(null);
                    }
                    // A task whose calculation persons reference no items keeps its current items
                    // instead of being emptied.
                    if (itemIds == null || itemIds.size() == 0) {
                        continue;
                    }
                    DynamicObjectCollection mulInsuranceItemDy = taskDy.getDynamicObjectCollection(
                            "mulinsuranceitem");
                    // Clearing before adding replaces the selection: existing items {1,2,3} with
                    // referenced items {2,5} end as {2,5}.
                    mulInsuranceItemDy.clear();
                    itemIds.forEach(itemId -> mulInsuranceItemDy.addNew()
                            .set("fbasedataid_id", itemId));
                }
                // All loaded tasks are saved in one call, including those skipped above.
                helper.save(taskDys);
            } catch (Exception ex) {
                logger.error("SinsurTaskInsuranceItemUpdateTask.execute taskAndRefItemIdsMap are {}: ",
                        JSONObject.toJSONString(taskAndRefItemIdsMap));
                logger.error("SinsurTaskInsuranceItemUpdateTask.execute error, info: ", ex);
                // The rollback discards the save, and the rethrow skips disableTask, so the
                // schedule stays enabled and can run again.
                txHandle.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.toString()));
            }
            // Logged at error level although it records success.
            logger.error("SinsurTaskInsuranceItemUpdateTask.execute error, upgrade successfully.");
        }
        // 修复完成之后关闭服务
        UpgradeTaskHelper.disableTask(taskId);
    }
}
