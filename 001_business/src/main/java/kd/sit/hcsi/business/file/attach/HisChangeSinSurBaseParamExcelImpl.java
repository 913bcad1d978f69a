/*
 * Builds and prepares historical welfare-type change rows from imported spreadsheet data for the
 * inherited validation. paramConvert turns each input map into a file base with one row, and
 * validateMustInput keeps only those whose required fields are present. extractParam batch-loads
 * files, welfare types, persons, stored bases and standards for the kept rows and links each row
 * to its file and welfare type. extractParam reads the list validateMustInput assigns, and the
 * parent's validateBusiness reads what extractParam loads.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 历史险种变更导入
 */
public class HisChangeSinSurBaseParamExcelImpl
        extends HisChangeSinSurBaseParamAbstract
        implements SinSurFileBaseExcelService {

  private static final Log LOGGER = LogFactory.getLog(HisChangeSinSurBaseParamExcelImpl.class);

  /**
   * Needed for the raw Map cast when reading the attribute column.
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<SinSurFileBase> paramConvert(List<Map<String, Object>> params) {
    List<SinSurFileBase> sinSurFileBases = new ArrayList<>(params.size());
    for (Map<String, Object> param : params) {
      // Each input map becomes its own file base holding exactly one SinSurBase, so rows for the
      // same file are not grouped here.
      SinSurFileBase sinSurFileBase = new SinSurFileBase();

      List<SinSurBase> sinSurBases = Lists.newArrayListWithCapacity(10);
      SinSurBase sinSurBase = new SinSurBase();
      sinSurBase.setRowIndex((Integer) BaseDataConverter.convert(param.get("index"), Integer.class));
      sinSurBase.setSinSurFileNumber((String) BaseDataConverter.convert(param.get("sinsurfile.number"), String.class));
      sinSurBase.setWelfareTypeName((String) BaseDataConverter.convert(param.get("welfaretype.name"), String.class));
      sinSurBase.setBsed((Date) BaseDataConverter.convert(param.get("bsed"), Date.class));
      String insured = (String) BaseDataConverter.convert(param.get("insured"), String.class);
      // An empty insured cell leaves insured null, which checkBases rejects as INSURED; text equal
      // to the localized string loaded for "是" gives TRUE and any other text gives FALSE.
      sinSurBase.setInsured(HRStringUtils.isEmpty(insured) ? null : HRStringUtils.equals(insured, ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business")) ? Boolean.TRUE : Boolean.FALSE);
      sinSurBase.setDescription((String) BaseDataConverter.convert(param.get("description"), String.class));
      sinSurBase.setAttribute((Map) BaseDataConverter.convert(param.get("attribute"), Map.class));

      List<InsuranceItemEntry> insuranceItemEntry = Lists.newArrayListWithCapacity(10);
      // One insurance item per entry of COLUMN_INSURANCE_TYPE_ATTR_MAP: the property id is the map
      // value and the value is read from the input column named by the map key, converted to
      // String.
      for (Map.Entry<String, Long> insuranceType : COLUMN_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
        InsuranceItemEntry insuranceItemTemp = sinSurBase.getInsuranceItemEntry();
        insuranceItemTemp.setInsurancePropId(insuranceType.getValue());
        insuranceItemTemp.setInsurancePropValue((String) BaseDataConverter.convert(param.get(insuranceType.getKey()), String.class));
        insuranceItemEntry.add(insuranceItemTemp);
      }

      sinSurBase.setInsuranceItemEntries(insuranceItemEntry);

      sinSurBases.add(sinSurBase);
      sinSurFileBase.setSinSurBases(sinSurBases);
      sinSurFileBases.add(sinSurFileBase);
    }
    LOGGER.info("paramConvert success");
    return sinSurFileBases;
  }

  @Override
  public void validateMustInput(List<SinSurFileBase> sinSurFileBases) {
    // Starts from the given file bases, not from the current successSinSurFileBases, and replaces
    // that field with the file bases whose rows pass checkBases.
    List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
    for (SinSurFileBase sinSurFileBase : sinSurFileBases) {

      List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();

      //必填校验
      if (checkBases(sinSurFileBase, sinSurBases)) {
        continue;
      }

      successSinSurFileBases.add(sinSurFileBase);
    }
    this.successSinSurFileBases = successSinSurFileBases;
    LOGGER.info("validateMustInput success");
  }

  /**
   * 必填校验
   *
   * @param sinSurFileBase 参数
   * @param sinSurBases    基准险种
   * @return 是否校验失败
   */
  private boolean checkBases(SinSurFileBase sinSurFileBase, List<SinSurBase> sinSurBases) {
    // Checks run in this order and stop at the first failure: file number, welfare type name,
    // bsed, insured, a non-empty item list, then every item's property id; e.g. a row missing both
    // name and bsed reports only the name.
    for (SinSurBase sinSurBase : sinSurBases) {
      if (HRStringUtils.isEmpty(sinSurBase.getSinSurFileNumber())) {
        setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NUMBER_EMPTY);
        return true;
      }
      if (HRStringUtils.isEmpty(sinSurBase.getWelfareTypeName())) {
        // The message carries the file number and the localized label of the missing column.
        setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.MUST_INPUT, sinSurBase.getSinSurFileNumber(),
                ResManager.loadKDString("险种名称", "SinSurFileStdImportThread_2", "sit-hcsi-business"));
        return true;
      }
      if (sinSurBase.getBsed() == null) {
        setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.MUST_INPUT,
                sinSurBase.getSinSurFileNumber(), ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business"));
        return true;
      }
      if (sinSurBase.isInsured() == null) {
        setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURED);
        return true;
      }
      List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
      if (CollectionUtils.isEmpty(insuranceItemEntries)) {
        setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_ITEM);
        return true;
      }
      for (InsuranceItemEntry insuranceItem : insuranceItemEntries) {
        if (longIsEmpty(insuranceItem.getInsurancePropId())) {
          setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.IN_SUR_ANCE_PROP_ID);
          return true;
        }
      }
    }
    // Also false when the list of rows is empty, so such a file base is kept.
    return false;
  }

  @Override
  public void extractParam() {
    long startTime = System.currentTimeMillis();
    // The sets drop repeated numbers and names, so each value is queried once even when many rows
    // share it.
    Set<String> sinSurFileNumbers = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());
    Set<String> welfareTypeNames = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());

    // All sinSurFileNumber and welfareTypeName are obtained for batch query
    for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
      List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
      for (SinSurBase sinSurBase : sinSurBases) {
        sinSurFileNumbers.add(sinSurBase.getSinSurFileNumber());
        welfareTypeNames.add(sinSurBase.getWelfareTypeName());
      }
    }
    this.welfareTypes = queryWelfareTypesByNames(welfareTypeNames);
    this.sinSurFiles = querySinSurFileByNumbers(sinSurFileNumbers);

    Set<Long> welfareTypeIds = Sets.newHashSetWithExpectedSize(this.welfareTypes.size());
    for (DynamicObject welfareType : this.welfareTypes) {
      welfareTypeIds.add(welfareType.getLong("id"));
    }
    // Attribute settings and insurance items are loaded only for the ids of welfare types that
    // matched a name.
    this.welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
            SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
    this.insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);

    //按档案编码和险种名称建立映射
    Map<String, DynamicObject> sinSurFileByNumberMap = this.sinSurFiles.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject));
    Map<String, DynamicObject> welfareTypeByNameMap = this.welfareTypes.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("name"), dynamicObject -> dynamicObject));
    Set<Long> personIds = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());
    Set<Long> welfarePayerIds = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());

    for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
      for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
        // A number or name with no match leaves null on the row; validateBusiness then fails it as
        // SIN_SUR_FILE_NO_STATUS or WELFARE_TYPE_NOT_EXISTS.
        DynamicObject sinSurFile = sinSurFileByNumberMap.get(sinSurBase.getSinSurFileNumber());
        sinSurBase.setSinSurFile(sinSurFile);
        // Person and welfare payer ids are gathered only from matched files, for the
        // place-of-welfare and person-version queries below.
        if (sinSurFile != null) {
          personIds.add(sinSurFile.getLong("person.id"));
          welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
        }
        sinSurBase.setWelfareType(welfareTypeByNameMap.get(sinSurBase.getWelfareTypeName()));
      }
    }

    this.placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
    this.personVersions = querySinSurPersonVersions(personIds);
    // Must follow the file query, and getSinSurStdIds must follow this, because it reads the
    // version lists loaded here.
    this.allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFiles);

    Set<Long> sinSurStdIds = getSinSurStdIds();
    this.sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
    long endTime = System.currentTimeMillis();
    // Logs the elapsed wall-clock milliseconds for the whole loading step.
    LOGGER.info("extractParam success cost time :{}", (endTime - startTime));
  }
}
