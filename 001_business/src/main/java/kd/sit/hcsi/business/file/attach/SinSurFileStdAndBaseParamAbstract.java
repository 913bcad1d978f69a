/*
 * Validates parsed social insurance files together with their detail entries and keeps only the
 * files that pass. validateBusiness walks the inherited successSinSurFileBases list and checks
 * each file's own data before each of its detail entries. The first failing check rejects the
 * file, either with an error code set here or through a helper that returns true. The accepted
 * files then replace the inherited list, so later steps see only those.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

/**
 * @Description 社保档案校验接口实现(校验社保档案基础数据和社保档案明细数据)
 */
public abstract class SinSurFileStdAndBaseParamAbstract extends SinSurFileBaseParamAbstract {

    /**
     * 执行业务字段校验
     */
    @Override
    public void validateBusiness() {
        // Accepted files are gathered in a new list that replaces the field only after the loop,
        // so the list being iterated is not changed.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        Set<Long> groupByFileMap = new HashSet<>(this.successSinSurFileBases.size());
        //社保档案校验逻辑
        fileLoop:
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {


            // 每次只处理该档案的第一条数据
            if (!groupByFileMap.add(sinSurFileBase.getSinSurFileId())) {
                continue;
            }

            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            /// 社保档案是否存在校验
            if (sinSurFile == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NOT_EXISTS);
                continue;
            }
            /// 社保标准是否存在校验
            DynamicObject sinSurStd = sinSurFileBase.getSinSurStd();
            if (sinSurStd == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_STD_NOT_EXISTS);
                continue;
            }
            /// BSED不能超过允许的最大日期
            if (sinSurFileBase.getBsed().after(SinSurFileStdServiceHelper.generateBsledDate())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_EXCEED);
                continue;
            }
            /// 社保标准生效日期匹配
            if (!validateSinSurStd(sinSurFileBase.getBsed(), sinSurFileBase.getSinSurStdId()
                    , sinSurFile.getLong("welfarepayer.id"), welfarePayerSinSurStd)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.MIS_MATCH_SIN_SUR_STD);
                continue;
            }


            //获取社保标准的所有福利发放类型
            DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            // Ids of the welfare types the standard allows, used below to reject entries with
            // other types.
            Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
            for (DynamicObject dynamicObject : stdentryentity) {
                sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }
            Set<Long> welfareTypeIds = new HashSet<>(sinSurFileBase.getSinSurBases().size());
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                DynamicObject welfareTypeDynamicObject = sinSurBase.getWelfareType();
                /// 福利发放类型是否存在校验
                if (welfareTypeDynamicObject == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_NOT_EXISTS);
                    // Any failing entry rejects the whole file; continue fileLoop skips the file's
                    // remaining entries and the add at the end.
                    continue fileLoop;
                }
                Long welfareTypeId = sinSurBase.getWelfareTypeId();
                /// BSED不能超过允许的最大日期
                if (sinSurBase.getBsed().after(SinSurFileStdServiceHelper.generateBsledDate())) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_EXCEED);
                    continue fileLoop;
                }
                /// 福利发放类型必须包含在社保标准中
                if (!sinSurStdWelfareTypeIds.contains(welfareTypeId)) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NOT_CONTAINS_WELFARE_TYPE);
                    continue fileLoop;
                }
                /// 福利发放类型唯一性校验
                if (!welfareTypeIds.add(welfareTypeId)) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.REPEAT_WELFARE_TYPE);
                    continue fileLoop;
                }
                /// 生效日期必须是相同的
                Date sinSurFileBaseBsed = sinSurBase.getBsed();
                // Date.equals compares exact milliseconds, so the entry's date must match the
                // file's date to the millisecond.
                if (!sinSurFileBase.getBsed().equals(sinSurFileBaseBsed)) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SAME_BSED);
                    continue fileLoop;
                }
                String description = sinSurBase.getDescription();
                // 一般说明不能超过100个字符长度
                if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DESCRIPTION_OVER_SIZE);
                    continue fileLoop;
                }
                // 保险属性有效性校验
                if (validateInSurAnceProp(sinSurBase, sinSurFileBase)) {
                    continue fileLoop;
                }
                // 保险属性必录项校验
                if (validateMustInputInSurAnceProp(sinSurBase, sinSurFileBase)) {
                    continue fileLoop;
                }
                // 截断码校验
                if (getTruncationCode(sinSurBase, sinSurFileBase)) {
                    continue fileLoop;
                }
                // 保险属性值长度校验
                if (validateInsurancePropValueLength(sinSurBase, sinSurFileBase)) {
                    continue fileLoop;
                }
            }
            // Reached only when every entry of the file has passed.
            successSinSurFileBases.add(sinSurFileBase);
        }
        // 更新成功数据集合
        this.successSinSurFileBases = successSinSurFileBases;
    }
}
