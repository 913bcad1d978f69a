/*
 * Validates social insurance files before save by running four batch checks in a fixed order. The
 * checks cover theory versus actual welfare payer, uniqueness of the file number, uniqueness of
 * the person and welfare payer pair, and agreement of the file's organisation and management
 * region with its welfare payer's. Each check adds fatal errors to the offending entity and
 * carries on, so one entity can collect messages from several checks. The two duplicate checks
 * query stored hcsi_sinsurfile rows whose status is not E, narrowed to current history. They count
 * a match as a conflict only when its boid differs from the entity's own, so re-saving an existing
 * file passes.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileSaveValidator extends AbstractValidator implements SinsurFileConstants {
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch skips every check.
        if (dataEntities != null && dataEntities.length != 0) {
            this.validateWelfarePayer(dataEntities);
            this.validateFileNumber(dataEntities);
            this.validateEmployeeAndWelfarepayer(dataEntities);
            this.validateWelfarePayerOrgAndCountry(dataEntities);
        }
    }

    /**
     * Loads all welfare payers in one query, then compares each file's org.id with its payer's
     * org.id and its manageregion.id with the payer's country.id.
     */
    private void validateWelfarePayerOrgAndCountry(ExtendedDataEntity[] dataEntities) {
        Set<Long> welfarepayerIds = Arrays.stream(dataEntities).map((dataEntity) -> {
            return dataEntity.getDataEntity().getLong("welfarepayer.id");
        }).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObjectCollection welfarepayers = helper.queryOriginalCollection("id,org.id,country.id", (new QFilter("id", "in", welfarepayerIds)).toArray());
        // Maps payer id to payer row; a repeated id keeps the first row.
        Map<Long, DynamicObject> welfarepayerIdMap = (Map)welfarepayers.stream().collect(Collectors.toMap((dataEntity) -> {
            return dataEntity.getLong("id");
        }, (dataEntity) -> {
            return dataEntity;
        }, (oldVal, newVal) -> {
            return oldVal;
        }));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            long welfarepayerId = dataEntity.getDataEntity().getLong("welfarepayer.id");
            DynamicObject welfarepayer = (DynamicObject)welfarepayerIdMap.get(welfarepayerId);
            long welOrgId = welfarepayer.getLong("org.id");
            long welCountryID = welfarepayer.getLong("country.id");
            long orgId = dataEntity.getDataEntity().getLong("org.id");
            long manageregionId = dataEntity.getDataEntity().getLong("manageregion.id");
            // The two comparisons are independent, so one file can receive both messages.
            if (orgId != welOrgId) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案的社保公积金管理组织与实际参保单位的社保公积金管理组织不一致，请调整。", "SinsurFileSaveValidator_12", "sit-hcsi-opplugin"));
            }

            if (welCountryID != manageregionId) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案的社保管理属地与实际参保单位的国家/地区不一致，请调整。", "SinsurFileSaveValidator_13", "sit-hcsi-opplugin"));
            }
        }

    }

    /**
     * Escrow staff must name a theory payer, where id 0 means empty, and it must differ from the
     * actual payer. A theory payer named for other staff must equal the actual payer; an empty one
     * is filled with the actual payer before saving.
     */
    private void validateWelfarePayer(ExtendedDataEntity[] dataEntities) {
        String msg = ResManager.loadKDString("代管员工必须填写“理论参保单位”。", "SinsurFileSaveValidator_9", "sit-hcsi-opplugin");
        String msgNotEqual = ResManager.loadKDString("代管员工的理论参保单位不能等于实际参保单位。", "SinsurFileSaveValidator_10", "sit-hcsi-opplugin");
        String msgEqual = ResManager.loadKDString("非代管员工的理论参保单位应等于实际参保单位。", "SinsurFileSaveValidator_11", "sit-hcsi-opplugin");

        // Example: an escrow file with theory payer 0 fails as missing, and one with theory 7 and
        // actual 7 fails as equal; a non-escrow file with theory 7 and actual 9 fails, while one
        // with theory 0 passes.
        for(int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (dataEntity.getBoolean("isescrowstaff")) {
                Long welfarepayertheoryId = dataEntity.getLong("welfarepayertheory.id");
                if (welfarepayertheoryId == 0L) {
                    this.addFatalErrorMessage(extendedDataEntity, msg);
                } else if (welfarepayertheoryId == dataEntity.getLong("welfarepayer.id")) {
                    this.addFatalErrorMessage(extendedDataEntity, msgNotEqual);
                }
            } else if (dataEntity.getLong("welfarepayertheory.id") != 0L
                    && dataEntity.getLong("welfarepayertheory.id") != dataEntity.getLong("welfarepayer.id")) {
                this.addFatalErrorMessage(extendedDataEntity, msgEqual);
            }
        }

    }

    private void validateFileNumber(ExtendedDataEntity[] dataEntities) {
        if (dataEntities != null && dataEntities.length != 0) {
            HRBaseServiceHelper salaryFileOrm = new HRBaseServiceHelper("hcsi_sinsurfile");
            // Files without a number are left out of the lookup; because the query matches only
            // listed numbers, they later find no stored entry and pass.
            List<String> fileNumbers = new ArrayList(dataEntities.length);

            for(int i = 0; i < dataEntities.length; ++i) {
                ExtendedDataEntity extendedDataEntity = dataEntities[i];
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String fileNumber = dataEntity.getString("number");
                if (SITStringUtils.isNotEmpty(fileNumber)) {
                    fileNumbers.add(fileNumber);
                }
            }

            QFilter fileNumberFilter = new QFilter("number", "in", fileNumbers);
            QFilter statusFilter = new QFilter("status", "!=", "E");
            BaseDataHisHelper.addHisCurrFilter(fileNumberFilter);
            DynamicObject[] queryResult = salaryFileOrm.query("boid,number", new QFilter[]{fileNumberFilter, statusFilter});
            if (queryResult != null && queryResult.length != 0) {
                // Maps each number to its stored boid; if several rows share a number, the last
                // one read wins.
                Map<String, Long> existKeys = new HashMap(queryResult.length);

                for(int i = 0; i < queryResult.length; ++i) {
                    DynamicObject dynamicObject = queryResult[i];
                    existKeys.put(dynamicObject.getString("number"), dynamicObject.getLong("boid"));
                }

                // Only stored rows are compared, so two entities in the same batch are not checked
                // against each other.
                for(int i = 0; i < dataEntities.length; ++i) {
                    ExtendedDataEntity extendedDataEntity = dataEntities[i];
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String key = dataEntity.getString("number");
                    Long fileBoId = dataEntity.getLong("boid");
                    Long dbFileBoId = (Long)existKeys.get(key);
                    // A conflict needs a stored file with this number whose boid is nonzero and
                    // differs from this entity's boid; for example entity boid 100 against stored
                    // boid 200 fails, while entity boid 200 against stored 200 passes.
                    if (dbFileBoId != null && dbFileBoId != 0L && dbFileBoId.compareTo(fileBoId) != 0) {
                        this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("【{0}】已存在，不允许重复创建。", "SinsurFileSaveValidator_1", "sit-hcsi-opplugin", new Object[]{key}));
                    }
                }

            }
        }
    }

    private void validateEmployeeAndWelfarepayer(ExtendedDataEntity[] dataEntities) {
        // An isimport option of 1 selects the message that points users to the file number in the
        // import template; a missing option defaults to empty and counts as not an import.
        String isimport = (String)this.getOption().getVariableValue("isimport", "");
        boolean isImport = SITStringUtils.equals(isimport, "1");
        if (dataEntities != null && dataEntities.length != 0) {
            HRBaseServiceHelper salaryFileOrm = new HRBaseServiceHelper("hcsi_sinsurfile");
            List<Long> personIds = new ArrayList(dataEntities.length);
            List<Long> welfarePayerIds = new ArrayList(dataEntities.length);

            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                personIds.add(dataEntity.getLong("person.id"));
                welfarePayerIds.add(dataEntity.getLong("welfarepayer.id"));
            }

            // The person and payer filters are independent, so the query can return pairs that no
            // entity has; the composite key below limits matches to exact pairs.
            QFilter employeeFilter = new QFilter("person.id", "in", personIds);
            QFilter welfarepayerFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
            QFilter statusFilter = new QFilter("status", "!=", "E");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            BaseDataHisHelper.addHisCurrFilter(employeeFilter);
            DynamicObject[] queryResult = salaryFileOrm.query("boid,person,welfarepayer,welfarepayer.name", new QFilter[]{employeeFilter, welfarepayerFilter, enableFilter, statusFilter});
            if (queryResult != null && queryResult.length != 0) {
                Map<String, Long> existKeys = new HashMap(queryResult.length);

                for (DynamicObject dynamicObject : queryResult) {
                    // The key joins person id and payer id with an underscore, so person 11 with
                    // payer 22 gives 11_22.
                    String key = dynamicObject.getString("person.id") + "_" + dynamicObject.getString("welfarepayer.id");
                    existKeys.put(key, dynamicObject.getLong("boid"));
                }

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String key = dataEntity.getString("person.id") + "_" + dataEntity.getString("welfarepayer.id");
                    Long fileBoId = dataEntity.getLong("boid");
                    Long dbFileBoId = (Long)existKeys.get(key);
                    // The same boid rule as in the file number check applies: a stored file for
                    // this pair with another nonzero boid blocks the save.
                    if (dbFileBoId != null && dbFileBoId != 0L && dbFileBoId.compareTo(fileBoId) != 0) {
                        if (isImport) {
                            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("人员【{0}】在参保单位【{1}】已存在社保档案，不允许重复创建，若需要更新该档案，请在引入模板中填入档案编号。", "SinsurFileSaveValidator_2", "sit-hcsi-opplugin", new Object[]{dataEntity.getString("employee.empnumber"), dataEntity.getString("welfarepayer.name")}));
                        } else {
                            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("人员【{0}】在参保单位【{1}】已存在社保档案，不允许重复创建。", "SinsurFileSaveValidator_14", "sit-hcsi-opplugin", new Object[]{dataEntity.getString("employee.empnumber"), dataEntity.getString("welfarepayer.name")}));
                        }
                    }
                }

            }
        }
    }
}
