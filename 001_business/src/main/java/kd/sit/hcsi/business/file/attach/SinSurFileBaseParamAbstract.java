/*
 * Checks social-insurance file base rows that come from an import or an API call, and provides
 * lookups and checks that subclasses share. checkParam runs three abstract steps in a fixed order
 * (mandatory-field check, parameter extraction, business check) and then adds
 * successSinSurFileBases to the shared result object. The protected maps and lists hold welfare
 * types, policy versions, person versions, payer locations and insurance items. Subclasses fill
 * them, and the helper checks here read them; each check records a failure through
 * setErrorSinSurFileBaseResult and returns true to mean the row failed. Query helpers build
 * QFilter conditions and load rows with HRBaseServiceHelper, and the version helpers pick the row
 * whose bsed–bsled range covers a given date.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;

/**
 * Description: 校验用户导入/API参数规则实现公用方法
 */
public abstract class SinSurFileBaseParamAbstract implements SinSurFileBaseParamService, SITBaseConstants {

    private static final Log logger = LogFactory.getLog(SinSurFileBaseAbstract.class);

    //保险类别属性Map（key：字段名，value：保险类别属性）
    public static final Map<String, Long> COLUMN_INSURANCE_TYPE_ATTR_MAP = new HashMap<>(16);

    static {
        // Maps column field names to insurance property ids. In this class's error messages, id
        // 1010 gets the personal contribution base label and any other id gets the company label.
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put("personalcontribution", 1010L);
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put("companycontribution", 1020L);
    }

    //校验通过的信息集合
    protected List<SinSurFileBase> successSinSurFileBases;
    //校验结果
    protected SinSurFileBaseResult sinSurFileBaseResult = new SinSurFileBaseResult();
    //各福利类别是否包含保险类别属性（key：福利类别id，value：（key：保险类别属性，value：是否包含））
    protected Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap;
    //参保档案信息
    protected List<DynamicObject> sinSurFiles;
    //参保人员信息(key：人员id（person.id），value：（key：参保地（placeofwelfare.id），value：参保人员信息版本集合))
    protected Map<Long, Map<Long, List<DynamicObject>>> personVersions;
    //参保政策库信息
    protected List<DynamicObject> sinSurStds;
    //参保政策库信息版本(key:参保政策库id，value：参保政策库版本集合)
    protected Map<Long, List<DynamicObject>> sinSurStdVersions;
    //福利类别信息
    protected List<DynamicObject> welfareTypes;
    //参保地id(key:福利缴纳人id，value：参保地id)
    protected Map<Long, Long> placeOfWelfareIds;
    //福利缴纳人员参保政策信息(key:福利缴纳人员id（welfarepayer.id），value:福利缴纳人员的参保政策列表集合)
    protected Map<Long, List<DynamicObject>> welfarePayerSinSurStd;
    //福利类别下各保险类别属性对应的福利项目(key:福利类别id（welfaretype），value(key:保险类别属性id（insuranceprop.id），value:福利项目信息)
    protected Map<Long, Map<Long, DynamicObject>> insuranceItemMap;

    /**
     * Subclasses see their three hooks in this fixed order, and successSinSurFileBases must be
     * assigned by the end of validateBusiness because it is handed to the result right after.
     */
    @Override
    public SinSurFileBaseResult checkParam(List<SinSurFileBase> sinSurFileBases) {
        //校验必录属性
        validateMustInput(sinSurFileBases);
        //进行参数分组
        extractParam();
        //进行业务参数校验
        validateBusiness();
        // sinSurFileBaseResult is created once per instance, so each call on the same instance
        // returns the same result object.
        sinSurFileBaseResult.addSuccessSinSurFileBasess(successSinSurFileBases);
        return sinSurFileBaseResult;
    }

    /**
     * 进行业务参数校验，如数据库中是否存在此参数
     */
    protected abstract void validateBusiness();

    /**
     * 进行必录字段信息校验
     */
    protected abstract void validateMustInput(List<SinSurFileBase> sinSurFileBases);

    /**
     * 分组抽取分组后的参数
     */
    protected abstract void extractParam();

