/*
 * Turns raw parameter maps into SinSurFileBase objects, drops the ones missing required values,
 * and loads from the database what the later steps need for the ones kept. paramConvert builds the
 * objects. validateMustInput then records errors and stores the survivors in
 * successSinSurFileBases. extractParam reads that list, so the three calls must run in that order.
 * extractParam fills the inherited shared fields (welfare types, files, insurance items, person
 * versions, standard versions) and attaches each base's file and welfare type objects for the
 * steps that follow.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class HisChangeSinSurBaseParamInterfaceImpl extends HisChangeSinSurBaseParamAbstract implements SinSurFileBaseInterfaceService {

    private static final Log LOGGER = LogFactory.getLog(HisChangeSinSurBaseParamInterfaceImpl.class);

    /**
     * Each input map yields one SinSurFileBase holding exactly one SinSurBase, so the result has
     * the same size and order as params. When the "sinSurFileBase" entry converts to null, the
     * base carries only its unique code.
     */
    @Override
    public List<SinSurFileBase> paramConvert(List<Map<String, Object>> params) {
        List<SinSurFileBase> sinSurFileBases = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {

            SinSurFileBase sinSurFileBaseResult = new SinSurFileBase();
            List<SinSurBase> sinSurBases = Lists.newArrayListWithCapacity(10);

            SinSurBase sinSurBase = new SinSurBase();
            sinSurBase.setUniqueCode(param.get("uniqueCode"));
            Map sinSurFileBase = BaseDataConverter.convert(param.get("sinSurFileBase"), Map.class);
            if (sinSurFileBase != null) {
                sinSurBase.setSinSurFileId(BaseDataConverter.convert(sinSurFileBase.get("sinSurFileId"), Long.class));
                sinSurBase.setWelfareTypeId(BaseDataConverter.convert(sinSurFileBase.get("welfareTypeId"), Long.class));
                sinSurBase.setBsed(BaseDataConverter.convert(sinSurFileBase.get("bsed"), Date.class));
                sinSurBase.setInsured(BaseDataConverter.convert(sinSurFileBase.get("insured"), Boolean.class));
                sinSurBase.setDescription(BaseDataConverter.convert(sinSurFileBase.get("description"), String.class));

                // The key is read exactly as written, with a lower-case "p", so callers must send
                // it in that spelling.
                sinSurBase.setSinSurFileBaseExtParams(BaseDataConverter.convert(sinSurFileBase.get("sinSurFileBaseExtparams"), Map.class));
                List<Map<Object, Object>> insuranceItems = BaseDataConverter.convert(sinSurFileBase.get("insuranceItem"), List.class);
                if (insuranceItems != null) {
                    List<InsuranceItemEntry> insuranceItemEntry = new ArrayList<>(insuranceItems.size());
                    for (Map<Object, Object> insuranceItem : insuranceItems) {
                        // Each item's id and value are written into the object returned by
                        // getInsuranceItemEntry on the base, and that object is added to the new
                        // list.
                        InsuranceItemEntry insuranceItemTemp = sinSurBase.getInsuranceItemEntry();
                        insuranceItemTemp.setInsurancePropId(BaseDataConverter.convert(insuranceItem.get("insurancePropId"), Long.class));
                        insuranceItemTemp.setInsurancePropValue(BaseDataConverter.convert(insuranceItem.get("insurancePropValue"), String.class));
                        insuranceItemEntry.add(insuranceItemTemp);
                    }
                    sinSurBase.setInsuranceItemEntries(insuranceItemEntry);
                }
            }
            sinSurBases.add(sinSurBase);
            sinSurFileBaseResult.setSinSurBases(sinSurBases);
            sinSurFileBases.add(sinSurFileBaseResult);
        }
        LOGGER.info("paramConvert success");
        return sinSurFileBases;
    }

    /**
     * File bases for which checkSInsurFileBases records an error are skipped, and the rest, in
     * input order, replace successSinSurFileBases. For example, with three inputs where the second
     * lacks bsed, the list ends up holding the first and third.
     */
    @Override
    public void validateMustInput(List<SinSurFileBase> sinSurFileBases) {
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            boolean complete = checkSInsurFileBases(sinSurFileBase, sinSurBases);
            if (complete) {
                continue;
            }

            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
        LOGGER.info("validateMustInput success");
    }

    /**
     * Returns true as soon as one required value is missing, after recording one error on the file
     * base, so only the first failing check is reported. The checks run in this order: file id,
     * welfare type id, bsed, insured flag, then a non-empty item list in which every item has a
     * property id. False means every base passed.
     */
    private boolean checkSInsurFileBases(SinSurFileBase sinSurFileBase, List<SinSurBase> sinSurBases) {
        for (SinSurBase sinSurBase : sinSurBases) {
            if (longIsEmpty(sinSurBase.getSinSurFileId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_ID);
                return true;
            }
            if (longIsEmpty(sinSurBase.getWelfareTypeId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_ID);
                return true;
            }
            if (sinSurBase.getBsed() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED);
                return true;
            }
            if (sinSurBase.isInsured() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURED);
                return true;
            }
            List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
            // An empty item list is itself an error (INSURANCE_ITEM), so every base that passes
            // has at least one item, each with a property id.
            if (!CollectionUtils.isEmpty(insuranceItemEntries)) {
                for (InsuranceItemEntry insuranceItem : insuranceItemEntries) {
                    if (longIsEmpty(insuranceItem.getInsurancePropId())) {
                        setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.IN_SUR_ANCE_PROP_ID);
                        return true;
                    }
                }
            } else {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_ITEM);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only successSinSurFileBases, so it needs validateMustInput to have run first. Ids are
     * gathered into sets so that each file and welfare type is queried once even when several
     * bases share it.
     */
    @Override
    public void extractParam() {
        long startTime = System.currentTimeMillis();
        //查询参数
        Set<Long> sinSurFileIds = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());
        Set<Long> welfareTypeIds = Sets.newHashSetWithExpectedSize(16);
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            for (SinSurBase sinSurBase : sinSurBases) {
                sinSurFileIds.add(sinSurBase.getSinSurFileId());
                welfareTypeIds.add(sinSurBase.getWelfareTypeId());
            }
        }
        //福利类别
        this.welfareTypes = queryWelfareTypesByIds(welfareTypeIds);
        this.welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        //档案
        this.sinSurFiles = querySinSurFileByIds(sinSurFileIds);
        //属性项目
        this.insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        // Collectors.toMap throws IllegalStateException if two loaded rows share a primary key
        // value. The maps let each base find its file and welfare type without another query.
        Map<Object, DynamicObject> sinSurFileByIdMap = sinSurFiles.stream()
                .collect(Collectors.toMap(DynamicObject::getPkValue, dynamicObject -> dynamicObject));
        Map<Object, DynamicObject> welfareTypeMap = welfareTypes.stream()
                .collect(Collectors.toMap(DynamicObject::getPkValue, dynamicObject -> dynamicObject));
        //这里的数据只有档案id，并没有查出所有数据，需要根据档案id重新关联
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());
        Set<Long> welfarePayerIds = Sets.newHashSetWithExpectedSize(16);
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                // A file id that matched no loaded row leaves the base with a null file, and no
                // person or welfare payer id is collected for it.
                DynamicObject sinSurFile = sinSurFileByIdMap.get(sinSurBase.getSinSurFileId());
                sinSurBase.setSinSurFile(sinSurFile);
                if (sinSurFile != null) {
                    personIds.add(sinSurFile.getLong("person.id"));
                    welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
                }
                Long welfareTypeId = sinSurBase.getWelfareTypeId();
                sinSurBase.setWelfareType(welfareTypeMap.get(welfareTypeId));
            }
        }
        // Person and welfare payer ids come from the loaded files, so this second round of queries
        // can only start after the files have been mapped onto the bases.
        this.placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
        //人员主数据
        this.personVersions = querySinSurPersonVersions(personIds);
        this.allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFiles);

        //参保标准版本
        Set<Long> sinSurStdIds = getSinSurStdIds();
        this.sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);

        // The logged duration covers every query made in this method.
        long endTime = System.currentTimeMillis();
        LOGGER.info("extractParam success cost time :{}", (endTime - startTime));
    }
}
