/*
 * Checks imported historical welfare-type rows against stored records and keeps only the file
 * bases that pass every check. allSinSurFileBases, filled by the Excel subclass in extractParam,
 * maps each file number to stored records split by Boolean: TRUE for current insured bases, FALSE
 * for their historical versions. validateBusiness reads it to find the version in force at each
 * row's bsed and that version's social insurance standard. getSinSurStdIds reads the same FALSE
 * lists to gather standard ids for one batch query.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

/**
 * 历史险种参数抽象
 */
public abstract class HisChangeSinSurBaseParamAbstract extends SinSurFileBaseParamAbstract {
  private static final Log LOGGER = LogFactory.getLog(HisChangeSinSurBaseParamAbstract.class);
  /**
   * A missing TRUE or FALSE list for a file is reported as SIN_SUR_FILE_BASE_NOT_EXISTS or
   * HIS_SIN_SUR_FILE_BASE_NOT_EXISTS respectively.
   */
  protected Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases;

  /**
   * 数据校验
   */
  @Override
  public void validateBusiness() {
    List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
    // Tracks welfare type ids already seen per file id across all file bases in this run; e.g. two
    // rows both naming file id 5 with type 9: the first adds 9 to file 5's set, the second's add
    // returns false and fails as FILE_REPEAT_WELFARE_TYPE.
    Map<Long, Set<Long>> sinSurFileWelfareTypes = new HashMap<>(this.successSinSurFileBases.size());
    // 校验失败的数据不加入成功列表
    sinSurFileLoop:
    for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
      for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
        DynamicObject sinSurFile = sinSurBase.getSinSurFile();
        if (sinSurFile == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS);
          // Any failed check marks the whole file base with its error and jumps to the next file
          // base, so it is never added to the success list below.
          continue sinSurFileLoop;
        }
        Long sinSurFileId = sinSurBase.getSinSurFileId();
        // As with a missing file, a status other than "C" reports SIN_SUR_FILE_NO_STATUS.
        if (!HRStringUtils.equals("C", sinSurFile.getString("status"))) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS);
          continue sinSurFileLoop;
        }
        DynamicObject welfareType = sinSurBase.getWelfareType();
        if (welfareType == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_NOT_EXISTS);
          continue sinSurFileLoop;
        }
        Long welfareTypeId = sinSurBase.getWelfareTypeId();
        Set<Long> sinSurFileWelfareTypeIds = sinSurFileWelfareTypes.getOrDefault(sinSurFileId, new HashSet<>(16));
        if (!sinSurFileWelfareTypeIds.add(welfareTypeId)) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.FILE_REPEAT_WELFARE_TYPE);
          continue sinSurFileLoop;
        }
        // The pair stays registered even if this row fails a later check, so later rows for the
        // same file and type still count as repeats.
        sinSurFileWelfareTypes.put(sinSurFileId, sinSurFileWelfareTypeIds);
        // 生效日期校验
        if (sinSurBase.getBsed().after(SinSurFileStdServiceHelper.generateBsledDate())) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_EXCEED);
          continue sinSurFileLoop;
        }
        // 描述长度为100
        String description = sinSurBase.getDescription();
        // Null or empty descriptions pass; length is measured after trimming, so 100 characters
        // plus surrounding spaces still passes.
        if (HRStringUtils.isNotEmpty(description) && description.trim().length() > 100) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DESCRIPTION_OVER_SIZE);
          continue sinSurFileLoop;
        }
        Map<Boolean, List<DynamicObject>> DBSinSurFileBases = allSinSurFileBases.get(sinSurFile.getString("number"));
        //当前参保险种
        List<DynamicObject> currentSinSurFileBases = DBSinSurFileBases.get(Boolean.TRUE);
        if (currentSinSurFileBases == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASE_NOT_EXISTS);
          continue sinSurFileLoop;
        }
        //参保险种
        DynamicObject currentSinSurFileBase = getSinSurBase(welfareType.getLong("id"), currentSinSurFileBases);
        if (currentSinSurFileBase == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASE_NOT_EXISTS);
          continue sinSurFileLoop;
        }
        //基准生效日期不能小于参保险种生效日期
        Date bsed = sinSurBase.getBsed();
        // An equal date passes; only a bsed strictly before firstbsed fails, and firstbsed is
        // passed to the error formatted as yyyy-MM-dd.
        if (bsed.compareTo(currentSinSurFileBase.getDate("firstbsed")) < 0) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED_BEFORE_FIRST_BSED,
                  HRDateTimeUtils.format(currentSinSurFileBase.getDate("firstbsed"), "yyyy-MM-dd"));
          continue sinSurFileLoop;
        }
        List<DynamicObject> currentSinSurFileBaseVersions = DBSinSurFileBases.get(Boolean.FALSE);
        if (currentSinSurFileBaseVersions == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.HIS_SIN_SUR_FILE_BASE_NOT_EXISTS);
          continue sinSurFileLoop;
        }
        // Picks the stored version for this welfare type at the row's bsed and stores it on the
        // row before the property checks below run.
        DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurBase.getBsed(),
                currentSinSurFileBaseVersions, welfareType.getLong("id"));
        if (sinSurFileBaseVersion == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.HIS_SIN_SUR_FILE_BASE_NOT_EXISTS);
          continue sinSurFileLoop;
        }
        sinSurBase.setSinSurFileBaseVersion(sinSurFileBaseVersion);

        // 险种属性校验
        if (validateInSurAnceProp(sinSurBase, sinSurFileBase)) {
          continue sinSurFileLoop;
        }
        //必填属性校验
        if (validateMustInputInSurAnceProp(sinSurBase, sinSurFileBase)) {
          continue sinSurFileLoop;
        }

        // The standard comes from the historical version rather than the current base, and is set
        // on the row before the truncation and length checks.
        DynamicObject sinSurStd = sinSurFileBaseVersion.getDynamicObject("sinsurstd");
        if (sinSurStd == null) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_STD_NO_MATCH_WELFARE, sinSurBase.getSinSurFileNumber(), sinSurBase.getWelfareTypeName());
          continue sinSurFileLoop;
        }
        sinSurBase.setSinSurStd(sinSurStd);

        // 历史险种数据截位处理
        if (getHisSinSurBaseTruncationCode(sinSurBase, sinSurFileBase)) {
          continue sinSurFileLoop;
        }

        //属性值长度限制
        if (validateInsurancePropValueLength(sinSurBase, sinSurFileBase)) {
          continue sinSurFileLoop;
        }
      }
      // Reached only when every SinSurBase of the file base passed.
      successSinSurFileBases.add(sinSurFileBase);
    }
    // Replaces the list it iterated, so later readers of successSinSurFileBases see only file
    // bases that passed here.
    this.successSinSurFileBases = successSinSurFileBases;
    LOGGER.info("validateBusiness success");
  }

  /**
   * 取出所有历史险种版本相关的社保标准
   *
   * @return ids
   */
  protected Set<Long> getSinSurStdIds() {
    // Collects the standard ids of every historical version across all files; null maps, null
    // lists and versions without a standard are skipped, and the set drops ids shared by several
    // versions.
    Set<Long> sinSurStdIds = new HashSet<>(16);
    for (Map.Entry<String, Map<Boolean, List<DynamicObject>>> entry : allSinSurFileBases.entrySet()) {
      Map<Boolean, List<DynamicObject>> value = entry.getValue();
      if (value != null) {
        List<DynamicObject> sinSurFileBaseVersions = value.get(Boolean.FALSE);
        if (sinSurFileBaseVersions != null) {
          for (DynamicObject sinSurFileBaseVersion : sinSurFileBaseVersions) {
            DynamicObject sinSurStd = sinSurFileBaseVersion.getDynamicObject("sinsurstd");
            if (sinSurStd != null) {
              sinSurStdIds.add(sinSurStd.getLong("id"));
            }
          }
        }
      }
    }
    return sinSurStdIds;
  }
}
