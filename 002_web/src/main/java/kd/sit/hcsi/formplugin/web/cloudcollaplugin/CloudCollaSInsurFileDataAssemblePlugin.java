/*
 * Plugs social insurance file synchronisation into a cloud collaboration rule run through two
 * hooks that share instance fields. afterAssembleData runs first: it captures the execute context
 * and common params, bundles field mapping, field rules, rule engine data and API-converted
 * entities into taskDataMap, and copies the "hcsi_sinsurfile" list from the rule results into the
 * save data. execute then passes the first row plus that saved state to
 * SyncPersonServiceHelper.synchroInfo. It throws on any code other than 200 and otherwise appends
 * the returned rows to the context's result, grouped by lowercased entity number. execute
 * therefore relies on afterAssembleData having run on the same instance.
 */
package kd.sit.hcsi.formplugin.web.cloudcollaplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.file.SyncPersonServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

/**
 * 社保档案协同策略插件
 */
public class CloudCollaSInsurFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaSInsurFileDataAssemblePlugin.class);
    private static final long serialVersionUID = 8917109326787405413L;


    public static final int SUCCESS_CODE = 200;

    /**
     * Set in afterAssembleData and read in execute; until then this field and the two below are
     * null.
     */
    private Map<String, Object> commonParams;
    private Map<String, Object> taskDataMap;
    private CollaRuleExecuteContext executeInfo;

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.afterAssembleData begin");
        // The context is kept so execute can later write the synchronisation results into it.
        this.executeInfo = (CollaRuleExecuteContext)commonParams.get("executeInfo");
        Map<String, List<DynamicObject>> apiConvertedData = getApiConvertedData(commonParams);

        // 通用字段入参
        this.commonParams = commonParams;
        //组装之后组装具体任务
        taskDataMap = new HashMap<>(3);
        // Four entries go into a map sized 3; HashMap grows as needed, so the sizing only affects
        // the initial capacity.
        taskDataMap.put("fieldMap", fieldMapResult);
        taskDataMap.put("fieldRule", fieldRuleResult);
        taskDataMap.put("ruleEngineData", ruleEngineData);
        taskDataMap.put("apiDataList", apiConvertedData);
        // 把规则结果中的社保档案数据设置到组装保存的数据中
        assembleSaveData.put("hcsi_sinsurfile", (List<DynamicObject>) fieldRuleResult.get("hcsi_sinsurfile"));

        // The result of the interface's default implementation is returned, so this hook adds side
        // effects without changing its return value.
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult, fieldRuleResult, assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
    }

    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext)commonParams.get("executeInfo");
        // A missing context or no converted API data both give an empty map, so "apiDataList" is
        // never null.
        if (executeInfo == null) {
            return Collections.emptyMap();
        }
        // 获取转化后的接口数据
        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }
        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
        convertedApiDatas.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            // 获取实体对象
            List<DynamicObject> tempList = new ArrayList<>();
            // Elements that are not DynamicObject are dropped; a list left empty is skipped
            // entirely.
            for (Object element : value) {
                if (element instanceof DynamicObject){
                    tempList.add((DynamicObject) element);
                }
            }
            if (CollectionUtils.isEmpty(tempList)) {
                return;
            }
            // Each list is keyed by its first element's entity name, so if two source lists hold
            // the same entity, the one iterated later replaces the earlier.
            String name = tempList.get(0).getDataEntityType().getName();
            result.put(name, tempList);
        });
        return result;
    }

    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.execute start");
        Map<String, Object> result = null;
        try {
            // 获取当前表头数据
            DynamicObject data = executeData.get(0);
            // Only the first row of executeData is synchronised; an empty list fails here and is
            // rethrown as a business error.
            result = SyncPersonServiceHelper.synchroInfo(data, commonParams, taskDataMap);
        } catch (KDException ex) {
            LOGGER.info("[colla][sinsur] invoke mservice KDException.", ex);
            // Any KDException from the call is reported to the user as the social insurance
            // application not being found.
            throw new KDBizException(ex, new ErrorCode("CloudCollaSInsurFileDataAssemblePlugin_execute_1",
                ResManager.loadKDString("未找到中国社保应用，请联系管理员。", "CloudCollaSInsurFileDataAssemblePlugin_0", "sit-hcsi-formplugin")));
        } catch (Exception ex) {
            // 其他应用异常
            LOGGER.info("[colla][sinsur] invoke mservice error.", ex);
            // Other failures keep their own message in the business error.
            throw new KDBizException(ex, new ErrorCode("CloudCollaSInsurFileDataAssemblePlugin_execute_2", ex.getMessage()));
        }

        // The response map must contain an int "code"; anything other than 200 raises its
        // "errorMsg".
        int code = (int)result.get("code");
        if (SUCCESS_CODE != code) {
            throw new KDBizException((String)result.get("errorMsg"));
        }

        // 获取接口返回的结果
        List<Map<String, Object>> data = (List<Map<String, Object>>)result.getOrDefault("executeResult", Collections.emptyList());

        // 把接口返回的执行结果按实体编码放入执行上下文的结果中
        Map<String, List<Map<String, Object>>> executeInfoResult = executeInfo.getResult();
        // Rows without an entity number are skipped; the rest are appended, not replaced, so
        // results from several runs accumulate in the context.
        for (Map<String, Object> datum : data) {
            String entityNumber = (String)datum.get("entityNumber");
            if (SITStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            // Keys are lowercased with Locale.ROOT, e.g. "HCSI_SinsurFile" is stored under
            // "hcsi_sinsurfile", so differently cased numbers share one list.
            List<Map<String, Object>> maps = executeInfoResult.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), item -> {
                return new ArrayList<>(10);
            });
            maps.add(datum);
        }
        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }
}
