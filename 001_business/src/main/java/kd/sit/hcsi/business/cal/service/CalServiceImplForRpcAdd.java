/*
 * New-calculation RPC service. calType "1" makes the inherited checkDataForBase run checkCert, and
 * opKey "donothing_launchcal" names the operation for locking.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 社保计算接口 -- 新增计算
 */
public class CalServiceImplForRpcAdd extends AbsCalServiceForRpc {

    public CalServiceImplForRpcAdd(String pageId,
                                   Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet,
                                   Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        calType = "1";
        opKey = "donothing_launchcal";
    }


    @Override
    protected void addMutexLock(DynamicObject taskDy) {
        // Each task is locked by its own period id, payer id and task id under this opKey.
        SocialInsuranceCalFilterHelper.addMutexLock(taskDy.getLong("sinsurperiod.id"), taskDy.getLong("welfarepayer.id"), taskDy.getLong("id"), opKey, apiResult);
    }
}
