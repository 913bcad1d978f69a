/*
 * Turns request maps into SinSurFileBase objects, each holding a file-standard header and its
 * SinSurBase entries with insurance items, then narrows them through successive checks.
 * validateMustInput keeps only entries with all required ids, dates, flags and items, and stores
 * them in the inherited successSinSurFileBases. extractParam bulk-loads files, standards, welfare
 * types and related settings for those survivors and attaches the matching records to each entry.
 * validateBusiness then drops files whose status does not fit the operation chosen in the
 * constructor. Rejected entries are recorded through setErrorSinSurFileBaseResult rather than
 * thrown, and each step reads what the previous one left, so the calls must run in that order.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class SinSurFileStdAndBaseParamInterfaceImpl extends SinSurFileStdAndBaseParamAbstract implements SinSurFileBaseInterfaceService {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdAndBaseParamInterfaceImpl.class);

    public static final String SAVE_SIN_SUR_FILE_STD_BASES = "saveSinSurFileStdAndBases";
    public static final String HIS_SIN_SUR_FILE_STD_BASES = "hisChangeSinSurFileStdAndBases";
    /**
     * Operation name compared in validateBusiness against SAVE_SIN_SUR_FILE_STD_BASES and
     * HIS_SIN_SUR_FILE_STD_BASES; any other value skips the status filter.
     */
    private String method;

    public SinSurFileStdAndBaseParamInterfaceImpl(String method) {
        this.method = method;
    }

    @Override
    public List<SinSurFileBase> paramConvert(List<Map<String, Object>> params) {
        // One SinSurFileBase is produced per input map, in input order, even when the map carries
        // none of the expected sections.
        List<SinSurFileBase> sinSurFileBases = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            detailParamConvert(sinSurFileBases, param);
        }
        LOGGER.info("paramConvert success");
        return sinSurFileBases;
    }

    private void detailParamConvert(List<SinSurFileBase> sinSurFileBases, Map<String, Object> param) {
        SinSurFileBase sinSurFileBase = new SinSurFileBase();
        // uniqueCode is copied as the raw object, with no conversion.
        sinSurFileBase.setUniqueCode(param.get("uniqueCode"));

        // The header section is optional here; when absent, none of its values are set, and
        // judging them is left to validateMustInput.
        Map<Object, Object> sinSurFileStd = (Map<Object, Object>) param.get("sinSurFileStd");
        if (sinSurFileStd != null) {
            // Typed values pass through BaseDataConverter rather than a plain cast, while the
            // header extension map at the end is cast directly and must already be a Map.
            sinSurFileBase.setSinSurFileId((Long) BaseDataConverter.convert(sinSurFileStd.get("sinSurFileId"), Long.class));
            sinSurFileBase.setBsed((Date) BaseDataConverter.convert(sinSurFileStd.get("bsed"), Date.class));
            sinSurFileBase.setSinSurStdId((Long) BaseDataConverter.convert(sinSurFileStd.get("sinSurStdId"), Long.class));
            sinSurFileBase.setSinSurFileStdExtParams((Map) sinSurFileStd.get("sinSurFileStdExtparams"));
        }
        List<Map<Object, Object>> sinSurFileBaseParams = (List<Map<Object, Object>>) param.get("sinSurFileBases");
        if (sinSurFileBaseParams != null) {
            // Each map in sinSurFileBases becomes one SinSurBase, kept in the same order.
            List<SinSurBase> sinSurBases = new ArrayList<>(sinSurFileBaseParams.size());
            for (Map<Object, Object> sinSurFileBaseParam : sinSurFileBaseParams) {
                SinSurBase sinSurBase = new SinSurBase();
                sinSurBase.setWelfareTypeId((Long) BaseDataConverter.convert(sinSurFileBaseParam.get("welfareTypeId"), Long.class));
                sinSurBase.setBsed((Date) BaseDataConverter.convert(sinSurFileBaseParam.get("bsed"), Date.class));
                sinSurBase.setInsured((Boolean) BaseDataConverter.convert(sinSurFileBaseParam.get("insured"), Boolean.class));
                sinSurBase.setDescription((String) BaseDataConverter.convert(sinSurFileBaseParam.get("description"), String.class));
                // Unlike the header's extension map, the base's extension map goes through the
                // converter.
                sinSurBase.setSinSurFileBaseExtParams((Map) BaseDataConverter.convert(sinSurFileBaseParam.get("sinSurFileBaseExtparams"), Map.class));
                List<Map<Object, Object>> insuranceItemParams = (List<Map<Object, Object>>) sinSurFileBaseParam.get("insuranceItem");
                // A base without an insuranceItem list gets no item entries set here.
                if (insuranceItemParams != null) {
                    List<InsuranceItemEntry> insuranceItemEntry = new ArrayList<>(insuranceItemParams.size());
                    for (Map<Object, Object> insuranceItem : insuranceItemParams) {
                        // Each item object is obtained from the base through
                        // getInsuranceItemEntry, then filled and collected into the new list.
                        InsuranceItemEntry insuranceItemTemp = sinSurBase.getInsuranceItemEntry();
                        insuranceItemTemp.setInsurancePropId((Long) BaseDataConverter.convert(insuranceItem.get("insurancePropId"), Long.class));
                        insuranceItemTemp.setInsurancePropValue((String) BaseDataConverter.convert(insuranceItem.get("insurancePropValue"), String.class));
                        insuranceItemEntry.add(insuranceItemTemp);
                    }
                    sinSurBase.setInsuranceItemEntries(insuranceItemEntry);
                }
                sinSurBases.add(sinSurBase);
            }
            sinSurFileBase.setSinSurBases(sinSurBases);
        }
        sinSurFileBases.add(sinSurFileBase);
    }

    @Override
    public void validateMustInput(List<SinSurFileBase> sinSurFileBases) {
        // Checks run in a fixed order (file id, standard id, date, bases, then per base welfare
        // type, date, insured flag, items, item property ids), and only the first failure per file
        // is recorded. For example, a file whose second base lacks a welfare type id gets one
        // WELFARE_TYPE_ID error and is left out, even though its first base passed.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        // an invalid base entry skips the whole file, so it is not added to the successful ones
        fileLoop:
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            if (longIsEmpty(sinSurFileBase.getSinSurFileId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_ID);
                continue;
            }
            if (longIsEmpty(sinSurFileBase.getSinSurStdId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_STD_ID);
                continue;
            }

            if (sinSurFileBase.getBsed() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED);
                continue;
            }

            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            if (CollectionUtils.isEmpty(sinSurBases)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASES);
                continue;
            }
            // Every base must pass; one failing base rejects the whole file via the labelled
            // continue.
            for (SinSurBase sinSurBase : sinSurBases) {
                if (longIsEmpty(sinSurBase.getWelfareTypeId())) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_ID);
                    continue fileLoop;
                }
                if (sinSurBase.getBsed() == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED);
                    continue fileLoop;
                }
                if (sinSurBase.isInsured() == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURED);
                    continue fileLoop;
                }
                List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
                if (CollectionUtils.isEmpty(insuranceItemEntries)) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_ITEM);
                    continue fileLoop;
                }
                // When this returns true the helper has already recorded the error.
                if (checkInsuranceItemEntry(sinSurFileBase, insuranceItemEntries)) continue fileLoop;
            }
            successSinSurFileBases.add(sinSurFileBase);
        }

        // Replaces the inherited list, so later steps see only entries that passed these checks.
        this.successSinSurFileBases = successSinSurFileBases;
        LOGGER.info("validateMustInput success");
    }

    /**
     * Returns true at the first item whose property id is empty; property values are not checked.
     */
    private boolean checkInsuranceItemEntry(SinSurFileBase sinSurFileBase, List<InsuranceItemEntry> insuranceItemEntries) {
        for (InsuranceItemEntry insuranceItem : insuranceItemEntries) {
            if (longIsEmpty(insuranceItem.getInsurancePropId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.IN_SUR_ANCE_PROP_ID);
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractParam() {
        long startTime = System.currentTimeMillis();
        // Ids are collected into sets so each related record is queried once, however many entries
        // share it.
        Set<Long> sinSurFileIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> sinSurStdIds = Sets.newHashSetWithExpectedSize(16);
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            sinSurFileIds.add(sinSurFileBase.getSinSurFileId());
            sinSurStdIds.add(sinSurFileBase.getSinSurStdId());
        }
        sinSurFiles = this.querySinSurFileByIds(sinSurFileIds);
        sinSurStds = this.querySinSurStdByIds(sinSurStdIds);
        // Welfare type ids come from the loaded standards, not from the request's bases, so a
        // base's welfare type is found below only if one of those standards includes it.
        Set<Long> welfareTypeIds = this.getSinSurStdWelfareTypeId(sinSurStds);
        welfareTypes = this.queryWelfareTypesByIds(welfareTypeIds);
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> welfarePayerIds = Sets.newHashSetWithExpectedSize(16);
        // Person and payer ids are read from the loaded files, not from the request.
        for (DynamicObject sinSurFile : sinSurFiles) {
            personIds.add(sinSurFile.getLong("person.id"));
            welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
        }
        // These results go into inherited fields; no method in this class reads them.
        welfarePayerSinSurStd = SinSurFileStdServiceHelper.queryWelfarePayerSinSurStd(welfarePayerIds);
        placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
        welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
        personVersions = querySinSurPersonVersions(personIds);
        // Collectors.toMap throws IllegalStateException if two loaded records share a primary key.
        Map<Object, DynamicObject> sinSurFileByIdMap = sinSurFiles.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        Map<Object, DynamicObject> welfareTypeMap = welfareTypes.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        Map<Object, DynamicObject> sinSurStdMap = sinSurStds.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            // An id with no loaded record yields null, and that null is attached as is.
            DynamicObject sinSurFile = sinSurFileByIdMap.get(sinSurFileBase.getSinSurFileId());
            sinSurFileBase.setSinSurFile(sinSurFile);
            sinSurFileBase.setSinSurStd(sinSurStdMap.get(sinSurFileBase.getSinSurStdId()));
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                Long welfareTypeId = sinSurBase.getWelfareTypeId();
                sinSurBase.setWelfareType(welfareTypeMap.get(welfareTypeId));
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("extractParam success cost time :{}", endTime - startTime);
    }

    @Override
    public void validateBusiness() {
        // The inherited checks run first, then the status filter narrows successSinSurFileBases
        // further.
        super.validateBusiness();
        switch (method) {
            case SAVE_SIN_SUR_FILE_STD_BASES:
                // Saving accepts only files in status A and history changes only status C; a
                // mismatch records the error specific to that operation.
                validateSinSurFileStatus("A", SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_SAVE);
                break;
            case HIS_SIN_SUR_FILE_STD_BASES:
                validateSinSurFileStatus("C", SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS);
                break;
        }
        LOGGER.info("validateBusiness success");
    }

    private void validateSinSurFileStatus(String status, SinSurBaseErrorResultEnum sinSurFileNoSave) {
        // Builds a fresh list rather than removing while iterating; it relies on extractParam
        // having attached each file record.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            String sinSurFileStatus = sinSurFile.getString("status");
            if (!HRStringUtils.equals(status, sinSurFileStatus)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, sinSurFileNoSave);
                continue;
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
    }
}
