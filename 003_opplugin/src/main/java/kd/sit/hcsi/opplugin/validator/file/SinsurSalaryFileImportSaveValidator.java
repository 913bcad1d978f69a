/*
 * Runs real-name verification only for files whose status is "C"; files with any other status are
 * not sent to SinSurPersonCertCommonHelper.verifyCert. If no file in the batch has that status,
 * the method returns without calling the helper. Failed person index ids from the result turn into
 * fatal errors with the shared message. Any exception raised during verification or result
 * handling puts the exception message as a fatal error on every entity in the batch.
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
 * @description: 只有状态为C的档案进行校验，其余状态不做处理。
 */
public class SinsurSalaryFileImportSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SinsurSalaryFileImportSaveValidator.class);


    public SinsurSalaryFileImportSaveValidator() {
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


        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        //收集状态为C的档案
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The literal is compared first, so a null status never matches.
            if ("C".equals(data.getString("status"))) {
                files.add(data);
            }
        }

        // Returning here avoids calling the verification service with an empty list.
        if (files.isEmpty()) {
            return;
        }

        try {

            //实名认证接口
            Map<String, Object> veryfiResult = SinSurPersonCertCommonHelper.verifyCert(files);

            LOGGER.info("SinsurSalaryFileImportSaveValidator filesize: {}", files.size());
            // The whole result map is logged as JSON before it is read.
            LOGGER.info("SinsurSalaryFileImportSaveValidator sinSurImportVerifyCertForApply: {}", JSON.toJSONString(veryfiResult));

            Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
            String message = (String) veryfiResult.get("message");

            // All entities are scanned, not only the "C" ones. A file with another status still
            // fails if it shares a person index id with a failed "C" file.
            for (ExtendedDataEntity dataEntity : dataEntities) {

                Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
                if (failList.contains(pid)) {
                    LOGGER.info("[cert]:validateSinSurSalaryfileImportCert cert fail,pid={}", pid);
                    this.addFatalErrorMessage(dataEntity, message);
                }
            }
        } catch (Exception ex) {
            // The exception message may be null, in which case each entity receives a null
            // message.
            String message = ex.getMessage();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addFatalErrorMessage(dataEntity, message);
            }
        }
    }

}
