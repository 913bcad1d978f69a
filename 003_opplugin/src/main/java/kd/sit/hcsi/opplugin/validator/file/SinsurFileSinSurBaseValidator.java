/*
 * Checks that the welfare-type periods of a batch of social insurance files do not overlap with
 * other insured files, and reports each conflict on the file it belongs to. For the
 * do_changesinsurstatusconfirm operation, every file's bsled is first overwritten with
 * BaseDataHisHelper.getMaxBsled(), so the overlap check runs against that end date.
 * SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile returns the conflicts keyed by boid.
 * Each entry holds the conflicting hcsi_sinsurbase row and hcsi_sinsurfile record, which supply
 * the welfare type name and file number for the message.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * 社保档案、社保基数子表行行校验器
 *
 */
public class SinsurFileSinSurBaseValidator extends AbstractValidator {


    @Override
    public void validate() {

        // These are the same objects held by dataEntities, in the same order, so the bsled values
        // set below reach the entities being validated.
        List<DynamicObject> sinSurFileDys = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        final String operateKey = getOperateKey();

        // The overwrite must come before the helper call, or the overlap check would still see the
        // old end date.
        if (HRStringUtils.equals("do_changesinsurstatusconfirm", operateKey)) {
            for (DynamicObject sinSurFileDy : sinSurFileDys) {
                sinSurFileDy.set("bsled", BaseDataHisHelper.getMaxBsled());
            }
        }

        // 校验福利类型时间段是否重叠
        Map<Long, Map<String, DynamicObject>> errorSinSurFiles = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(sinSurFileDys);

        // A null map means no conflicts, so no entity gets an error.
        if (errorSinSurFiles == null) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject sinSurFile = dataEntity.getDataEntity();
            // Lookup is by boid, not id, so every entity in the batch that shares a boid with a
            // conflicting file receives the same error.
            Map<String, DynamicObject> errorSinSurFile = errorSinSurFiles.get(sinSurFile.getLong("boid"));
            if (errorSinSurFile != null) {
                //如果失效时间为空，则使用默认失效日期代入后续逻辑
                Date bsled = sinSurFile.getDate("bsled");
                if (bsled == null) {
                    bsled = SinSurFileStdServiceHelper.generateBsledDate();
                }
                // Placeholders: {0} is the file's bsed and {1} its end date, both formatted as
                // yyyy-MM-dd; {2} is the welfare type name and {3} the conflicting file's number.
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("该人员在{0}~{1}时间段内，{2}在档案{3}中已参保，同一险种在相同时间段内只能在一份正常缴纳的档案中参保，请调整后再试。", "SinsurFileSinSurBaseValidator_0", "sit-hcsi-opplugin", new Object[0]),
                        HRDateTimeUtils.format(sinSurFile.getDate("bsed"), "yyyy-MM-dd"),
                        HRDateTimeUtils.format(bsled, "yyyy-MM-dd"),
                        errorSinSurFile.get("hcsi_sinsurbase").getString("welfaretype.name"),
                        errorSinSurFile.get("hcsi_sinsurfile").getString("number")));
            }
        }

    }

}