    /**
     * 校验定调基准参保政策是否包含此参保政策id
     *
     * @param bsed                 参保开始日期
     * @param sinSurStdId          参保政策库信息id
     * @param welfarePayerId       福利缴纳人员id
     * @param welfarePayerSinSurStd 人员的参保政策库集合
     * @return true-包含，false-不包含
     */
    protected boolean validateSinSurStd(Date bsed, Long sinSurStdId, long welfarePayerId, Map<Long, List<DynamicObject>> welfarePayerSinSurStd) {
        // A payer with no reference versions in the map fails at once, without looking at any
        // date.
        List<DynamicObject> coandDimRefVersions = welfarePayerSinSurStd.get(welfarePayerId);
        if (coandDimRefVersions == null) {
            return false;
        }
        // The first version whose inclusive bsed–bsled range covers the start date decides the
        // outcome. Later versions are not examined even if they also cover it, and if no version
        // covers the date the result is false.
        for (DynamicObject coandDimRefVersion : coandDimRefVersions) {
            //找到生效日期范围的定调基准
            if (bsed.compareTo(coandDimRefVersion.getDate("bsed")) >= 0
                    && bsed.compareTo(coandDimRefVersion.getDate("bsled")) <= 0) {
                DynamicObjectCollection mulSinSurStds = coandDimRefVersion.getDynamicObjectCollection("mulsinsurstd");
                //定调基准内的参保政策id集合
                List<Long> sinSurStdIds = new ArrayList<>(mulSinSurStds.size());
                for (DynamicObject mulSinSurStd : mulSinSurStds) {
                    // Each multi-select item's fbasedataid.id is a policy id. For example, items
                    // 11 and 12 with sinSurStdId 12 give true, and with sinSurStdId 13 give false.
                    sinSurStdIds.add(mulSinSurStd.getLong("fbasedataid.id"));
                }
                return sinSurStdIds.contains(sinSurStdId);
            }
        }
        return false;
    }

