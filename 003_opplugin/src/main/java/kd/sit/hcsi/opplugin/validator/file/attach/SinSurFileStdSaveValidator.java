/*
 * Validates saved social insurance standard records for files. Welfare payer ids are gathered from
 * each record's linked sinsurfile, and their standard versions are loaded in one query. For each
 * record, the header is checked first: bsed must be present, must not be after bsled, the standard
 * must be set, and bsed must fall inside a payer version that lists the chosen standard. A record
 * that fails the header check skips its row checks. For each insured row, the code reports a file
 * of the same person already insured for that welfare type in the row's period. When no such file
 * exists, it enforces the required insurance-type fields set for that welfare type. The elapsed
 * time is logged at the end.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

/**
 * 校验生效时间是否在所选的参保标准里，不在则报错
 * 对选中参保的福利类型：
 * 1.若该福利类型已经参保，则报错
 * 2.对各险种是否必填进行判断
 *
 */
public class SinSurFileStdSaveValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(SinSurFileStdSaveValidator.class);

    @Override
    public void validate() {
        // Start time for the cost logged after all records are checked.
        long startTime = System.currentTimeMillis();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        //提取所有的福利payer
        Set<Long> welfarePayerIds = new HashSet<>(dataEntities.length);
        // Using a Set means each distinct payer is queried once, however many records share it.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
            welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
        }

        //查询所有的社保标准
        Map<Long, List<DynamicObject>> welfarePayerSinSurStd = SinSurFileStdServiceHelper.queryWelfarePayerSinSurStd(welfarePayerIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            //校验生效时间是否在所选的参保标准里
            if (!this.validate(dataEntity, welfarePayerSinSurStd)) {
                // A record with a bad header gets exactly one error, and its rows are not checked.
                continue;
            }
            //枚举福利类型
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");

            // Ids come from every row, insured or not, so the settings query covers every row
            // checked below.
            List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
            }

            //批量查询福利险种设置
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap =
                    SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

            DynamicObject sinSurFile = dataEntity.getDataEntity().getDynamicObject("sinsurfile");

            //校验已参保及必填
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (dynamicObject.getBoolean("insured")) {//选中参保
                    //判断是否已经参保
                    long personIndexId = sinSurFile.getLong("personindexid");
                    long sinSurFileId = sinSurFile.getLong("id");
                    // The file id, the person index id, and the row's welfare type and
                    // entrybsed/entrybsled period are passed to the helper. A non-null result is
                    // the conflicting file, whose number is shown in the error.
                    DynamicObject welfareTypeInsuredFile =
                            SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId,
                                    personIndexId, dynamicObject.getLong("welfaretypeid"),
                                    dynamicObject.getDate("entrybsed"),
                                    dynamicObject.getDate("entrybsled"));

                    if (welfareTypeInsuredFile != null) {
                        this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("同时间段内，{0}在人员社保档案：{1}中已参保，请将参保开关关闭。", "SinSurFileStdSaveValidator_0", "sit-hcsi-opplugin", new Object[0]), dynamicObject.getString("welfaretype"), welfareTypeInsuredFile.getString("number")));
                        // After a conflict, the required-field check is skipped for this row only;
                        // the other rows are still checked.
                        continue;
                    }

                    //校验必填
                    validateMustInput(dataEntity, welfareTypeInsuranceTypeAttrMap, dynamicObject);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        log.info("SinSurFileStdSaveValidator Validator cost time :{}", endTime - startTime);
    }


    /**
     * 校验生效时间是否在所选的参保标准里
     */
    private boolean validate(ExtendedDataEntity extendedDataEntity, Map<Long, List<DynamicObject>> welfarePayerSinSurStd) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        Date bsed = dataEntity.getDate("bsed");
        if (bsed == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“生效日期”。", "SinSurFileStdSaveValidator_2", "sit-hcsi-opplugin", new Object[0]));
            return false;
        }
        // A null bsled skips this check, and equal dates pass. Only a start strictly after the end
        // is rejected.
        if (dataEntity.getDate("bsled") != null && dataEntity.getDate("bsed").after(dataEntity.getDate("bsled"))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效时间不能大于失效时间。", "SinSurFileStdSaveValidator_5", "sit-hcsi-opplugin", new Object[0]));
            return false;
        }
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        if (sinSurStd == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“参保标准”。", "SinSurFileStdSaveValidator_3", "sit-hcsi-opplugin", new Object[0]));
            return false;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        // The payer id comes from the linked file, so it matches the keys used in the batch query
        // above.
        if (!validateSinSurStd(bsed, sinSurStd.getLong("id"), sinSurFile.getLong("welfarepayer.id"), welfarePayerSinSurStd)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期与参保标准不匹配，请检查数据重新保存。", "SinSurFileStdSaveValidator_4", "sit-hcsi-opplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验生效时间是否在所选的参保标准里
     */
    protected boolean validateSinSurStd(Date bsed, Long sinSurStdId, long welfarePayerId, Map<Long, List<DynamicObject>> welfarePayerSinSurStd) {
        // A payer with no loaded versions never matches.
        List<DynamicObject> coandDimRefVersions = welfarePayerSinSurStd.get(welfarePayerId);
        if (coandDimRefVersions == null) {
            return false;
        }
        for (DynamicObject coandDimRefVersion : coandDimRefVersions) {
            // Both bounds are inclusive, so a version from day A to day B accepts bsed equal to A
            // or B. The method returns on the first covering version, so later versions that also
            // cover bsed are not consulted.
            if (bsed.compareTo(coandDimRefVersion.getDate("bsed")) >= 0 && bsed.compareTo(coandDimRefVersion.getDate("bsled")) <= 0) {
                DynamicObjectCollection mulSinSurStds = coandDimRefVersion.getDynamicObjectCollection("mulsinsurstd");
                List<Long> sinSurStdIds = new ArrayList<>(mulSinSurStds.size());
                for (DynamicObject mulSinSurStd : mulSinSurStds) {
                    // mulsinsurstd is a multi-select of base data; fbasedataid.id reads the
                    // referenced standard's id from each entry.
                    sinSurStdIds.add(mulSinSurStd.getLong("fbasedataid.id"));
                }
                // The boxed sinSurStdId is compared with equals, so matching is by value.
                return sinSurStdIds.contains(sinSurStdId);
            }
        }

        return false;
    }

    /**
     * Reports every required insurance-type field that is empty on one insured row. Each missing
     * field adds its own error.
     */
    private void validateMustInput(ExtendedDataEntity dataEntity, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject) {
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        DataEntityPropertyCollection entityProperties = dynamicObject.getDynamicObjectType().getProperties();
        // For this welfare type, maps an insurance-type attribute id to whether that attribute is
        // required.
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        // Keys are field names on the row and values are attribute ids. For example, if field X
        // maps to attribute 5, the settings say 5 is required, and X is null on the row, the error
        // reads with the welfare type and X's display name.
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue()) && dynamicObject.get(mapEntry.getKey()) == null) {
                this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("{0}的{1}未填写。", "SinSurFileStdSaveValidator_1", "sit-hcsi-opplugin", new Object[0]), dynamicObject.getString("welfaretype"), ((IDataEntityProperty) entityProperties.get(mapEntry.getKey())).getDisplayName().getLocaleValue()));
            }
        }
    }
}
