/*
 * Saves social insurance files together with their detail records per welfare type, and turns the
 * inherited failure results into a response map. saveSinSurFileStdAndBases keeps the given
 * validation service on the instance and hands the rows to the inherited invokeOp.
 * dealOperationResult maps messages from a failed save back to the input entries by primary key.
 * createDefaultSinSurBases adds entries for welfare types that the standard covers but the parsed
 * input lacks. updateDBSinSurBases does the same by copying stored records instead. Both fill-in
 * helpers find those gaps through getReduceWelfareTypeIds and read the inherited welfareTypes and
 * insuranceItemMap state.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * @Description 社保档案基础接口实现
 */
public abstract class SinSurFileStdAndBaseAbstract extends SinSurFileBaseAbstract implements SinSurFileStdAndBaseService {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdAndBaseAbstract.class);

    /**
     * 保存社会保险档案和社会保险档案明细
     *
     * @param sinSurFileBaseParamService 社保档案抽象校验接口服务
     * @param params                     导入参数
     */
    @Override
    public Map<String, Object> saveSinSurFileStdAndBases(SinSurFileBaseParamService sinSurFileBaseParamService, List<Map<String, Object>> params) {
        // The service is stored before invokeOp runs, so it is already set while the rows are
        // processed; the field keeps it after this call returns.
        this.sinSurFileBaseParamService = sinSurFileBaseParamService;
        return invokeOp(params);
    }

    /**
     * Each failure becomes a map with uniqueCode, message, errorCode, fileNumber and the row index
     * as a string; successful rows add no entries, and totalParam only sizes the list. Both
     * branches return flag true with the INFO status. The message is "fail" when there is at least
     * one failure and "success" when the list is null or empty. Example: failed rows with indexes
     * 3 and 7 give two maps with dataIndex "3" and "7" and the message "fail".
     */
    @Override
    protected Map<String, Object> dealResult(int totalParam) {
        List<FailSinSurFileBase> failSinSurFileBases = sinSurFileBaseResult.getFailSinSurFileBases();
        List<Map<Object, Object>> results = new ArrayList<>(totalParam);
        if (CollectionUtils.isNotEmpty(failSinSurFileBases)) {
            for (FailSinSurFileBase failSinSurFileBase : failSinSurFileBases) {
                Map<Object, Object> result = new HashMap<>(16);
                result.put("uniqueCode", failSinSurFileBase.getSinSurFileBase().getUniqueCode());
                result.put("message", failSinSurFileBase.getErrorMsg());
                result.put("errorCode", failSinSurFileBase.getErrorCode());
                result.put("fileNumber", failSinSurFileBase.getSinSurFileBase().getSinSurFileNumber());
                result.put("dataIndex", String.valueOf(failSinSurFileBase.getSinSurFileBase().getRowIndex()));
                results.add(result);
            }
            return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), failSinSurFileBases.size() == 0 ? "success" : "fail", results);
        }
        return BaseResult.packageResult(true, ResultStatusEnum.INFO.getCode(), "success", results);
    }

    /**
     * 执行保存操作结果处理
     *
     * @param sinSurFileBases 社保档案
     * @param operationResult 执行结果
     */
    protected void dealOperationResult(List<SinSurFileBase> sinSurFileBases, OperationResult operationResult) {
        // Nothing is recorded when the result is null or reports success.
        if (operationResult != null && !operationResult.isSuccess()) {
            // Inputs are indexed by primary key so that each operation message can find its row;
            // Collectors.toMap throws IllegalStateException if two inputs share a key.
            Map<Object, SinSurFileBase> paramsMap = sinSurFileBases.stream().collect(Collectors.toMap(SinSurFileBase::getPkValue, sinSurFileBase -> sinSurFileBase));
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                SinSurFileBase sinSurFileBase = paramsMap.get(iOperateInfo.getPkValue());
                // Every error or validation message is recorded against the matching input with
                // the EXCEPTION error code, whatever the message says.
                setErrorSinSurFileBaseResult(sinSurFileBase, iOperateInfo.getMessage(), SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
            }
        }
    }


    /**
     * 创建默认的社保档案
     *
     * @param sinSurFileBase 社保档案封装实体
     */
    protected void createDefaultSinSurBases(SinSurFileBase sinSurFileBase) {
        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        DynamicObject sinSurFileStd = sinSurFileBase.getSinSurFileStd();
        DynamicObject sinSurStd = sinSurFileBase.getSinSurStd();
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        // This is the standard's welfare types minus those already parsed. It is computed once
        // before the loop, so the defaults appended below do not change it. Example: standard
        // types {1, 2, 3} and parsed types {2} give {1, 3}, so two default entries are appended.
        Set<Long> sinSurStdWelfareTypeIds = getReduceWelfareTypeIds(sinSurFileBase, sinSurFileBase.getSinSurStd());
        //福利发放类型对象映射
        Map<Object, DynamicObject> welfareTypeMap = welfareTypes.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, welfareType -> welfareType));
        for (Long sinSurStdWelfareTypeId : sinSurStdWelfareTypeIds) {
            SinSurBase sinSurBase = new SinSurBase();
            sinSurBase.setSinSurFile(sinSurFile);
            sinSurBase.setSinSurStd(sinSurStd);
            sinSurBase.setSinSurFileStd(sinSurFileStd);
            sinSurBase.setWelfareType(welfareTypeMap.get(sinSurStdWelfareTypeId));
            sinSurBase.setBsled(sinSurFileBase.getBsled());
            sinSurBase.setBsed(sinSurFileBase.getBsed());
            // Default entries are marked not insured and take both bsed and bsled from the parsed
            // file.
            sinSurBase.setInsured(Boolean.FALSE);
            List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
            // One item entry is made per entry of FILED_INSURANCE_TYPE_ATTR_MAP, with the map
            // value as the insurance property id. An insurance item is attached only when
            // insuranceItemMap holds one for both this welfare type and that property id;
            // otherwise the entry has none.
            for (Map.Entry<String, Long> entry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                Long insuranceTypeId = entry.getValue();
                InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                insuranceItemEntry.setInsurancePropId(insuranceTypeId);
                Map<Long, DynamicObject> insuranceItems = insuranceItemMap.get(sinSurStdWelfareTypeId);
                if (insuranceItems != null) {
                    DynamicObject insuranceItem = insuranceItems.get(insuranceTypeId);
                    if (insuranceItem != null) {
                        insuranceItemEntry.setInsuranceItem(insuranceItem);
                    }
                }
                insuranceItemEntries.add(insuranceItemEntry);
            }
            sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
            // Appended to the list obtained from getSinSurBases at the start of the method.
            sinSurBases.add(sinSurBase);
        }
    }

    /**
     * 根据系统已有的社保档案明细，补充未解析到的福利发放类型的社保档案明细
     *
     * @param allSinSurFileBases 系统全部的社保档案，按照社保档案编号分组
     * @param sinSurFileBase     社保档案解析信息
     */
    protected void updateDBSinSurBases(Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases, SinSurFileBase sinSurFileBase) {
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        // Only welfare types that are in the standard but missing from the parsed entries are
        // copied from stored data.
        Set<Long> sinSurStdWelfareTypeIds = getReduceWelfareTypeIds(sinSurFileBase, sinSurFileBase.getSinSurStd());
        // Stored records are looked up by the file's number and then by the Boolean.TRUE group,
        // and the code expects both lookups to succeed.
        List<DynamicObject> dynamicObjects = allSinSurFileBases.get(sinSurFileBase.getSinSurFile().getString("number")).get(Boolean.TRUE);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long welfareTypeId = dynamicObject.getLong("welfaretype.id");
            if (sinSurStdWelfareTypeIds.contains(welfareTypeId)) { //只过滤没有解析到的福利发放类型
                SinSurBase sinSurBase = new SinSurBase();
                sinSurBase.setSinSurFile(dynamicObject.getDynamicObject("sinsurfile"));
                sinSurBase.setSinSurStd(dynamicObject.getDynamicObject("sinsurstd"));
                sinSurBase.setSinSurFileStd(dynamicObject.getDynamicObject("sinsurfilestd"));
                sinSurBase.setWelfareType(dynamicObject.getDynamicObject("welfaretype"));
                // A copy takes bsed from the parsed file, while bsled, the insured flag and the
                // description come from the stored record.
                sinSurBase.setBsed(sinSurFileBase.getBsed());
                sinSurBase.setBsled(dynamicObject.getDate("bsled"));
                sinSurBase.setInsured(dynamicObject.getBoolean("insured"));
                sinSurBase.setDescription(dynamicObject.getString("description"));
                List<InsuranceItemEntry> insuranceItemEntries = new ArrayList<>(10);
                // Each stored entry row is carried over with its property id, numvalue as the
                // property value, and its insurance item.
                for (DynamicObject object : dynamicObject.getDynamicObjectCollection("entryentity")) {
                    InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                    insuranceItemEntry.setInsurancePropId(object.getLong("insuranceprop.id"));
                    insuranceItemEntry.setInsurancePropValue(object.getString("numvalue"));
                    insuranceItemEntry.setInsuranceItem(object.getDynamicObject("insuranceitem"));
                    insuranceItemEntries.add(insuranceItemEntry);
                }
                sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                sinSurBases.add(sinSurBase);
            }
        }
    }

    /**
     * 获取需要减少的福利发放类型集合，对比社保标准明细和社保档案解析
     *
     * @param sinSurFileBase 社保档案
     * @param sinSurStd      社保标准
     * @return 返回删除的福利发放类型集合，为空表示没有删除的
     */
    protected Set<Long> getReduceWelfareTypeIds(SinSurFileBase sinSurFileBase, DynamicObject sinSurStd) {
        // 获取社保标准中的福利发放类型（Key）
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        // The result is a set difference: standard welfare type ids minus the parsed entries' ids.
        // Parsed types that are absent from the standard never appear in it, and an empty set
        // means the parsed entries cover the standard. Example: standard {10, 20} and parsed {20,
        // 30} give {10}.
        Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id")); // 保险类型id，即福利发放类型id
        }
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        Set<Long> welfareTypeIds = new HashSet<>(sinSurBases.size());
        // 获取社保档案中的福利发放类型
        for (SinSurBase sinSurBase : sinSurBases) {
            // Each parsed entry needs a non-null welfare type object here, because its id is read
            // from that object.
            welfareTypeIds.add(sinSurBase.getWelfareType().getLong("id"));
        }
        // 获取需要删除的Key为标准中多出来的福利发放类型
        // sinSurStdWelfareTypeIds 为社保标准中的福利发放类型
        // welfareTypeIds 为社保档案中的福利发放类型
        sinSurStdWelfareTypeIds.removeAll(welfareTypeIds);
        return sinSurStdWelfareTypeIds;
    }

    /**
     * 获取需要减少的福利发放类型集合，对比已有社保档案明细和社保档案解析
     *
     * @param sinSurFileBase 社保档案
     * @param sinSurFileBases 社保档案明细
     * @return 返回删除的福利发放类型集合，为空表示没有删除的
     */
    protected Set<Long> getReduceWelfareTypeIds(SinSurFileBase sinSurFileBase, List<DynamicObject> sinSurFileBases) {
        // Same difference, but the reference side is the stored records' welfaretype.id values,
        // and parsed ids come from getWelfareTypeId. Duplicates on either side collapse in the
        // sets.
        Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(sinSurFileBases.size());
        // 获取已有社保档案明细中的福利发放类型（Key）
        for (DynamicObject dynamicObject : sinSurFileBases) {
            sinSurStdWelfareTypeIds.add(dynamicObject.getLong("welfaretype.id"));
        }
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        Set<Long> welfareTypeIds = new HashSet<>(sinSurBases.size());
        // 获取社保档案中的福利发放类型
        for (SinSurBase sinSurBase : sinSurBases) {
            welfareTypeIds.add(sinSurBase.getWelfareTypeId());
        }
        // 获取需要删除的Key为已有社保档案明细中多出来的福利发放类型
        // sinSurStdWelfareTypeIds 为数据库的社保档案中福利发放类型
        // welfareTypeIds 为社保档案中的福利发放类型
        sinSurStdWelfareTypeIds.removeAll(welfareTypeIds);
        return sinSurStdWelfareTypeIds;
    }

}
