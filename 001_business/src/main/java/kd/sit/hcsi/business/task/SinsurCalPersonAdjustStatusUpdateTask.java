/*
 * Marks calculation persons as adjusted. It reads every id from T_HCSI_SINSURTASK, then for each
 * task sets FISADJUST to '1' on the task's T_HCSI_CALPERSON rows that have at least one
 * T_HCSI_CALPERSONENTRY row with data source C or R. Once all updates have run, it logs success
 * and passes its own task id to UpgradeTaskHelper.disableTask.
 */
package kd.sit.hcsi.business.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;

/** 
 * @description update "adjust status" to "adjusted" when calperson is adjust calperson.
 */
public class SinsurCalPersonAdjustStatusUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SinsurCalPersonAdjustStatusUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 取所有计算任务id，逐个更新对应计算人员的调整状态
        Set<Long> taskIds = new HashSet<>(64);
        String selectSql = "SELECT FID FROM T_HCSI_SINSURTASK";
        DataSet dataSet = HRDBUtil.queryDataSet("SinsurTaskInsuranceItemUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long taskId = row.getLong("FID");
                // A zero id is skipped, and the set drops duplicate ids, so each task is updated
                // once.
                if (Long.valueOf(0).equals(taskId)) {
                    continue;
                }
                taskIds.add(taskId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        for (Long taskId : taskIds) {
            // Each task gets its own statement, and the EXISTS clause joins entry rows to the
            // person through the shared FID.
            selectSql = "UPDATE T_HCSI_CALPERSON T0 SET FISADJUST = '1' WHERE FSINSURTASKID = ? " +
                    "AND EXISTS (SELECT 1 FROM T_HCSI_CALPERSONENTRY T1 WHERE T0.FID = T1.FID AND T1.FDATASRC IN ('C', 'R'));";
            HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, selectSql, new Object[]{taskId});
        }

        logger.info("SinsurCalPersonAdjustStatusUpdateTask.execute: update successfully.");
        UpgradeTaskHelper.disableTask(this.taskId);
    }

}
