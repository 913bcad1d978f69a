/*
 * Runs a batch of social-insurance file standard-setting records through a fixed pipeline.
 * invokeOp converts raw parameter maps into SinSurFileBase objects, checks them, and passes the
 * valid ones to the subclass hooks parseDynamicObject, doInvokeOp and dealResult in that order.
 * The protected helpers build platform DynamicObjects for standard settings and for base records
 * with their insurance-item entries. They also fill audit and extension fields, look up welfare
 * types and existing insured records, and invoke the save or saveafteraudit operations. Failures
 * from every stage collect in the shared sinSurFileBaseResult, which dealResult turns into the
 * response.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class SinSurFileBaseAbstract implements SITBaseConstants {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseAbstract.class);

    /**
     * Not assigned in this class, so it must be set before invokeOp is called. If it is null, the
     * resulting exception is caught and returned as an error result.
     */
    SinSurFileBaseParamService sinSurFileBaseParamService;

    /**
     * Accumulates failed records across all stages. Nothing here resets it, so a reused instance
     * keeps earlier failures.
     */
    protected SinSurFileBaseResult sinSurFileBaseResult = new SinSurFileBaseResult();


    /**
     * Maps welfare type id to insurance property id to a flag that says whether that property
     * takes a numeric value. generateSinSurBaseDynamicObjects reads this map for insured records,
     * so it must be filled for every welfare type and property they use. A missing entry there
     * throws, and the list overload turns that into a failure for the file.
     */
    protected Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = Maps.newHashMapWithExpectedSize(16);

    protected List<DynamicObject> sinSurFiles = Lists.newArrayListWithCapacity(10);
    protected Set<DynamicObject> sinSurStds = Sets.newHashSetWithExpectedSize(16);
    protected Set<DynamicObject> welfareTypes = Sets.newHashSetWithExpectedSize(16);
    protected Map<Long, Map<Long, DynamicObject>> insuranceItemMap = Maps.newHashMapWithExpectedSize(16);

    public static final String UNIQUE_CODE = "uniqueCode";
    public static final String ERROR_CODE = "errorCode";
    public static final String MESSAGE = "message";

    public static final String FILE_NUMBER = "fileNumber";
    public static final String DATA_INDEX = "dataIndex";

    protected List<SinSurFileBase> successSinSurFileBases;

    /**
     * 入口
     *
     * @param params
     * @return
     */
    protected Map<String, Object> invokeOp(List<Map<String, Object>> params) {
        try {
            long startTime = System.currentTimeMillis();

            // The steps below must stay in this order. Conversion and checking split the input,
            // rejected records are merged into the shared result, and only then do the hooks
            // build, persist and report.
            List<SinSurFileBase> sinSurFileBases = sinSurFileBaseParamService.paramConvert(params);

            // 校验参数
            SinSurFileBaseResult sinSurFileBaseResult = sinSurFileBaseParamService.checkParam(sinSurFileBases);
            long paramEndTime = System.currentTimeMillis();
            LOGGER.info("param parse cost time :{}", (paramEndTime - startTime));

            // Merges the checker's rejects into this instance's result so dealResult reports them
            // alongside failures from later stages.
            this.sinSurFileBaseResult.addFailSinSurFileBases(sinSurFileBaseResult.getFailSinSurFileBases());

            List<SinSurFileBase> successSinSurFileBases = sinSurFileBaseResult.getSuccessSinSurFileBases();
            // A null success list ends the run early with a result holding only the rejects. An
            // empty list is not null, so it still goes through every hook.
            if (successSinSurFileBases == null) {
                return dealResult(params.size());
            }

            // 组装DynamicObject
            parseDynamicObject(successSinSurFileBases);
            long parseDynamicObjectEndTime = System.currentTimeMillis();
            LOGGER.info("parseDynamicObject cost time :{}", (parseDynamicObjectEndTime - paramEndTime));

            doInvokeOp();
            long invokeOpEndTime = System.currentTimeMillis();
            LOGGER.info("doInvokeOp cost time :{}", (invokeOpEndTime - parseDynamicObjectEndTime));

            // Passes the original input count, not the number of valid records, so dealResult can
            // relate the outcome to everything submitted.
            Map<String, Object> result = dealResult(params.size());
            long endTime = System.currentTimeMillis();
            LOGGER.info("SinSurFileBaseAbstract#invokeOp cost time :{}", (endTime - startTime));
            return result;

        } catch (Exception exception) {
            LOGGER.error(exception);
            return BaseResult.packageResult(false,
                    SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode(), exception.getMessage(), null);
        }
    }

    /**
     * First hook: turns the checked records into the DynamicObjects that doInvokeOp will persist.
     */
    protected abstract void parseDynamicObject(List<SinSurFileBase> sinSurFileBases);

    /**
     * Second hook, called with no arguments, so it works on state the first hook left in fields of
     * this instance.
     */
    protected abstract void doInvokeOp();

    /**
     * Last hook: builds the response map from the accumulated results, given the total input size.
     */
    protected abstract Map<String, Object> dealResult(int size);

    /**
     * Returns null for an empty collection instead of invoking the operation, so callers must
     * handle a null result. The status option is set only for a non-empty status string.
     */
    protected OperationResult saveDynamicObject(Collection<DynamicObject> newDynamicObject, String status) {
        if (newDynamicObject.size() <= 0) {
            return null;
        }
        DynamicObject[] arraySinSurBase = new DynamicObject[newDynamicObject.size()];

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        if (HRStringUtils.isNotEmpty(status)) {
            operateOption.setVariableValue("status", status);
        }
        return opImpl.localInvokeOperation("save", newDynamicObject.toArray(arraySinSurBase), operateOption);
    }

    /**
     * Runs the platform's "saveafteraudit" operation, as opposed to "save". An empty list returns
     * null without invoking anything.
     */
    protected OperationResult hisChangeSinSurBase(List<DynamicObject> hisChangeDynamicObject) {
        if (hisChangeDynamicObject.size() <= 0) {
            return null;
        }
        DynamicObject[] arraySinSurBase = new DynamicObject[hisChangeDynamicObject.size()];
        return hisChangeSinSurBase(hisChangeDynamicObject.toArray(arraySinSurBase));
    }

    /**
     * Unlike the list overload, this one has no empty check and always invokes the operation.
     */
    protected OperationResult hisChangeSinSurBase(DynamicObject[] dynamicObjects) {
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        return opImpl.localInvokeOperation("saveafteraudit", dynamicObjects, operateOption);
    }

    /**
     * 封装 标准设置DynamicObject
     *
     * @param sinSurFileBase
     * @return
     */
    protected DynamicObject generateSinSurFileStdDynamicObject(SinSurFileBase sinSurFileBase) {
        DynamicObject DBSinSurFileStdVersion = sinSurFileBase.getSinSurFileStd();
        HRBaseServiceHelper sinSurFileStdServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        DynamicObject sinSurFileStd;
        if (DBSinSurFileStdVersion == null) {
            // 新的标准设置
            sinSurFileStd = sinSurFileStdServiceHelper.generateEmptyDynamicObject();
            setCreateBaseFiled(sinSurFileStd);
        } else {
            sinSurFileStd = SinSurFileStdServiceHelper.createChangedDynamicObject(
                    sinSurFileStdServiceHelper, DBSinSurFileStdVersion);
            setUpdateBaseFiled(sinSurFileStd);
        }

        // 预生成标准设置id
        long sinSurFileStdId = DB.genLongId("t_hcsi_sinsurfilestd");
        sinSurFileBase.setPkValue(sinSurFileStdId);
        sinSurFileStd.set("id", sinSurFileStdId);

        if (generateSinSurFileStdDynamicObject(sinSurFileBase, sinSurFileStd)) return null;
        return sinSurFileStd;
    }

    /**
     * Returns true on failure, which is the inverse of the usual convention. On success it
     * replaces the record's sinSurFileStd with the built object, so a second call through the
     * one-argument method would treat it as existing.
     */
    protected boolean generateSinSurFileStdDynamicObject(SinSurFileBase sinSurFileBase,
                                                         DynamicObject sinSurFileStd) {
        sinSurFileStd.set("bsed", sinSurFileBase.getBsed());
        sinSurFileStd.set("bsled", sinSurFileBase.getBsled());
        sinSurFileStd.set("sinsurfile", sinSurFileBase.getSinSurFile());
        sinSurFileStd.set("sinsurstd", sinSurFileBase.getSinSurStd());

        // Extension parameters are the only step here that can fail per record. The failure is
        // recorded against the file rather than thrown, and the standard setting is not attached.
        try {
            setExtparams(sinSurFileStd, sinSurFileBase.getSinSurFileStdExtParams());
        } catch (Exception exception) {
            LOGGER.error("setExtparams exception：", exception);
            setErrorSinSurFileBaseResult(sinSurFileBase, exception.getMessage(),
                    SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
            return true;
        }

        sinSurFileBase.setSinSurFileStd(sinSurFileStd);
        return false;
    }

    /**
     * 封装 基础信息 和保险项目分录DynamicObject
     *
     * @param sinSurBase
     * @return
     */
    protected DynamicObject generateSinSurBaseDynamicObjects(SinSurBase sinSurBase) {
        HRBaseServiceHelper sinSurBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        DynamicObject sinSurFile = sinSurBase.getSinSurFile();
        DynamicObject sinSurStd = sinSurBase.getSinSurStd();
        DynamicObject sinSurFileStd = sinSurBase.getSinSurFileStd();
        DynamicObject welfareType = sinSurBase.getWelfareType();
        Long welfareTypeId = welfareType.getLong("id");

        DynamicObject sinSurBaseDynamicObject = sinSurBaseServiceHelper.generateEmptyDynamicObject();
        setCreateBaseFiled(sinSurBaseDynamicObject);
        sinSurBaseDynamicObject.set("sinsurstd", sinSurStd);
        sinSurBaseDynamicObject.set("sinsurfile", sinSurFile);
        sinSurBaseDynamicObject.set("sinsurfilestd", sinSurFileStd);
        sinSurBaseDynamicObject.set("bsed", sinSurBase.getBsed());
        // A missing end date is replaced by the default from
        // SinSurFileStdServiceHelper.generateBsledDate. The standard-setting builder does not do
        // this.
        sinSurBaseDynamicObject.set("bsled", sinSurBase.getBsled() == null ?
                SinSurFileStdServiceHelper.generateBsledDate() : sinSurBase.getBsled());
        sinSurBaseDynamicObject.set("welfaretype", welfareType);
        sinSurBaseDynamicObject.set("insured", sinSurBase.isInsured());
        sinSurBaseDynamicObject.set("description", sinSurBase.getDescription());
        // Null and 0 both count as absent, so boid and id are set only for real values. Otherwise
        // the empty object's own id is kept.
        if (!longIsEmpty(sinSurBase.getBoId())) {
            sinSurBaseDynamicObject.set("boid", sinSurBase.getBoId());
        }
        if (!longIsEmpty(sinSurBase.getPkValue())) {
            sinSurBaseDynamicObject.set("id", sinSurBase.getPkValue());
        }

        setExtparams(sinSurBaseDynamicObject, sinSurBase.getSinSurFileBaseExtParams());

        // 保险项目分录
        DynamicObjectCollection sinSurBaseEntries = sinSurBaseDynamicObject.getDynamicObjectCollection(
                "entryentity");
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
            Long insuranceTypeId = insuranceItemEntry.getInsurancePropId();
            DynamicObject sinSurBaseEntry = sinSurBaseServiceHelper.generateEmptyEntryDynamicObject(
                    "entryentity");
            DynamicObject insuranceItem = insuranceItemEntry.getInsuranceItem();
            // 保险项目
            sinSurBaseEntry.set("insuranceitem", insuranceItem);

            Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            // 如果参保 保险项目属性 为 数值才赋值
            if (sinSurBase.isInsured() && insuranceTypeAttr.get(insuranceTypeId)) {
                // 保险项目属性值
                String insurancePropValue = insuranceItemEntry.getInsurancePropValue();
                if (HRStringUtils.isNotEmpty(insurancePropValue)) {
                    String truncationCode = insuranceItemEntry.getTruncationCode();
                    // With a truncation code, the text is parsed as a BigDecimal and passed to
                    // TruncationEnum, so non-numeric text throws here. Without a code, the raw
                    // string is stored unparsed.
                    if (HRStringUtils.isNotEmpty(truncationCode)) {
                        // 截位
                        BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(new BigDecimal(insurancePropValue), truncationCode);
                        sinSurBaseEntry.set("numvalue", bigDecimalValue);
                    } else {
                        sinSurBaseEntry.set("numvalue", insurancePropValue);
                    }
                }
            }
            // 保险项目属性
            sinSurBaseEntry.set("insuranceprop", insuranceTypeId);
            // 分录id
            if (!longIsEmpty(insuranceItemEntry.getEntryBoId())) {
                sinSurBaseEntry.set("entryboid", insuranceItemEntry.getEntryBoId());
            }
            sinSurBaseEntries.add(sinSurBaseEntry);
        }
        // Writes back the same collection that received the entries, so each entry is attached
        // exactly once.
        sinSurBaseDynamicObject.set("entryentity", sinSurBaseEntries);
        return sinSurBaseDynamicObject;
    }

    /**
     * list方式 封装 基础信息 和保险项目分录DynamicObject
     *
     * @param sinSurFileBase
     * @param sinSurBases
     * @return
     */
    protected List<DynamicObject> generateSinSurBaseDynamicObjects(SinSurFileBase sinSurFileBase,
                                                                   List<SinSurBase> sinSurBases) {
        List<DynamicObject> saveSinSurBases = new ArrayList<>(sinSurBases.size());
        for (SinSurBase sinSurBase : sinSurBases) {
            try {
                // 封装 基础信息 和保险项目分录DynamicObject
                DynamicObject sinSurBaseDynamicObject = generateSinSurBaseDynamicObjects(sinSurBase);
                saveSinSurBases.add(sinSurBaseDynamicObject);
            } catch (Exception exception) {
                setErrorSinSurFileBaseResult(sinSurFileBase, exception.getMessage(),
                        SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
                return null;
            }
        }
        return saveSinSurBases;
    }

    /**
     * 设置创建人和修改人、创建时间，修改时间
     *
     * @param dynamicObject
     */
    protected void setCreateBaseFiled(DynamicObject dynamicObject) {
        long currUserId = RequestContext.get().getCurrUserId();
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("createtime", new Date());

        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("modifytime", new Date());
    }

    /**
     * 设置修改人、修改时间
     *
     * @param dynamicObject
     */
    protected void setUpdateBaseFiled(DynamicObject dynamicObject) {
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
    }

    /**
     * 设置自定义字段值
     *
     * @param dynamicObject
     * @param extParams
     */
    protected void setExtparams(DynamicObject dynamicObject, Map<String, Object> extParams) {
        if (extParams != null) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> extParamEntry : extParams.entrySet()) {
                for (IDataEntityProperty property : properties) {
                    if (property.getName().equals(extParamEntry.getKey())) {
                        if (property instanceof BasedataProp) {
                            // 基础资料
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(baseEntityId);
                            DynamicObject extDynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                            extDynamicObject.set("id", extParamEntry.getValue());
                            dynamicObject.set(extParamEntry.getKey(), extDynamicObject);
                        } else {
                            dynamicObject.set(extParamEntry.getKey(), extParamEntry.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks only insured base records, in list order, and stops at the first conflict found by
     * SinSurFileStdServiceHelper. It records a REPEAT_INSURED failure with the file number,
     * welfare type name and conflicting record number, then returns that number. Returns null when
     * nothing conflicts.
     */
    protected String validateWelfareTypeInsuredFile(SinSurFileBase sinSurFileBase, Date bsledDate,
                                                    Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases) {

        Date bsed = sinSurFileBase.getBsed();
        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        String sinSurFileNumber = sinSurFile.getString("number");
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        for (SinSurBase sinSurBase : sinSurBases) {
            if (sinSurBase.isInsured()) {
                DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(bsed,
                        sinSurFile, personIndexSinSurBases, sinSurBase.getWelfareTypeId(), bsledDate);
                if (insuredSinSurBase != null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.REPEAT_INSURED,
                            sinSurFileNumber, sinSurBase.getWelfareType().getString("name"),
                            insuredSinSurBase.getString("number"));
                    return insuredSinSurBase.getString("number");
                }
            }
        }
        return null;
    }

    /**
     * For each standard, it gathers the welfare type ids from the standard's entries and the files
     * that use it, then queries existing base records for those files. Results from all standards
     * are merged with putAll, so a file key returned by two standards keeps the later one.
     * sinSurStdMap must contain every standard id in the grouping.
     */
    protected Map<Long, Map<String, List<DynamicObject>>> queryPersonIndexSinSurBases(
            Map<Long, List<SinSurFileBase>> sinSurStdSinSurFileMap,
            Map<Object, DynamicObject> sinSurStdMap) {

        Map<Long, Map<String, List<DynamicObject>>> result = new HashMap<>(sinSurStdSinSurFileMap.size());
        for (Map.Entry<Long, List<SinSurFileBase>> entrySet : sinSurStdSinSurFileMap.entrySet()) {
            Long sinSurStdId = entrySet.getKey();
            DynamicObject sinSurStd = sinSurStdMap.get(sinSurStdId);

            // 标准方案中包含的福利类型
            List<Long> welfareTypeIds = new ArrayList<>(10);
            DynamicObjectCollection stdEntryEntity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject dynamicObject : stdEntryEntity) {
                welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }

            List<DynamicObject> sinSurFiles = new ArrayList<>(entrySet.getValue().size());
            for (SinSurFileBase sinSurFileBase : entrySet.getValue()) {
                sinSurFiles.add(sinSurFileBase.getSinSurFile());
            }

            result.putAll(SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(sinSurFiles,
                    welfareTypeIds));
        }
        return result;
    }

    /**
     * Returns the union of welfare type ids across every given standard, so an id shared by two
     * standards appears once.
     */
    protected Set<Long> getSinSurStdWelfareTypeId(Set<DynamicObject> sinSurStds) {
        Set<Long> allWelfareTypeIds = new HashSet<>(16);
        for (DynamicObject sinSurStd : sinSurStds) {
            DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject dynamicObject : stdentryentity) {
                allWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }
        }
        return allWelfareTypeIds;
    }


    /**
     * Only welfare types with status "C" and enable "1" are returned, so the result can be smaller
     * than the id set. Duplicate objects are collapsed by the HashSet.
     */
    protected Set<DynamicObject> queryWelfareTypesByIds(Set<Long> welfareTypeIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        QFilter welfareTypeIdFilter = new QFilter("id", "in", welfareTypeIds);
        QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] welfareTypes = hrBaseServiceHelper.query(new QFilter[]{welfareTypeIdFilter, sinSurStdStatusFilter, enableFilter});
        return new HashSet<>(Arrays.asList(welfareTypes));
    }

    /**
     * 加入失败列表
     *
     * @param sinSurFileBase
     * @param errorMsg
     * @param errorCode
     */
    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase,
                                                String errorMsg, int errorCode) {
        FailSinSurFileBase failSinSurFileBase = new FailSinSurFileBase(sinSurFileBase, errorMsg, errorCode);
        sinSurFileBaseResult.addFailSinSurFileBase(failSinSurFileBase);
    }

    /**
     * Fills the enum's localized message with MessageFormat, where values replace {0}, {1} and so
     * on in order. For example, REPEAT_INSURED receives the file number, welfare type name and
     * conflicting number as {0} to {2}.
     */
    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase,
                                                SinSurBaseErrorResultEnum sinSurBaseErrorResultEnum,
                                                Object... values) {
        setErrorSinSurFileBaseResult(sinSurFileBase,
                MessageFormat.format(sinSurBaseErrorResultEnum.getErrorMessage().loadKDString(), values),
                sinSurBaseErrorResultEnum.getErrorCode());
    }

    /**
     * Null and 0L are both treated as "no value", so a zero id is never written to an object.
     */
    protected boolean longIsEmpty(Long param) {
        return param == null || param == 0L;
    }
}
