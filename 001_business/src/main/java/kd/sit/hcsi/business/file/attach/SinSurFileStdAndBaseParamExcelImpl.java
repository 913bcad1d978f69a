/*
 * Turns the rows of a social insurance file import sheet into SinSurFileBase objects, screens them
 * and loads the records they refer to. The steps run in a fixed order: paramConvert builds the
 * rows and collects welfare payer ids, and validateMustInput keeps the complete rows in the
 * inherited successSinSurFileBases list. extractParam then queries files, standards, coandDimref
 * records, welfare types and related settings for those rows and attaches them. validateBusiness
 * runs last, because its date check reads the coandDimref that extractParam attached. The
 * welfarePayerIds set carries state from paramConvert to extractParam.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * <p>社保档案导入业务参数转换实现
 */
public class SinSurFileStdAndBaseParamExcelImpl extends SinSurFileStdAndBaseParamAbstract implements SinSurFileBaseExcelService {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdAndBaseParamExcelImpl.class);

    /**
     * 福利费支付单位所有id
     */
    private Set<Long> welfarePayerIds = Sets.newHashSetWithExpectedSize(16);

    /**
     * <p>参数转换
     */
    @Override
    public List<SinSurFileBase> paramConvert(List<Map<String, Object>> params) {
        // Each input map becomes one SinSurFileBase, in input order, whatever the map holds.
        // Missing or empty fields are left for validateMustInput to catch. This method does no
        // checking of its own.
        List<SinSurFileBase> sinSurFileBases = Lists.newArrayListWithCapacity(10);
        for (Map<String, Object> param : params) {
            SinSurFileBase sinSurFileBase = new SinSurFileBase();
            sinSurFileBase.setRowIndex(BaseDataConverter.convert(param.get("index"), Integer.class));
            sinSurFileBase.setSinSurFileNumber(BaseDataConverter.convert(param.get("sinsurfile.number"), String.class));
            sinSurFileBase.setBsed(BaseDataConverter.convert(param.get("bsed"), Date.class));
            sinSurFileBase.setSinSurStdId(BaseDataConverter.convert(param.get("sinsurstd"), Long.class));
            sinSurFileBase.setCoandDimrefId(BaseDataConverter.convert(param.get("coandDimref"), Long.class));
            // 转换社保福利项
            List<SinSurBase> sinSurBases = convertSinSurBase(param);
            sinSurFileBase.setSinSurBases(sinSurBases);
            sinSurFileBases.add(sinSurFileBase);
            // 收集福利费支付单位id
            welfarePayerIds.add(BaseDataConverter.convert(param.get("welfarepayer"), Long.class));
        }
        LOGGER.info("paramConvert success");
        return sinSurFileBases;
    }

    /**
     * <p>必录字段验证
     */
    @Override
    public void validateMustInput(List<SinSurFileBase> sinSurFileBases) {
        // Rows are checked in a fixed order, and only the first failure is recorded for a row:
        // empty file number, then missing bsed, then no welfare items, then any item with no
        // insured value. Rows that pass replace successSinSurFileBases, so later steps see only
        // them.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        nextFile:
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            if (HRStringUtils.isEmpty(sinSurFileBase.getSinSurFileNumber())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NUMBER_EMPTY);
                continue;
            }
            if (sinSurFileBase.getBsed() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED);
                continue;
            }
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            // 社保福利项为空
            if (CollectionUtils.isEmpty(sinSurBases)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASES);
                continue;
            }
            for (SinSurBase sinSurBase : sinSurBases) {
                // 是否参保必填
                if (sinSurBase.isInsured() == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURED);
                    // A single item without an insured value rejects the whole file row. The
                    // labelled continue skips the rest of that row's items, so no more than one
                    // error is set for the row.
                    continue nextFile;
                }
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
        LOGGER.info("validateMustInput success");
    }

    @Override
    public void validateBusiness() {
        // The inherited checks run first. This method then builds a new success list from the list
        // as it stands after them.
        super.validateBusiness();

        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            // The coandDimref is only set in extractParam, so that step must run first. If no
            // record was found, or the step did not run, the row passes without a date check.
            DynamicObject coanddimRef = sinSurFileBase.getCoandDimref();
            if (coanddimRef != null) {
                // 业务数据日期范围
                Date coanddimRefBsed = coanddimRef.getDate("bsed");
                Date coanddimRefBsled = coanddimRef.getDate("bsled");
                Date bsed = sinSurFileBase.getBsed();
                // The allowed range is inclusive at both ends. For example, a row whose bsed falls
                // one day after the record's bsled gives compareTo > 0, so the row is rejected.
                // The error message carries the file number and both bounds formatted as
                // yyyy-MM-dd.
                if (bsed.compareTo(coanddimRefBsed) < 0 || bsed.compareTo(coanddimRefBsled) > 0) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_EXCEED_BUSINESS,
                            sinSurFileBase.getSinSurFileNumber(),
                            HRDateTimeUtils.format(coanddimRefBsed, "yyyy-MM-dd"),
                            HRDateTimeUtils.format(coanddimRefBsled, "yyyy-MM-dd"));
                    continue;
                }
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
        LOGGER.info("validateBusiness success");
    }

    /**
     * <p>获取基础参数，以备后续使用
     */
    @Override
    public void extractParam() {
        long startTime = System.currentTimeMillis();
        // 导入社保档案的编号
        Set<String> sinSurFileNumbers = Sets.newHashSetWithExpectedSize(16);
        // 提取出的导入社保档案关联的社保标准id
        Set<Long> sinSurStdIds = Sets.newHashSetWithExpectedSize(16);
        // 提取出的导入社保档案关联的coandDimref id
        Set<Long> coandDimrefIds = Sets.newHashSetWithExpectedSize(16);

        // Sets remove duplicate numbers and ids, so each distinct value is queried once, however
        // many rows share it.
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            sinSurFileNumbers.add(sinSurFileBase.getSinSurFileNumber());
            sinSurStdIds.add(sinSurFileBase.getSinSurStdId());
            coandDimrefIds.add(sinSurFileBase.getCoandDimrefId());
        }
        // 福利费支付单位过滤
        QFilter welfarePayerIdFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
        sinSurFiles = querySinSurFileByNumbers(sinSurFileNumbers, welfarePayerIdFilter);

        sinSurStds = querySinSurStdByIds(sinSurStdIds);

        List<DynamicObject> coandDimrefs = queryCoandDimrefByIds(coandDimrefIds);

        Set<Long> welfareTypeIds = getSinSurStdWelfareTypeId(sinSurStds);

        welfareTypes = queryWelfareTypesByIds(welfareTypeIds);

        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);

        // Person ids come from the files that were found, not from the import rows. Rows whose
        // file number did not match add no person.
        for (DynamicObject sinSurFile : sinSurFiles) {
            personIds.add(sinSurFile.getLong("person.id"));
        }

        // These lookups fill inherited fields that later processing can use. All are keyed by
        // payer, welfare type, standard or person ids gathered above.
        welfarePayerSinSurStd = SinSurFileStdServiceHelper.queryWelfarePayerSinSurStd(welfarePayerIds);

        placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);

        welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

        insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);

        sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);

        personVersions = querySinSurPersonVersions(personIds);

        // Collectors.toMap throws IllegalStateException if two queried records share a number or
        // primary key. The queries are therefore expected to return one record per key.
        Map<String, DynamicObject> sinSurFileByNumberMap = sinSurFiles.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject));
        Map<String, DynamicObject> welfareTypeByNumberMap = welfareTypes.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject));

        // 社保标准id->社保标准
        Map<Object, DynamicObject> sinSurStdMap = sinSurStds.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        // coandDimref id->coandDimref
        Map<Object, DynamicObject> coandDimrefMap = coandDimrefs.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            // A row with no match gets null here. The file lookup uses the number, while the
            // standard and coandDimref lookups use the ids parsed from the sheet.
            sinSurFileBase.setSinSurFile(sinSurFileByNumberMap.get(sinSurFileBase.getSinSurFileNumber()));
            sinSurFileBase.setSinSurStd(sinSurStdMap.get(sinSurFileBase.getSinSurStdId()));
            sinSurFileBase.setCoandDimref(coandDimrefMap.get(sinSurFileBase.getCoandDimrefId()));

            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                // Welfare types are matched by the number that convertSinSurBase took from the
                // column prefix.
                sinSurBase.setWelfareType(welfareTypeByNumberMap.get(sinSurBase.getWelfareTypeNumber()));
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("extractParam success cost time :{}", endTime - startTime);
    }

    /**
     * <p>将导入行参数转换为社保福利项，供后续数据检验及数据持久化使用
     */
    private List<SinSurBase> convertSinSurBase(Map<String, Object> param) {
        Map<String, Map<Object, Object>> welfareTypeParams = Maps.newHashMapWithExpectedSize(16);
        // Only columns whose key contains insured, personalcontribution, companycontribution or
        // remarks are used. Each such key must have the form typeNumber.attribute. For example,
        // A.insured and A.remarks both go under A, giving {insured, remarks}.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = BaseDataConverter.convert(entry.getKey(), String.class);
            // 属于社保福利项信息 是否参保,个人缴费,单位缴费,备注
            if ((!key.contains("insured")) && (!key.contains("personalcontribution"))
                    && (!key.contains("companycontribution")) && (!key.contains("remarks"))) {
                continue;
            }
            // 社保福利项按点号分隔
            String[] split = key.split("\\.");
            // Columns for the same type can come in any order. This lookup gets the existing map
            // for the type, or starts a new one, and puts it back once the value is added.
            Map<Object, Object> welfareTypeMap = welfareTypeParams.get(split[0]);
            if (welfareTypeMap == null) {
                welfareTypeMap = Maps.newHashMapWithExpectedSize(16);
            }
            welfareTypeMap.put(split[1], entry.getValue());

            welfareTypeParams.put(split[0], welfareTypeMap);
        }
        List<SinSurBase> sinSurBases = new ArrayList<>(welfareTypeParams.size());
        for (Map.Entry<String, Map<Object, Object>> entry : welfareTypeParams.entrySet()) {
            String key = entry.getKey();
            Map<Object, Object> value = entry.getValue();
            SinSurBase sinSurBase = new SinSurBase();
            sinSurBase.setWelfareTypeNumber(key);
            // Every welfare item takes its start date from the row's bsed, so all items in a row
            // share one date.
            sinSurBase.setBsed(BaseDataConverter.convert(param.get("bsed"), Date.class));
            String insured = BaseDataConverter.convert(value.get("insured"), String.class);
            // An empty value gives null, which validateMustInput reports as the INSURED error.
            // Text equal to the localized resource SinsurBaseImportService_15 gives TRUE, and any
            // other text gives FALSE.
            sinSurBase.setInsured(HRStringUtils.isEmpty(insured) ? null :
                    HRStringUtils.equals(insured, ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business", new Object[0])) ? Boolean.TRUE : Boolean.FALSE);
            sinSurBase.setDescription(BaseDataConverter.convert(value.get("remarks"), String.class));
            // 设置保险项信息
            List<InsuranceItemEntry> insuranceItemEntry = Lists.newArrayListWithCapacity(10);
            // One insurance item is added per entry of COLUMN_INSURANCE_TYPE_ATTR_MAP. The map key
            // names the attribute column to read, and the map value becomes the insurance property
            // id.
            for (Map.Entry<String, Long> insuranceType : COLUMN_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                InsuranceItemEntry insuranceItemTemp = sinSurBase.getInsuranceItemEntry();
                insuranceItemTemp.setInsurancePropId(insuranceType.getValue());
                insuranceItemTemp.setInsurancePropValue(BaseDataConverter.convert(value.get(insuranceType.getKey()), String.class));
                insuranceItemEntry.add(insuranceItemTemp);
            }
            sinSurBase.setInsuranceItemEntries(insuranceItemEntry);
            sinSurBases.add(sinSurBase);
        }
        return sinSurBases;
    }
}
