/*
 * Re-runs calculation for tasks chosen up front rather than for period and payer sets.
 * checkDataForBase loads the tasks by id and fills periodIdAndCompanyIdTaskDyTable and the period
 * and payer info maps from each task. It then attaches the history files whose ids were cached per
 * task in extendParams under "calTaskToFileMap". Finally it returns what filterCallingTask gives
 * for the tasks being recalculated.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;

import org.apache.commons.collections.CollectionUtils;

/**
 * 已存在的计算任务数据更新。
 */
public class CalServiceImplForViewUpdate extends AbsCalService {
    protected static final Log log = LogFactory.getLog(CalServiceImplForViewUpdate.class);

    /**
     * Ids of the hcsi_sinsurtask records to process. The field is assigned after super(), so it is
     * only set for calls made after construction.
     */
    private Set<Long> taskIds;//业务场景标识：前端指定计算任务

    /**
     * Period and payer sets are passed empty because the work set comes from taskIds. calType is
     * "4" unless a subclass overwrites it. opKey is the operation whose lock the check thread
     * took, cached under the record id (cacheProgressInfoAndOpenFloatingBall).
     */
    public CalServiceImplForViewUpdate(String pageId, Set<Long> taskIds, Map<String, Object> extendParams) {
        super(pageId, new HashSet<>(0), new HashSet<>(0), extendParams);
        calType = "4";//计算自助更新
        opKey = SITAppCache.get(recordId).get("opKey", String.class);//检查线程加锁并缓存的操作
        this.taskIds = taskIds;
    }

    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        // One helper serves two entities. It loads full task objects here, then setEntityName
        // switches it to hcsi_sinsurfile for the file query below.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", taskIds);
        DynamicObject[] taskDys = hrBaseServiceHelper.loadDynamicObjectArray(filter.toArray());
        //获取缓存的社保档案
        Map<Long, Set<Long>> calTaskToFileMap = (Map<Long, Set<Long>>) extendParams.get("calTaskToFileMap");
        Set<Long> allFileIdSet = new HashSet<>(16);
        // Null or empty id sets are skipped, so one batched "in" query fetches the files of all
        // tasks.
        for (Set<Long> idSet : calTaskToFileMap.values()) {
            if (CollectionUtils.isNotEmpty(idSet))
                allFileIdSet.addAll(idSet);
        }
        hrBaseServiceHelper.setEntityName("hcsi_sinsurfile");
        DynamicObjectCollection files = hrBaseServiceHelper.queryOriginalCollection("id,boid,welfarepayertheory.id,welfarepayer.id,welfarepayertheory.name,welfarepayer.name", new QFilter[]{new QFilter("id", "in", allFileIdSet)});
        // Files are indexed by id so that each task can pick its own files out of that single
        // query result.
        Map<Long, DynamicObject> fileMap = files.stream().collect(Collectors.toMap(fileDy -> fileDy.getLong("id"), fileDy -> fileDy));
        for (DynamicObject taskDy : taskDys) {
            DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
            DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
            //放入任务单，参保期间等主数据
            List<DynamicObject> taskList = periodIdAndCompanyIdTaskDyTable.get(periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdAndCompanyIdTaskDyTable.put(periodDy.getLong("id"),
                        insuredCompanyDy.getLong("id"), taskList);
            }
            taskList.add(taskDy);
            periodIdAndInfoMap.put(periodDy.getLong("id"), taskDy.getDynamicObject("sinsurperiod"));
            insuredCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), taskDy.getDynamicObject("welfarepayer"));
            //放入缓存的历史档案
            Set<Long> fileIdSet = calTaskToFileMap.get(taskDy.getLong("id"));
            List<DynamicObject> fileList = new ArrayList<>(fileIdSet.size());
            for (Long fileId : fileIdSet) {
                DynamicObject file = fileMap.get(fileId);
                if (file != null)
                    fileList.add(file);
            }
            // History files are keyed by the same period and payer pair as the task table.
            periodIdAndCompanyIdToHisFileMap.put(taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"), fileList);
        }
        //对任务进行过滤
        return SocialInsuranceCalFilterHelper.filterCallingTask(periodIdAndCompanyIdTaskDyTable, apiResult);
    }
}
