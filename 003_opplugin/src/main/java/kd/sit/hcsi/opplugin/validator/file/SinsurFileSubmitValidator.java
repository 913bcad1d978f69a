/*
 * Stops submission of social insurance files that have no base setting record. The bill primary
 * keys of the batch are sent in one query to SinSurFileStdServiceHelper.queryFileStd. Any file
 * whose key is missing from the returned map gets the same error, and a null map fails every file.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

/**
 * @Description 社保档案提交操作校验器
 */
public class SinsurFileSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        validateSinsurStd();
    }

    /**
    * @Description 校验档案是否进行了社保标准维护
    */
    private void validateSinsurStd() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // The message is loaded once and reused for every failing entity.
        String errorMsg = ResManager.loadKDString("档案未进行社保基数设置，不允许提交。", "SinsurFileSubmitValidator_1", "sit-hcsi-opplugin", new Object[0]);
        // Assumes each bill primary key is a Long; another key type would fail this cast.
        List<Long> fileIds = Arrays.stream(dataEntities).map((dataEntity1) -> {
            return (Long)dataEntity1.getBillPkId();
        }).collect(Collectors.toList());
        Map<Long, DynamicObject> sinsurFileStdMap = SinSurFileStdServiceHelper.queryFileStd(fileIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // containsKey is given the raw primary key object, which matches the map's Long keys
            // as long as the key is a Long.
            if (null == sinsurFileStdMap || !sinsurFileStdMap.containsKey(dataEntity.getBillPkId())) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }

    }
}
