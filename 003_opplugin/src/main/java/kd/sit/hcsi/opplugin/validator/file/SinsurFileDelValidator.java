/*
 * Blocks deletion of social-insurance files that already have downstream data. The batch's ids are
 * checked once against files with social-insurance detail data and once against files on a
 * declaration list. Each matching entity gets a fatal error naming its number.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 删除社保档案
 */
public class SinsurFileDelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idList.add(dataEntity.getDataEntity().getLong("id"));
        }
        // Both lookups receive the full id list, one call each rather than one call per file.
        Set<Long> alreadyCalFileIds = SinsurFileServiceHelper.getAlreadyCalFileIds(idList);
        Set<Long> alreadyDclFileIds = SinsurFileServiceHelper.getAlreadyDclFileIds(idList);

        String msg = ResManager.loadKDString("{0}存在社保明细数据，删除失败。", "SinsurFileDelValidator_0",
                "sit-hcsi-opplugin");
        String msg1 = ResManager.loadKDString("{0}存在社保申报名单数据，删除失败。",
                "SinsurFileDelValidator_1", "sit-hcsi-opplugin");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // A file found in both sets gets only the detail-data message, because the
            // declaration-list check is an else branch.
            if (alreadyCalFileIds.contains(id)) {
                addFatalErrorMessage(dataEntity, MessageFormat.format(msg,
                        dataEntity.getDataEntity().getString("number")));
            } else if (alreadyDclFileIds.contains(id)) {
                addFatalErrorMessage(dataEntity, MessageFormat.format(msg1,
                        dataEntity.getDataEntity().getString("number")));
            }
        }
    }
}
