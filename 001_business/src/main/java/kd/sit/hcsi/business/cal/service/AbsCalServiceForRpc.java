/*
 * Base for the RPC-driven calculation services. checkDataForBase narrows the requested periods,
 * insured companies and welfare types through SocialInsuranceCalFilterHelper, with every helper
 * writing into the shared apiResult. It then filters by task and history file. Subclasses only set
 * calType and opKey.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抽象的计算服务类实现
 */
public abstract class AbsCalServiceForRpc extends AbsCalService {

    public AbsCalServiceForRpc(String pageId,
                               Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet,
                               Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);

    }


    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        SocialInsuranceCalFilterHelper.filterValidPeriods(calType, periodIds, periodIdAndInfoMap, apiResult);
        SocialInsuranceCalFilterHelper.filterValidInsuredCompanies(calType, insuredCompanyIds, insuredCompanyIdAndInfoMap, apiResult);
        SocialInsuranceCalFilterHelper.filterValidWelfareTypes(calType, extendParams, periodIds, insuredCompanyIds, apiResult);

        log.info("start checkCert");
        //新增计算时进行许可校验
        if ("1".equals(calType) && checkCert(periodIdAndInfoMap))
            return new HashSet<>(0);
        //校验任务、主档状态
        SocialInsuranceCalFilterHelper.filterPeriodAndCompanyForTask(periodIdAndInfoMap, insuredCompanyIdAndInfoMap, periodIdAndCompanyIdTaskDyTable, periodIdAndCompanyIdToHisFileMap, calType, apiResult, (Set<Long>) extendParams.get("welfaretype"));
        // Null is returned once the task filter has run. The empty set above is an early return,
        // taken only when calType is "1" and checkCert returns true, and it skips the task filter.
        return null;
    }


}
