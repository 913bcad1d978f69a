/*
 * Rejects a status change that leaves the social-insurance status as already stored. The ids of
 * all entities are looked up in one SinsurFileServiceHelper.queryFile call, and each submitted
 * sinsurstatus is compared with the stored one. A fatal error is added where the two are equal,
 * with the status shown as a localized label.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

/**
 * 修改社保档案状态校验器
 */
public class SinsurFileChangeStatusValidator extends AbstractValidator implements SinsurFileConstants {

    public SinsurFileChangeStatusValidator() {
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        validateFileNumber(dataEntities);
    }

    private void validateFileNumber(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Ids are gathered for the whole batch so the stored files are fetched in a single query.
        List<Long> fileIds = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            fileIds.add(Long.valueOf(dataEntity.getLong("id")));
        }
        DynamicObject[] queryResult = SinsurFileServiceHelper.queryFile(fileIds);
        // When no stored file is found, every entity passes.
        if (queryResult == null || queryResult.length == 0) {
            return;
        }

        Map<Long, DynamicObject> dbFileMap = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; i++) {
            DynamicObject dynamicObject = queryResult[i];
            dbFileMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long key = dataEntity.getLong("id");
            DynamicObject dbFileDy = dbFileMap.get(key);
            // Entities with no stored file, or with a status that differs from the stored one,
            // pass; only an unchanged status is an error.
            if (dbFileDy == null || !dbFileDy.getString("sinsurstatus").equals(dataEntity.getString("sinsurstatus"))) {
                continue;
            }
            addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("调整后参保状态不能等于当前参保状态【{0}】。",
                    "SinsurFileChangeStatusValidator_0",
                    "sit-hcsi-opplugin",
                    getSinsurStatusDesc(dataEntity.getString("sinsurstatus"))));
        }
    }

    /**
     * Turns the status code into the text shown in the error message.
     */
    private String getSinsurStatusDesc(String sinsurStatus) {
        switch (sinsurStatus) {
            case "normal":
                return ResManager.loadKDString("正常缴纳", "SinsurFileChangeStatusValidator_1",
                        "sit-hcsi-opplugin");
            case "seal":
                return ResManager.loadKDString("停止缴纳", "SinsurFileChangeStatusValidator_2",
                        "sit-hcsi-opplugin");
        }
        // Any code other than normal and seal is shown as the raw code.
        return sinsurStatus;
    }
}
