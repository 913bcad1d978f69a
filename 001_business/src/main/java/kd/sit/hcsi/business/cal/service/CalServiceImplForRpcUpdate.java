/*
 * Update-calculation RPC service (calType "3"). After the shared RPC checks, it drops tasks in the
 * recalculating state, then tries a mutex lock for each remaining task. It removes a period/payer
 * cell from periodIdAndCompanyIdTaskDyTable when no task in that cell got false back from
 * addMutexLock. It always returns an empty set.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;

/**
 * 社保计算接口 -- 更新计算
 */
public class CalServiceImplForRpcUpdate extends AbsCalServiceForRpc {
    public CalServiceImplForRpcUpdate(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);

        calType = "3";
        opKey = "donothing_updatecal";

    }

    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        super.checkDataForBase(periodIdAndInfoMap, insuredCompanyIdAndInfoMap);

        //仅重算中 不能操作
        SocialInsuranceCalFilterHelper.filterCallingTask(periodIdAndCompanyIdTaskDyTable, apiResult);

        // 如果是批量操作的，过滤错误的任务
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            boolean hasInvalid = false;
            List<DynamicObject> taskList = periodIdAndCompanyIdTaskCell.getValue();
            // A cell with a null or empty task list is left in the table untouched.
            if (CollectionUtils.isEmpty(taskList))
                continue;

            for (DynamicObject task : taskList) {
                long taskId = task.getLong("id");

                // The lock is attempted for every task in the cell, even after an earlier task has
                // already returned false.
                boolean isInvalid = SocialInsuranceCalFilterHelper.addMutexLock(periodIdAndCompanyIdTaskCell.getRowKey(),
                        periodIdAndCompanyIdTaskCell.getColumnKey(), taskId, opKey, apiResult);
                // Example: a cell whose two tasks return true and false is kept. A cell where both
                // return true is removed through the iterator, and the walk over cellSet
                // continues.
                if (!isInvalid) {
                    hasInvalid = true;
                }
            }
            // 所有任务都不含成功任务，取消数据
            if (!hasInvalid)
                iterator.remove();
        }

        return new HashSet<>(16);//无异样
    }
}