    /**
     * 校验需要录入的保险类别是否存在
     *
     * @param sinSurBase  需要校验的参保
     * @param sinSurFileBase 导入信息
     * @return true-校验不通过
     */
    protected boolean validateInSurAnceProp(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        //本福利类别是否包含各保险类别属性（key：保险类别属性，value：是否包含）
        Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(sinSurBase.getWelfareTypeId());
        // The property ids come from the helper's map, and insuranceTypeAttr must hold a Boolean
        // flag for each of them because the flag is unboxed directly in the condition.
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        //遍历所有保险类别属性，如果福利类别包含此属性但数据中不存在，则说明参数有误
        for (Map.Entry<String, Long> entrySet : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            //保险类别属性
            Long insurancePropId = entrySet.getValue();
            //本福利类别存在此属性时，数据中也必须存在
            if (insuranceTypeAttr.get(insurancePropId)) {
                // Only the presence of an entry with a matching property id counts here; an empty
                // value still passes this check. For example, if the type flags both 1010 and 1020
                // but the row carries only 1010, the search for 1020 finds nothing and the row
                // fails.
                boolean flag = false;
                //福利数据中此列是否存在
                for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
                    if (insurancePropId.equals(insuranceItemEntry.getInsurancePropId())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    // The first missing property records PARAMS_DEFICIENCY and stops the check, so
                    // at most one failure per row comes from here.
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.PARAMS_DEFICIENCY);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验是否包含必录的保险类别
     *
     * @param sinSurBase  需要校验的参保
     * @param sinSurFileBase 导入信息
     * @return true-校验不通过
     */
    protected boolean validateMustInputInSurAnceProp(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        //保险类别列表
        Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(sinSurBase.getWelfareTypeId());
        // This walks the row's own entries rather than the type's properties, so a flagged
        // property with no entry at all is not caught here; that case belongs to
        // validateInSurAnceProp.
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        //遍历存在的保险类别属性值，如果值为空则说明必录属性未录入，校验不通过
        for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
            Long insurancePropId = insuranceItemEntry.getInsurancePropId();

            // Rows that are not insured may leave values blank. For insured rows, every entry
            // whose property is flagged for the welfare type must carry a non-empty value.
            if (sinSurBase.isInsured() && insuranceTypeAttr.get(insurancePropId)) {
                if (HRStringUtils.isEmpty(insuranceItemEntry.getInsurancePropValue())) {
                    String insuranceTypeName;
                    //如果是个人缴费基数
                    if (insurancePropId == 1010L) {
                        // Only id 1010 gets the personal base label; every other property id falls
                        // through to the company base label.
                        insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseParamAbstract_0", "sit-hcsi-business", new Object[0]);
                    } else {
                        //否则为单位缴费基数
                        insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseParamAbstract_1", "sit-hcsi-business", new Object[0]);
                    }
                    // The welfare type name and the base label are passed as MessageFormat
                    // arguments through the varargs overload.
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_PROP_MUST_INPUT, sinSurBase.getWelfareTypeName(), insuranceTypeName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 对于需要设置截位code参数的，获取每个缴费基数属性对应的截位code
     * 是对已生效参保记录的数据进行校验，并且更新截位code
     *
     * @param sinSurBase    已生效参保
     * @param sinSurFileBase 导入数据
     * @return true-校验不通过
     */
    protected boolean getHisSinSurBaseTruncationCode(SinSurBase sinSurBase,  SinSurFileBase sinSurFileBase) {
        //最新版本的参保档案
        DynamicObject sinSurFile = sinSurBase.getSinSurFile();
        //参保日期
        Date bsed = sinSurBase.getBsed();
        //参保政策库
        return getTruncationCode(sinSurBase, sinSurFileBase, sinSurBase.getSinSurStd(), sinSurFile, bsed);
    }

    /**
     * 判断是否需要进行截位code的获取，并判断缴费基数是否支持进行自动截位
     *
     * @param sinSurBase   参保信息
     * @param sinSurFileBase    导入数据
     * @return true-校验不通过
     */
    protected boolean getTruncationCode(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        //最新版本的参保档案
        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        //参保日期
        Date bsed = sinSurFileBase.getBsed();
        //参保政策库
        return getTruncationCode(sinSurBase, sinSurFileBase, sinSurFileBase.getSinSurStd(), sinSurFile, bsed);
    }

    /**
     * 判断是否需要进行截位code的获取，并判断缴费基数是否支持进行自动截位
     *
     * @param sinSurBase  参保信息
     * @param sinSurFileBase 导入数据
     * @param sinSurStd   参保政策库
     * @param sinSurFile  参保档案
     * @param bsed        参保日期
     * @return true-校验不通过
     */
    private boolean getTruncationCode(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase, DynamicObject sinSurStd, DynamicObject sinSurFile, Date bsed) {
        //参保政策库版本
        DynamicObject sinSurStdVersion = getSinSurStdVersion(sinSurStd, bsed);
        // A person missing from personVersions, or a payer missing from placeOfWelfareIds, only
        // leads to a null person version.
        long welfarePayerId = sinSurFile.getLong("welfarepayer.id");
        //参保地id
        Long placeOfWelfareId = placeOfWelfareIds.get(welfarePayerId);
        //参保人员版本
        DynamicObject sinSurPersonVersion = getSinSurPersonVersion(bsed, placeOfWelfareId, personVersions.get(sinSurFile.getLong("person.id")));
        //福利类别id
        Long welfareTypeId = sinSurBase.getWelfareTypeId();
        // Each entry has its insurance item and truncation code written back onto it, so
        // validateInsurancePropValueLength later reads the code from the entry rather than
        // recomputing it.
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
            Long insuranceTypeId = insuranceItemEntry.getInsurancePropId();
            // If the welfare type has no item map, or the map has no item for this property, the
            // entry ends with a null truncation code.
            Map<Long, DynamicObject> insuranceItemMaps = insuranceItemMap.get(welfareTypeId);
            DynamicObject insuranceItemDynamicObject = null;
            if (insuranceItemMaps != null) {
                insuranceItemDynamicObject = insuranceItemMaps.get(insuranceTypeId);
            }
            //截位code
            String truncationCode = null;
            if (insuranceItemDynamicObject != null) {
                // The matched item is stored on the entry even when the policy version has no
                // truncation setting for it.
                insuranceItemEntry.setInsuranceItem(insuranceItemDynamicObject);
                //福利项目id
                Long insuranceItemId = insuranceItemDynamicObject.getLong("id");
                //包含截位属性，则需要跟随配置
                if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                    //匹配缴纳人维度为标准维度
                    if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                        // Under the standard dimension the code must come from the person version,
                        // so a person version missing for this date and location is an error.
                        if (sinSurPersonVersion == null) {
                            //参保人员信息，错误
                            logger.error("找不到社保人员信息版本");
                            // The NOT_UNIQUENESS message receives the file number and the welfare
                            // type name as arguments.
                            setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NOT_UNIQUENESS, sinSurFile.getString("number"),sinSurBase.getWelfareTypeName());
                            return true;
                        }
                        //取人员档案截位code
                        truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                        //如果人员档案上未设置，则不允许自动截位
                        if (HRStringUtils.isEmpty(truncationCode)) {
                            // A blank code on the person version under the standard dimension is
                            // reported with the same error and arguments as a missing version.
                            setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NOT_UNIQUENESS, sinSurFile.getString("number"),sinSurBase.getWelfareTypeName());
                            return true;
                        }
                    } else {
                        // Outside the standard dimension no null check comes first, so
                        // sinSurPersonVersion may be null when it is passed here with the false
                        // flag.
                        truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                    }
                }
            }
            //设置截位code
            insuranceItemEntry.setTruncationCode(truncationCode);
        }
        // A failure returns midway and leaves later entries with whatever code they held. On
        // success every entry's code has been reassigned, possibly to null.
        return false;
    }

    /**
     * 校验录入的金额（按截位code截位后）整数部分是否超过长度
     *
     * @param sinSurBase   参保信息
     * @param sinSurFileBase 导入数据
     * @return true-校验不通过
     */
    protected boolean validateInsurancePropValueLength(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        //只有缴纳人员才校验此类型
        if (sinSurBase.isInsured()) {
            // The welfare type object is read once and used only for its name in the length error
            // message.
            DynamicObject welfareType = sinSurBase.getWelfareType();
            List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
            for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
                //保险类别id
                Long insuranceTypeId = insuranceItemEntry.getInsurancePropId();
                //截位code
                String truncationCode = insuranceItemEntry.getTruncationCode();
                //填入的缴费基数
                String insurancePropValue = insuranceItemEntry.getInsurancePropValue();
                // Blank values are skipped here and never parsed, so they cannot trigger a format
                // or length failure.
                if (HRStringUtils.isEmpty(insurancePropValue)) {
                    continue;
                }
                BigDecimal bigDecimalValue;
                try {
                    // Any text that BigDecimal cannot parse, such as "12a" or "1,000", fails the
                    // row with NUMBER_FORMAT_EXCEPTION and ends the check.
                    bigDecimalValue = new BigDecimal(insurancePropValue);
                } catch (Exception exception) {
                    logger.error("NUMBER_FORMAT_EXCEPTION：{}", insurancePropValue);
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NUMBER_FORMAT_EXCEPTION);
                    return true;
                }
                //如果按截位code进行截位
                if (HRStringUtils.isNotEmpty(truncationCode)) {
                    // Truncation is applied before measuring, so the length test runs on the
                    // truncated value rather than on the raw input.
                    bigDecimalValue = TruncationEnum.getBigDecimalValue(bigDecimalValue, truncationCode);
                }
                String[] split = bigDecimalValue.toString().split("\\.");
                // The integer part may have at most 11 characters. For example, "12345678901.99"
                // splits to "12345678901" (11 characters) and passes, while "123456789012" (12
                // characters) fails.
                if (split[0].length() > 11) {
                    String insuranceTypeName;
                    //如果是个人缴费基数
                    if (insuranceTypeId == 1010L) {
                        insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseHelper_9", "sit-hcsi-business", new Object[0]);
                    } else {
                        //否则为单位缴费基数
                        insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseHelper_10", "sit-hcsi-business", new Object[0]);
                    }
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_PROP_VALUE_OVER_SIZE, welfareType.getString("name"), insuranceTypeName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 数据库获取参保档案信息
     */
    protected List<DynamicObject> querySinSurFileByIds(Set<Long> sinSurFileIds) {
        //id条件
        QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
        //数据状态条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //未归档的数据
        QFilter statusFilter = new QFilter("status", "!=", "E");
        // Unlike the number lookup, this adds no current-version condition and no permission
        // condition, only id, enable and status.
        return querySinSurFiles(new QFilter[]{sinSurFileIdFilter, enableFilter, statusFilter});
    }

    /**
     * 根据参保档案编码查询参保管理
     * 注：只查询当前版本、未归档、未禁用、在授权范围内的参保档案
     *
     * @param sinSurFileNumbers 参保档案numbers
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> querySinSurFileByNumbers(Set<String> sinSurFileNumbers) {
        // Delegates with a null payer condition, so only the number, enable, current-version,
        // status and permission conditions apply.
        return querySinSurFileByNumbers(sinSurFileNumbers, null);
    }

    /**
     * 根据参保档案编码查询参保管理
     * 注：只查询当前版本、未归档、未禁用、在授权范围内的参保档案
     * 可以增加福利缴纳信息条件，与其他条件同时生效
     *
     * @param sinSurFileNumbers 参保档案numbers
     * @param welfarePayerIdFilter 福利缴纳信息条件
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> querySinSurFileByNumbers(Set<String> sinSurFileNumbers, QFilter welfarePayerIdFilter) {
        //参保档案编码条件
        QFilter sinSurFileNumberFilter = new QFilter("number", "in", sinSurFileNumbers);
        //数据状态条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //当前版本条件
        QFilter versionFilter = new QFilter("iscurrentversion", "=", true);
        //未归档的数据
        QFilter statusFilter = new QFilter("status", "!=", "E");
        //全部筛选条件
        sinSurFileNumberFilter.and(enableFilter);
        // Each condition is chained onto the number filter with and, so the single filter sent to
        // the query carries all of them.
        sinSurFileNumberFilter.and(versionFilter);
        sinSurFileNumberFilter.and(statusFilter);

        //福利缴纳信息条件
        if (welfarePayerIdFilter != null) {
            sinSurFileNumberFilter.and(welfarePayerIdFilter);
        }

        // 获取授权后条件
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("hcsi", "hcsi_sinsurfile", "47150e89000000ac");
        // A null permission result returns an empty list without querying. An empty list adds no
        // restriction, and each non-null filter in it narrows the result further.
        if (authorizedDataRuleQFilters == null) {
            return Lists.newArrayListWithCapacity(10);
        }

        if (authorizedDataRuleQFilters.size() > 0) {
            for (QFilter filter3 : authorizedDataRuleQFilters) {
                if (filter3 != null) {
                    sinSurFileNumberFilter.and(filter3);
                }
            }
        }
        // Every condition is already chained into one filter, so the array holds a single element.
        return querySinSurFiles(new QFilter[]{sinSurFileNumberFilter});
    }

    /**
     * 通过QFilter数组进行数据库查询
     * @param qFilters qFilters
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> querySinSurFiles(QFilter[] qFilters) {
        //查询参保档案
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Only these fields are selected for each file row.
        DynamicObject[] sinSurFiles = fileHelper.query("id,number,person,personindexid,welfarepayer,sinsurstatus,boid," +
                "bsed,bsled,iscurrentversion,status", qFilters);
        // Arrays.asList gives a fixed-size list backed by the query array, so callers cannot add
        // to or remove from it.
        return Arrays.asList(sinSurFiles);
    }

    /**
     * 数据库获取参保政策信息
     */
    protected List<DynamicObject> querySinSurStdByIds(Set<Long> sinSurStdIds) {
        // Only policies among the given ids whose status is C and whose enable flag is 1 are
        // returned.
        QFilter sinSurStdIdFilter = new QFilter("id", "in", sinSurStdIds);
        //参保政策状态条件
        QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
        //数据状态条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        HRBaseServiceHelper sinSurStdHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        // The entry rows and their insurtype are selected because getSinSurStdWelfareTypeId reads
        // insurtype.id from stdentryentity.
        DynamicObject[] sinSurStds = sinSurStdHelper.query("bsed,stdentryentity,stdentryentity.insurtype", new QFilter[]{sinSurStdIdFilter, sinSurStdStatusFilter, enableFilter});
        return Arrays.asList(sinSurStds);
    }

    /**
     * 数据库获定调基准
     *
     * @param coandDimrefIds 定调基准id集合
     * @return DynamicObject集合
     */
    protected List<DynamicObject> queryCoandDimrefByIds(Set<Long> coandDimrefIds) {
        //定调基准id条件
        QFilter coandDimrefIdFilter = new QFilter("id", "in", coandDimrefIds);
        HRBaseServiceHelper coandDimrefHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        // Reference rows are loaded with only their id and their bsed–bsled range.
        DynamicObject[] coandDimrefs = coandDimrefHelper.query("id,bsed,bsled", new QFilter[]{coandDimrefIdFilter});
        return Arrays.asList(coandDimrefs);
    }

    /**
     * 数据库查询福利类别信息
     */
    protected List<DynamicObject> queryWelfareTypesByIds(Set<Long> welfareTypeIds) {
        //福利类别id条件
        QFilter welfareTypeIdFilter = new QFilter("id", "in", welfareTypeIds);
        //福利类别状态条件
        QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
        //数据状态条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The id-based and name-based welfare type lookups share the same status and enable
        // conditions and differ only in the first filter.
        return queryWelfareTypes(new QFilter[]{welfareTypeIdFilter, sinSurStdStatusFilter, enableFilter});
    }

    /**
     * 数据库查询福利类别信息
     *
     * @param welfareTypeNames 福利类别名称
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> queryWelfareTypesByNames(Set<String> welfareTypeNames) {
        //福利类别名称条件
        QFilter welfareTypeNameFilter = new QFilter("name", "in", welfareTypeNames);
        //福利类别状态条件
        QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
        //数据状态条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return queryWelfareTypes(new QFilter[]{welfareTypeNameFilter, sinSurStdStatusFilter, enableFilter});
    }

    /**
     * 通过QFilter数组进行数据库查询福利类别信息
     *
     * @param qFilters qFilters
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> queryWelfareTypes(QFilter[] qFilters) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        // No field list is given, so the helper's default selection decides which welfare type
        // properties are loaded.
        DynamicObject[] welfareTypes = hrBaseServiceHelper.query(qFilters);
        return Arrays.asList(welfareTypes);
    }


    /**
     * 查询参保地人员信息
     *
     * @param personIds          人员id集合
     * @return Map<Long, Map < Long, List < DynamicObject>>> (
     * key:人员(person.id)
     * value:(
     * key:参保地(placeofwelfare.id)
     * value:(
     * List<DynamicObject>)
     * 人员参保信息版本)))
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> querySinSurPersonVersions(Set<Long> personIds) {
        //参保地id集合
        Collection<Long> placeIds = placeOfWelfareIds.values();
        // With no payer locations there is nothing to match against, so an empty map is returned
        // and no query runs.
        if (CollectionUtils.isEmpty(placeIds)) {
            return Maps.newHashMapWithExpectedSize(16);
        }

        return querySinSurPersonVersions(personIds, placeIds);
    }

    /**
     * 查询参保地人员信息
     *
     * @param personIds 人员id集合
     * @param placeIds 参保地id集合
     * @return Map<Long, Map < Long, List < DynamicObject>>> (
     * key:人员(person.id)
     * value:(
     * key:参保地(placeofwelfare.id)
     * value:(
     * List<DynamicObject>)
     * 人员参保信息版本)))
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> querySinSurPersonVersions(Set<Long> personIds, Collection<Long> placeIds) {

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        //人员条件
        QFilter personIdFilter = new QFilter("person", "in", personIds);
        //参保地条件
        QFilter placeOfWelfareIdFilter = new QFilter("placeofwelfare", "in", placeIds);
        //状态条件
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        // All three conditions are chained onto the person filter: person in the ids, data status
        // in the effective statuses, and location in the place ids.
        personIdFilter.and(dataStatusFilter);
        personIdFilter.and(placeOfWelfareIdFilter);
        // Rows are grouped by person id and then by location id. Persons or locations with no rows
        // are absent keys, so lookups return null rather than an empty list; for example, two rows
        // for person 5 at location 9 give {5={9=[r1,r2]}}.
        DynamicObject[] query = hrBaseServiceHelper.query("person.id,placeofwelfare,bsed,bsled,registertype,category", new QFilter[]{personIdFilter});
        //根据人员ID,参保地ID进行分组
        return Arrays.stream(query).collect(Collectors.groupingBy(dy -> dy.getLong("person.id"), Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("placeofwelfare.id"))));
    }

    /**
     * 获得参保政策中所包含的福利类别id
     */
    protected Set<Long> getSinSurStdWelfareTypeId(List<DynamicObject> sinSurStds) {
        // Using a set means a welfare type that appears in several policies or entry rows is
        // collected once.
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
     * 获得参保政策版本信息
     */
    protected DynamicObject getSinSurStdVersion(DynamicObject sinSurStd, Date bsed) {
        // sinSurStdVersions must be filled before this call. A policy with no versions in the map
        // yields null, because getDynamicObjectVersion accepts a null list.
        List<DynamicObject> dynamicObjects = sinSurStdVersions.get(sinSurStd.getLong("id"));
        return getDynamicObjectVersion(dynamicObjects, bsed);
    }

    /**
     * 获得参保人员信息版本信息
     * @param bsed 生效日期
     * @param placeOfWelfareId 参保地id
     * @param personVersions 人员各参保地的信息版本
     * @return DynamicObject
     */
    protected DynamicObject getSinSurPersonVersion(Date bsed, Long placeOfWelfareId, Map<Long, List<DynamicObject>> personVersions) {
        // A person with no rows has no location map and gets null. A location absent from the map
        // also gives null through the version lookup.
        if (personVersions == null) {
            return null;
        }
        List<DynamicObject> dynamicObjects = personVersions.get(placeOfWelfareId);
        return getDynamicObjectVersion(dynamicObjects, bsed);
    }

    /**
     * 根据生效日期获取相应版本
     */
    protected DynamicObject getDynamicObjectVersion(List<DynamicObject> dynamicObjects, Date bsed) {
        //版本的生效开始日期小于等于bsed，且生效结束日期大于等于bsed时，则为此日期对应的版本
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                //参保人员信息的生效开始日期
                Date sinSurPersonBsed = dynamicObject.getDate("bsed");
                //参保人员信息的生效结束日期
                Date sinSurPersonBsled = dynamicObject.getDate("bsled");
                // Both ends of the range are inclusive, so a version that starts or ends exactly
                // on the date matches. When versions overlap, the first one in list order wins.
                if (sinSurPersonBsed.compareTo(bsed) <= 0 && sinSurPersonBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        //未获取到版本
        return null;
    }

    /**
     * 根据福利类别，在人员已生效参保信息中寻找相应的参保信息
     *
     * @param welfareTypeId    福利类别id
     * @param currentSinSurFileBases 人员已生效参保信息
     * @return 对应福利类别的已生效参保信息
     */
    protected DynamicObject getSinSurBase(Long welfareTypeId, List<DynamicObject> currentSinSurFileBases) {
        for (DynamicObject currentSinSurFileBase : currentSinSurFileBases) {
            // getLong returns a primitive, so the Long argument is unboxed and compared by value.
            // The first match is returned, and an empty list or no match gives null.
            if (currentSinSurFileBase.getLong("welfaretype.id") == welfareTypeId) {
                return currentSinSurFileBase;
            }
        }
        return null;
    }


    /**
     * 导入参数异常records
     *
     * @param sinSurFileBase 参保管理信息
     * @param errorMsg          错误信息
     * @param errorCode         错误码
     */
    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, String errorMsg, int errorCode) {
        // Every error overload ends here, wrapping the row, message and code into one failure
        // entry on the shared result.
        FailSinSurFileBase failSinSurFileBase = new FailSinSurFileBase(sinSurFileBase, errorMsg, errorCode);
        sinSurFileBaseResult.addFailSinSurFileBase(failSinSurFileBase);
    }

    /**
     * 导入参数异常records
     *
     * @param sinSurFileBase               福利信息
     * @param sinSurBaseErrorResultEnum 异常类型
     */
    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, SinSurBaseErrorResultEnum sinSurBaseErrorResultEnum) {
        // Java picks this non-varargs overload when only the enum is passed, so the message is
        // loaded as is, without MessageFormat.
        setErrorSinSurFileBaseResult(sinSurFileBase, sinSurBaseErrorResultEnum.getErrorMessage().loadKDString(), sinSurBaseErrorResultEnum.getErrorCode());
    }

    /**
     * 导入参数异常records
     *
     * @param sinSurFileBase               福利信息
     * @param sinSurBaseErrorResultEnum 异常类型
     * @param values                       异常描述参数
     */
    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, SinSurBaseErrorResultEnum sinSurBaseErrorResultEnum, Object... values) {
        // The values fill the message's MessageFormat placeholders in order; for example, a
        // welfare type name and a base label replace {0} and {1}.
        setErrorSinSurFileBaseResult(sinSurFileBase, MessageFormat.format(sinSurBaseErrorResultEnum.getErrorMessage().loadKDString(), values), sinSurBaseErrorResultEnum.getErrorCode());
    }

    protected boolean longIsEmpty(Long param){
        // Both null and 0 count as empty, so an id of 0 is treated the same as a missing one.
        return param == null || param == 0L;
    }

}
