/*
 * Runs real-name verification for every file in the batch through
 * SinSurPersonCertCommonHelper.verifyCert and reads three entries from the result map. failList
 * holds person index ids, message is one shared error text, and msg is a map of string flags. Each
 * file whose person.personindexid is in failList gets a fatal error with that text. When msg says
 * showMessage is "true", its message is stored in the option variable showWarningTip, so later
 * steps of the same operation can read it.
 */
package kd.sit.hcsi.opplugin.validator.file;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;

/**
 * @description: 进行实名认证校验
 */
public class SinsurPersonCertValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SinsurPersonCertValidator.class);

    public SinsurPersonCertValidator() {
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 校验是否已经实名认证
        this.validateSinSurSalaryFileImportCert(dataEntities);
    }

    // 实名认证 并根据返回结果给出提示
    private void validateSinSurSalaryFileImportCert(ExtendedDataEntity[] dataEntities) {
        // Every file is collected with no status filter, so the whole batch is verified in one
        // call.
        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        //收集待认证的档案
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            files.add(data);
        }

        //实名认证接口
        Map<String, Object> veryfiResult = SinSurPersonCertCommonHelper.verifyCert(files);

        // failList is assumed to be present; the unchecked cast relies on the helper putting a
        // Set<Long> there.
        Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
        String message = (String) veryfiResult.get("message");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
            // Matching is by person, not by file. If two files in the batch belong to the same
            // person and that person failed, both files get the fatal error.
            if (failList.contains(pid)) {
                LOGGER.info("[cert]:validateSinSurSalaryFileImportCert cert fail,pid={}", pid);
                this.addFatalErrorMessage(dataEntity, message);
            }
        }
        // 根据返回结果弹出提示
        Map<String, String> checkCountMap = (Map<String, String>) veryfiResult.get("msg");
        LOGGER.info("SinsurPersonCertValidator sinSurVerifyCertForApply: {}", JSON.toJSONString(checkCountMap));
        String showMessageType = checkCountMap.get("showMessageType");
        // Comparing the literal to the map value means a missing or non-"true" flag simply sets no
        // warning tip.
        if("true".equals(checkCountMap.get("showMessage"))) {
            getOption().setVariableValue("showWarningTip", checkCountMap.get("message"));
        }
    }
}
