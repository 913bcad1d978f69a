/*
 * Runs one calculation launch for a social insurance period and a set of welfare payers. It loads
 * the current and history files and checks certificates for each payer group. It then checks each
 * payer, in ascending id order, for history files and matching standards, and creates a
 * calculation task for each payer that passes. Progress counters and the launch summary go into
 * the app cache named from cacheUUID, which the caller must have seeded with integer
 * "successCount" and "failCount". Once tasks exist, it locks them, saves the user's selection and
 * starts calculation.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

public class SocialInsuranceCalCheckThread implements Runnable {

    private final Long sinsurPeriodId;
    private final DynamicObject sinsurPeriod;
    private final Set<Long> welfarePayerIdSet;
    private final Set<Long> welfareTypeIdSet;
    private final IHRAppCache appCache;
    private final String cacheUUID;

    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceCalCheckThread.class);

    /**
     * Resolves the period through getValidPeriodMap, so sinsurPeriod stays null when the id is not
     * a valid period, and run then reports every payer as failed without querying files.
     */
    public SocialInsuranceCalCheckThread(String cacheUUID, Long sinsurPeriodId, Set<Long> welfarePayerIdSet, Set<Long> welfareTypeIdSet) {
        this.welfarePayerIdSet = welfarePayerIdSet;
        this.welfareTypeIdSet = welfareTypeIdSet;
        this.sinsurPeriodId = sinsurPeriodId;
        this.cacheUUID = cacheUUID;
        //查询有效的社保期间
        Set<Long> sinsurPeriodIdSet = new HashSet<>(1);
        sinsurPeriodIdSet.add(sinsurPeriodId);
        Map<Long, DynamicObject> periodMap = SocialInsuranceCalHelper.getValidPeriodMap(sinsurPeriodIdSet);
        DynamicObject period = periodMap.get(sinsurPeriodId);
        if (period != null) {
            this.sinsurPeriod = period;
        } else {
            this.sinsurPeriod = null;
        }

        // The cache name is derived from cacheUUID, so this thread and the progress page share the
        // same counters and result entries.
        this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
    }

    @Override
    public void run() {
        LOGGER.info("start to check cal");
        // With an invalid period every payer counts as a failure, for example 3 payers add 3 to
        // failCount, and the summary records zero files and zero successful tasks, so
        // failTaskCount equals the payer count.
        if (sinsurPeriod == null) {
            LOGGER.warn("sinsur period not valid: " + sinsurPeriodId);
            updateProgress(0, welfarePayerIdSet.size());
            cacheLaunchResult(0, 0);
            return;
        }
        //获取历史档案信息
        List<DynamicObject> allHisFileList = new ArrayList<>(10);
        // getCurrentFiles returns the current files and also fills allHisFileList, which the
        // per-payer checks below group and use.
        DynamicObject[] curentFiles = SocialInsuranceCalHelper.getCurrentFiles(SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate")), welfarePayerIdSet, allHisFileList, "2");
        //判断福利发放方是否从理论福利公司获取
        boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        // The same payer key groups both the current files and the history files, so the
        // certificate check and the task creation see the same payer assignment.
        String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
        Map<Long, List<DynamicObject>> currentFileMap = Arrays.stream(curentFiles).collect(Collectors.groupingBy(currentFile -> currentFile.getLong(welfarePayerIdKey)));
        Map<String, Object> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : currentFileMap.entrySet()) {
            // The first payer group with an invalid certificate stores resultMap and the failure
            // flag, then ends the run with no tasks created and no progress counted;
            // "hasCheckCert" is set only after every group passes.
            if (SocialInsuranceCalHelper.checkCertInvalidForView(entry.getValue().toArray(new DynamicObject[entry.getValue().size()]), resultMap)) {
                //校验证件信息失败，直接返回
                appCache.put("resultMap", resultMap);
                appCache.put("isCheckCertFail", Boolean.TRUE);
                return;
            }
        }
        appCache.put("hasCheckCert", Boolean.TRUE);
        Map<Long, List<DynamicObject>> hisFileMap = allHisFileList.stream().collect(Collectors.groupingBy(hisFile -> hisFile.getLong(welfarePayerIdKey)));

        DynamicObject[] welfarePayers = SocialInsuranceCalHelper.getWelfarePayers(welfarePayerIdSet);
        // Collectors.toMap throws IllegalStateException if two payers share an id, and a payer id
        // missing from the query result gives a null welfarePayer below.
        Map<Long, DynamicObject> welfarePayerMap = Arrays.stream(welfarePayers).collect(Collectors.toMap(welfarePayer -> welfarePayer.getLong("id"), welfarePayer -> welfarePayer));

        List<Long> calTaskIdList = new ArrayList<>(welfarePayerIdSet.size());
        //按福利发放方顺序，每一次枚举的时候，可以保证每次顺序一致
        List<Long> welfarePayerIdOrderList = welfarePayerIdSet.stream().sorted().collect(Collectors.toList());

        //任务和档案的对应关系
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(welfarePayerIdSet.size());
        String sinsurPeriodName = sinsurPeriod.getString("name");
        int fileCount = 0;
        for (int index = 0; index < welfarePayerIdOrderList.size(); index++) {
            Long welfarePayerId = welfarePayerIdOrderList.get(index);
            List<DynamicObject> hisFileList = hisFileMap.get(welfarePayerId);
            DynamicObject welfarePayer = welfarePayerMap.get(welfarePayerId);
            String welfarePayerName = welfarePayer.getString("name");
            int addSuccessCount = 0;
            // Each payer starts as one failure and switches to one success only when a task is
            // created, so a payer adds either (1,0) or (0,1) to the counters.
            int addFailCount = 1;
            if (CollectionUtils.isEmpty(hisFileList)) {
                //可能已取消档案
                String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(
                        welfarePayerName, sinsurPeriodName);
                msgHelper.addMessage(cacheUUID, errMsg);
                updateProgress(addSuccessCount, addFailCount);
                //如果全部不满足档案的情况，需要打开跟踪页面，提示信息，前面每一个元素都不是最后一个，所以也不会重复打开
                if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                    //缓存进度组件需要的数据并打开进度跟踪页
                    SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                            cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
                }
                continue;
            }
            Set<String> errorNameSet = new HashSet<>(16);
            //区间的结束日期
            Date endDate = SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate"));
            // getPreCalCfgDTOMap adds the names of files without a matching standard to
            // errorNameSet; an empty result means no file of this payer can be calculated for the
            // period end date.
            Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(
                    hisFileList, endDate, errorNameSet);
            if (preCalCfgDTOMap.size() == 0) {
                // Joins the collected names with '、', for example {A, B} becomes "A、B"; the order
                // follows the HashSet, so it is not fixed.
                StringBuilder welfarePayerNameBuilder = new StringBuilder();
                for (String errorName : errorNameSet) {
                    if (welfarePayerNameBuilder.length() > 0) {
                        welfarePayerNameBuilder.append('、');
                    }
                    welfarePayerNameBuilder.append(errorName);
                }
                String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(
                        welfarePayerNameBuilder.toString(), sinsurPeriodName);
                msgHelper.addMessage(cacheUUID, errMsg);
                updateProgress(addSuccessCount, addFailCount);
                LOGGER.info("checkStandar fail");
                //如果全部不满足档案的情况，需要打开跟踪页面，提示信息
                if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                    //缓存进度组件需要的数据并打开进度跟踪页
                    SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                            cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
                }
                continue;
            }
            // A null task leaves this payer counted as a failure; otherwise the payer's history
            // file ids are recorded against the new task and added to fileCount.
            DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(welfarePayer, hisFileList.size(),
                    sinsurPeriod, welfareTypeIdSet, null, cacheUUID);
            if (calTaskDy != null) {
                Long calTaskId = calTaskDy.getLong("id");
                calTaskIdList.add(calTaskId);
                calTaskToFileMap.put(calTaskId,
                        hisFileList.stream().map(hisFile -> hisFile.getLong("id")).collect(Collectors.toSet()));
                fileCount += hisFileList.size();
                addSuccessCount++;
                addFailCount--;
            }
            //如果全部不满足档案的情况，需要打开跟踪页面，提示信息，如果是最后一个的任务元素，需要自己填充到任务
            if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                //缓存进度组件需要的数据并打开进度跟踪页
                SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                        cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
            }
            updateProgress(addSuccessCount, addFailCount);
        }
        // The summary is written before the tasks are locked and calculated, so the progress page
        // has its totals even if calculation takes long.
        cacheLaunchResult(fileCount, calTaskIdList.size());
        if (!CollectionUtils.isEmpty(calTaskIdList)) {
            appCache.put("calTaskIdList", calTaskIdList);
            // Each created task is locked under the launch operation key before calculation
            // starts.
            for (Long calTaskId : calTaskIdList) {
                MutexServiceHelper.require("hcsi_sinsurtask",
                        String.valueOf(calTaskId), "donothing_launchcal");
            }
            saveScheme();
            //开始计算
            LOGGER.info("start to cal");
            Map<String, Object> extendParams = new HashMap<>(1);
            extendParams.put("calTaskToFileMap", calTaskToFileMap);
            extendParams.put("recordId", cacheUUID);
            // The LinkedHashSet keeps tasks in creation order, and extendParams pass the
            // task-to-file-id mapping plus cacheUUID as the record id.
            ICalService calService = SocialInsuranceCalService.calServiceFactory(appCache.get("pageId", String.class),
                    null, null, "4", new LinkedHashSet<>(calTaskIdList), extendParams);
            if (calService != null) {
                calService.updatePersonAndCal();
            }
        }
    }

    /**
     * Caches the counts the progress page shows: every payer without a created task has failed.
     */
    private void cacheLaunchResult(int fileCount, int successTaskCount) {
        appCache.put("calType", "2");
        appCache.put("fileCount", fileCount);
        appCache.put("totalTaskCount", welfarePayerIdSet.size());
        appCache.put("successTaskCount", successTaskCount);
        // Example: 5 requested payers with 3 created tasks give totalTaskCount 5, successTaskCount
        // 3 and failTaskCount 2.
        appCache.put("failTaskCount", welfarePayerIdSet.size() - successTaskCount);
    }

    /**
     * Stores the period, payer ids and welfare type ids as a JSON user setting for the current
     * user, under "LaunchCalculatePluginLastSelection".
     */
    private void saveScheme() {
        LOGGER.info("start to save scheme");
        LaunchCalculateVo calculateVo = new LaunchCalculateVo();
        calculateVo.setPeriodId(sinsurPeriodId);
        Set<Long> adaptWelfarePayerIds = Sets.newHashSetWithExpectedSize(welfarePayerIdSet.size());
        for (Object ele : welfarePayerIdSet) {
            // Each element is read as Object and converted to Long with ObjectConverter, so the
            // stored selection always holds Long values.
            adaptWelfarePayerIds.add(ObjectConverter.convert(ele,
                    Long.class, true));
        }
        calculateVo.setWelfarePayers(adaptWelfarePayerIds);
        Set<Long> adaptWelfareTypeIdSet = Sets.newHashSetWithExpectedSize(welfareTypeIdSet.size());
        for (Object ele : welfareTypeIdSet) {
            adaptWelfareTypeIdSet.add(
                    ObjectConverter.convert(ele, Long.class, true));
        }
        calculateVo.setWelfareTypes(adaptWelfareTypeIdSet);
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "LaunchCalculatePluginLastSelection",
                SerializationUtils.toJsonString(calculateVo));
    }

    /**
     * 更新失败和成功数（采用缓存）
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        // The counters are read, added to and written back; both entries must already be in the
        // cache, because unboxing a missing value throws NullPointerException.
        int successCount = appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = appCache.get("failCount", Integer.class) + addFailCount;
        appCache.put("successCount", successCount);
        appCache.put("failCount", failCount);
    }
}
