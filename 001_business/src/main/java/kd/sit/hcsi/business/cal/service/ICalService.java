/*
 * Contract for the social insurance calculation services. updatePersonAndCal is the entry point
 * and returns an ApiResult. checkDataForBase, checkDataForCal, packageData and pushData are the
 * validation, packaging and pushing stages. clearCache and getApiResult expose cleanup and the
 * collected result.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 社保计算接口
 */
public interface ICalService {

    /**
     * 计算主入口
     */
    ApiResult updatePersonAndCal();

    /**
     * 清理缓存
     */
    void clearCache();

    /**
     * 基本数据校验
     * 过滤：已经开始计算、上次计算异常，-- 并进行数据补全
     */
    Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap);

    /**
     * 自定义扩展计算的前置数据校验。
     */
    void checkDataForCal(Map<Long, Collection<PreCalCfgDTO>> comAndCrossPreCalCfgMap, Map<Long, List<DynamicObject>> siAndCrossPreCalCfgMap, Set<Long> needCrossCompanys,
                         Map<Long, Map<Long, Long>> periodIdAndCompanyIdMap);

    /**
     * 数据封装
     */
    void packageData(Map<Long, Collection<PreCalCfgDTO>> preCalCfgMap, Map<Long, List<DynamicObject>> preCalCfgAllMap, Set<Long> needCrossCompanys,
                     Map<Long, Long> periodIdToCompanyIdMap, Map<String, List<String>> theoryPayerIdMap, Map<Long, Map<Long, Long>> periodIdAndCompanyIdMap);

    /**
     * 推送数据
     */
    void pushData(Set<Long> taskIdSet,
                  Map<Long, Long> periodIdToCompanyIdMap, Map<String, List<String>> theoryPayerIdMap);

    /**
     * Returns the result that the implementations shown here fill through their filter helpers as
     * they reject data.
     */
    ApiResult getApiResult();
}
