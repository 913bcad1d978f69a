/*
 * Validates imported rows of social insurance adjustment data for one task and saves the accepted
 * values. validate stores the import log, then savaAdjustData loads rounding information for the
 * configured standard versions, maps each row's file number to a calc person and its stored item
 * values, and narrows the calc persons to those that pass the user's data rule. Each row then goes
 * through checkAndCollectData, which checks file number, permission, memo and item values, writes
 * errors to the import log, and stages only accepted, changed values. Rows that pass are merged
 * into a shared table, which AdjustDataService.saveAdjustData persists against the values read
 * from the database.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.sitbp.business.servicehelper.SITMultithreadedQueryHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang3.StringUtils;

public class SInsurAdjustDataValidator extends AbstractValidateHandler {

    private static final Log log = LogFactory.getLog(SInsurAdjustDataValidator.class);
    /**
     * Accepts an optional minus sign, digits and an optional dot-led fraction, so "12.5" and "-3"
     * match, while "1e3", ".5" and "+2" do not and are reported as not numerical.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Set only in validate; savaAdjustData and the error helpers read it through getLogger, so
     * validate must run before them.
     */
    private ImportLog logger;
    private Collection<Long> insurStdVIds;
    private Long taskId;
    /**
     * Items as supplied by the caller; checkAndGetValidItems re-keys the values by item id and
     * matches them against each person's stored columns and the row's item numbers.
     */
    private Map<String, InsuranceItemVo> itemInfoMap;

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog logger) {
        this.logger = logger;
        savaAdjustData(billDataList);
    }

    /**
     * Reads the task id, standard version ids and item definitions from the caller's extra
     * parameters; absent keys give an empty list or map, while an absent task id stays null and is
     * passed on as null.
     */
    public SInsurAdjustDataValidator(Map<String, Object> extParamMap) {
        insurStdVIds = (List<Long>) extParamMap.getOrDefault("insuredStandardVIds", Collections.emptyList());
        itemInfoMap = (Map<String, InsuranceItemVo>) extParamMap.getOrDefault("itemInfoMap", Collections.emptyMap());
        taskId = (Long) extParamMap.get("taskId");
    }

    public void savaAdjustData(List<ImportBillData> billDataList) {
        // 社保标准
        Table<Long, Long, String> stdIdAndInsurItemIdAndRoundTypeInStdTable = InsuranceStandardService.getInsuranceStandardBy(insurStdVIds, null);
        // 参保档案号
        Set<String> sInsurFileNumberSet = billDataList.stream().map(SInsurAdjustDataValidator::getSInsurFileNumber)
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
        // 项目core值
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable = HashBasedTable.create(billDataList.size(), 16);
        // Starts empty and receives, per calc person row, only accepted values (item id columns
        // and "memo") as each row passes checkAndCollectData.
        HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoInExcelBasedTable = HashBasedTable.create(billDataList.size(), 16);
        // 参保档案号和算薪人员map
        Map<String, Long> sInsurFileNumberAndCalPersonIdMap = new HashMap<>(billDataList.size());
        // 算薪人员及其薪酬项目数据矩阵工具
        AdjustDataService.getCalPersonInfo(getTaskId(), sInsurFileNumberSet, calPersonIdAndDetailInfoInDbBasedTable, sInsurFileNumberAndCalPersonIdMap, stdIdAndInsurItemIdAndRoundTypeInStdTable);
        // 人员权限
        List<QFilter> authorizedCalPersonQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_calperson", "47150e89000000ac");
        log.info("SInsurAdjustDataValidator.savaAdjustData: authorizedCalPersonQFilters info is \"{}\"", CollectionUtils.isEmpty(authorizedCalPersonQFilters) ? null : authorizedCalPersonQFilters.get(0).toString());
        // Stays empty when no data rule filter comes back or the query is interrupted; every row
        // with a known file number then fails the permission check.
        Set<Long> authorizedCalPersonSet = new HashSet<>(0);
        if (authorizedCalPersonQFilters != null && authorizedCalPersonQFilters.size() > 0) {
            // Only calc persons that have stored item data are queried; the cast assumes the row
            // keys filled by getCalPersonInfo are Longs.
            List<Long> calPersonIds = calPersonIdAndDetailInfoInDbBasedTable.rowKeySet().stream().map(id -> (Long) id).collect(Collectors.toList());
            try {
                // Only the first filter of the list is applied; the result keeps the ids that also
                // pass it.
                DynamicObject[] calPersonDys = SITMultithreadedQueryHelper.getInstance().getData("hcsi_calperson", "id", calPersonIds, authorizedCalPersonQFilters.get(0), "id desc");
                authorizedCalPersonSet = Arrays.stream(calPersonDys).map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());
            } catch (InterruptedException ex) {
                log.error("SInsurAdjustDataValidator.savaAdjustData: ", ex);
            }
        }
        // Rows are checked in order, and each one only adds to the Excel table, so a rejected row
        // leaves other rows' data untouched.
        for (ImportBillData billData : billDataList) {
            // 数据校验
            checkAndCollectData(billData, authorizedCalPersonSet, calPersonIdAndDetailInfoInDbBasedTable, sInsurFileNumberAndCalPersonIdMap, calPersonIdAndDetailInfoInExcelBasedTable);
            ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> errorInfos = getLogger().getRowErrors();
            // Looks up the row by sheet name and start index, the same keys loggerErrInfo writes
            // with, to log the JSON of any row that now has an error.
            if (errorInfos != null && errorInfos.getOrDefault(billData.getSheetName(), new ConcurrentHashMap<>(0)).containsKey(billData.getStartIndex())) {
                log.info("SInsurAdjustDataValidator.savaAdjustData: current error bill data is {}", JSONObject.toJSONString(getEntityData(billData)));
            }
        }
        log.info("SInsurAdjustDataValidator.savaAdjustData: begin to save data.");
        //数据持久化
        AdjustDataService.saveAdjustData(getTaskId(), calPersonIdAndDetailInfoInExcelBasedTable, calPersonIdAndDetailInfoInDbBasedTable);
    }

    /**
     * 1.参保档案号不存在
     * 2.参保档案号没有权限&
     * 3.备注为空|备注超长200
     * 4.薪资项目不存在|薪资项目编号不存在
     * 5.薪资项目不为纯数字
     * 6.薪资项目超出长度范围
     * 7.薪资项目为前N个都为空
     * 8.薪资项目为N个为空(不等于倒数前N个)
     * 9.仅填充变化值(不含备注)
     *
     * @param billData                                  excel的值
     * @param authorizedCalPersonSet                    有权限的算薪人员ID
     * @param calPersonIdAndDetailInfoInDbBasedTable    DB里的值
     * @param sInsurFileNumberAndCalPersonIdMap         {参保档案号:算薪人员ID}
     * @param calPersonIdAndDetailInfoInExcelBasedTable 校验合法后
     */
    private void checkAndCollectData(ImportBillData billData, Set<Long> authorizedCalPersonSet, Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable, Map<String, Long> sInsurFileNumberAndCalPersonIdMap, Table<Object, String, Object> calPersonIdAndDetailInfoInExcelBasedTable) {
        // 校验文件档案号
        Pair<Long, String> calPersonIdAndRefFileNumber = checkFileAndGetCalPersonIdAndRefFileNumber(billData, authorizedCalPersonSet, calPersonIdAndDetailInfoInDbBasedTable, sInsurFileNumberAndCalPersonIdMap);
        // A null pair means the row has no file number or failed a lookup or permission check;
        // errors for the latter are already logged.
        if (calPersonIdAndRefFileNumber == null) {
            //文件档案号校验失败
            log.info("SInsurAdjustDataValidator.checkAndCollectData, calPersonIdAndRefFileNumber is empty.");
            return;
        }
        boolean isItemInvalid = false;
        Table<Object, String, Object> tmpCalPersonIdAndDetailInfoBasedTable = HashBasedTable.create();
        JSONObject jsonData = getEntityData(billData);
        // 校验备注
        String memo = jsonData.getString("memo");
        boolean isMemoOutRange = false;
        // currLineEmpty tracks whether the row carries anything to save: it starts true for a
        // missing memo and turns false once a memo or a well-formed item value is found.
        boolean currLineEmpty = SITStringUtils.isEmpty(memo);
        if (!currLineEmpty) {
            memo = memo.trim();
            // Length is measured after trimming, so a 200-character memo with surrounding spaces
            // is accepted, while 201 characters after trimming is out of range.
            if (memo.length() > 200) {
                isMemoOutRange = true;
            } else {
                // The memo is staged under column "memo"; staged data reaches the shared table
                // only if the whole row passes.
                tmpCalPersonIdAndDetailInfoBasedTable.put(calPersonIdAndRefFileNumber.getKey(), "memo", memo);
                currLineEmpty = false;
            }
        }
        // 校验项目是否存在
        Map<String, Object> itemInfo = (Map<String, Object>) calPersonIdAndDetailInfoInDbBasedTable.rowMap()
                .getOrDefault(calPersonIdAndRefFileNumber.getKey(), Collections.emptyMap());
        // A missing or too-long memo counts as invalid; checkAndGetValidItems then skips its item
        // error so the row gets the memo or empty-value message instead.
        boolean isMemoInvalid = (isMemoOutRange || currLineEmpty);
        Map<String, InsuranceItemVo> lastValidItems = checkAndGetValidItems(billData, itemInfo, isMemoInvalid);
        // 校验最后一个数据
        boolean isLastItemInValid = checkLastItemAndGetData(billData, calPersonIdAndDetailInfoInExcelBasedTable,
                tmpCalPersonIdAndDetailInfoBasedTable, isMemoOutRange, currLineEmpty, lastValidItems);
        // True means no usable item was left; checkLastItemAndGetData has already logged an error
        // or, for a valid memo, stored the memo alone.
        if (isLastItemInValid) {
            return;
        }
        // LinkedHashMap keeps error types in first-seen order, and each joiner gathers item names,
        // so the row gets one message per error type.
        Map<HCSIErrInfoEnum, StringJoiner> errFieldMap = new LinkedHashMap<>(16);
        // 校验前面填充的有效字段
        for (InsuranceItemVo insuranceItemVo : lastValidItems.values()) {
            String itemIdStr = String.valueOf(insuranceItemVo.getId());
            String currItemVal = jsonData.getString(insuranceItemVo.getNumber());
            // Thousands separators are stripped first, so "1,234.50" is checked and parsed as
            // "1234.50".
            if (currItemVal != null) {
                currItemVal = currItemVal.replaceAll(",", "");
            }
            Object preVal = itemInfo.get(itemIdStr);
            // Items with a blank cell, or with no stored value for this person, are skipped and
            // keep their stored value.
            if (!StringUtils.isEmpty(currItemVal) && preVal != null) {
                // 数据格式和长度校验
                boolean isTmplInvalid = isInvalidNumerical(currItemVal, insuranceItemVo.getName(), errFieldMap);
                if (isTmplInvalid) {
                    isItemInvalid = true;
                    // continue rather than return, so every bad item in the row is named in
                    // errFieldMap.
                    continue;
                }
                // A well-formed value makes the row non-empty even if it later turns out
                // unchanged.
                currLineEmpty = false;
                BigDecimal insurItemVal = new BigDecimal(currItemVal);
                // Once any item in the row was bad, later well-formed items are parsed but not
                // staged, since the row will be rejected.
                if (isItemInvalid) {
                    continue;
                }
                // 精度取值
                Object roundTypeVal = itemInfo.get(itemIdStr + "roundtype");
                BigDecimal bigDecimalValue;
                // A stored round type takes precedence; otherwise the item's own scale and
                // rounding mode apply, e.g. scale 2 with mode 4 (HALF_UP) turns 12.345 into 12.35.
                if (roundTypeVal != null) {
                    bigDecimalValue = TruncationEnum.getBigDecimalValue(insurItemVal, String.valueOf(roundTypeVal));
                } else {
                    bigDecimalValue = insurItemVal.setScale(insuranceItemVo.getScale().intValue(), insuranceItemVo.getRound().intValue());
                }
                // 判断先前值是否为空
                String isNull = itemIdStr + "isnull";
                // The "isnull" flag marks a stored value that was empty; such items are staged
                // even when the number matches.
                boolean preValIsNull = Boolean.TRUE.equals(itemInfo.get(isNull));
                // 仅填充变化值(数值转换为BigDecimal进行比较)
                if (!preValIsNull && bigDecimalValue.compareTo((BigDecimal) preVal) == 0) {
                    continue;
                }
                // Row key is the calc person id and column the item id as string, the same layout
                // as the DB table.
                tmpCalPersonIdAndDetailInfoBasedTable.put(calPersonIdAndRefFileNumber.getKey(), itemIdStr, bigDecimalValue);
            }
        }
        // 校验最后信息
        boolean lastInfoInvalid = checkAndGetLastInfo(billData, isItemInvalid, tmpCalPersonIdAndDetailInfoBasedTable,
                isMemoOutRange, currLineEmpty, errFieldMap);
        // True means the row was rejected and its staged data discarded.
        if (lastInfoInvalid) {
            return;
        }
        // Reached only when no item was bad, the memo length is fine and something was filled; a
        // row whose values all equal the stored ones adds only its memo, if any.
        calPersonIdAndDetailInfoInExcelBasedTable.putAll(tmpCalPersonIdAndDetailInfoBasedTable);
    }

    /**
     * check文件档案号是否存在
     *
     * @param billData                              ImportBillData
     * @param calPersonIdAndDetailInfoInDbBasedTable 基本的算薪人员数据表
     * @param sInsurFileNumberAndCalPersonIdMap     {参保档案号:算薪人员ID}
     */
    private Pair<Long, String> checkFileAndGetCalPersonIdAndRefFileNumber(ImportBillData billData, Set<Long> authorizedCalPersonSet, Table<Object, String, Object> calPersonIdAndDetailInfoInDbBasedTable, Map<String, Long> sInsurFileNumberAndCalPersonIdMap) {
        // 校验参保档案号
        Optional<String> sInsurFileNumberOp = getSInsurFileNumber(billData);
        Long calPersonId = null;
        String sInsurFileNumber = null;
        if (sInsurFileNumberOp.isPresent()) {
            sInsurFileNumber = sInsurFileNumberOp.get();
            // The map was filled by getCalPersonInfo from the file numbers of all rows, so null
            // means no calc person came back for this number.
            calPersonId = sInsurFileNumberAndCalPersonIdMap.get(sInsurFileNumber);
            if (calPersonId == null) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_FILE_ERROR.getErrInfo());
                return null;
            }
            // A calc person can be mapped yet have no stored item row, which is reported as a data
            // source error.
            if (!calPersonIdAndDetailInfoInDbBasedTable.containsRow(calPersonId)) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ITEM_DATA_SRC_ERROR.getErrInfo());
                return null;
            }
            // 校验权限
            if (!authorizedCalPersonSet.contains(calPersonId)) {
                loggerErrInfo(billData, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_WITHOUT_PERMISSION.getErrInfo());
                return null;
            }
        }
        // Reached with nulls only when the row had no file number, in which case nothing is
        // logged.
        if (calPersonId == null || sInsurFileNumber == null) {
            return null;
        }
        return new Pair<>(calPersonId, sInsurFileNumber);
    }

    /**
     * 校验项目是否存在
     *
     * @param billData ImportBillData
     * @param itemInfo 社保项目信息
     * @return key:项目ID, value:社保项目信息
     */
    private Map<String, InsuranceItemVo> checkAndGetValidItems(ImportBillData billData, Map<String, Object> itemInfo, boolean isMemoInvalid) {
        Map<String, InsuranceItemVo> validItems = new HashMap<>(getItemInfoMap());
        // 有效项目
        Map<String, InsuranceItemVo> lastValidItems = validItems.values().stream().collect(Collectors.toMap(itemVo -> String.valueOf(itemVo.getId()), itemVo -> itemVo, (oldVal, newVal) -> oldVal));
        // 保留有效薪酬项目
        lastValidItems.keySet().retainAll(itemInfo.keySet());
        if (lastValidItems.isEmpty()) {
            if (!isMemoInvalid) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_ITEM_INVALID.getErrInfo());
            }
            return Collections.emptyMap();
        }
        JSONObject jsonData = getEntityData(billData);
        // Then drops items whose number is not a key in the row JSON, so items absent from the
        // sheet are ignored rather than cleared.
        lastValidItems.entrySet().removeIf(entry -> entry == null || entry.getValue() == null || !jsonData.containsKey(entry.getValue().getNumber()));
        return lastValidItems;
    }

    /**
     * 校验是否为纯数字
     *
     * @param insurItemVal 社保项目
     * @param itemName     项目名称
     * @return true -数值非法
     */
    public boolean isInvalidNumerical(String insurItemVal, String itemName, Map<HCSIErrInfoEnum, StringJoiner> errFieldMap) {
        // A null value also falls through to the not-numerical error.
        if (insurItemVal != null && NUMBER_PATTERN.matcher(insurItemVal).matches()) {
            String[] split = insurItemVal.split("\\.");
            // The integer part may have at most 13 characters including any minus sign, so
            // "-1234567890123" gives a 14-character part and is out of range; the fraction may
            // have at most 10 digits.
            if (split[0].length() > 13) {
                recordErrField(errFieldMap, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_DATA_OUT_OF_RANGE, itemName);
                return true;
            }
            if (split.length == 2 && split[1].length() > 10) {
                recordErrField(errFieldMap, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_DATA_OUT_OF_RANGE, itemName);
                return true;
            }
            return false;
        }
        recordErrField(errFieldMap, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_DATA_IS_NOT_NUMERICAL, itemName);
        return true;
    }

    /**
     * 输出日志
     *
     * @param billData ImportBillData
     * @param errInfo  errInfo
     */
    private void loggerErrInfo(ImportBillData billData, String errInfo) {
        // Row errors are keyed by sheet name and start index, which savaAdjustData reads back to
        // find failed rows.
        getLogger().writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errInfo);
    }

    /**
     * 记录错误字段
     *
     * @param errFieldMap     errFieldMap
     * @param hcsiErrInfoEnum 错误类型
     * @param itemName        itemName
     */
    private void recordErrField(Map<HCSIErrInfoEnum, StringJoiner> errFieldMap, HCSIErrInfoEnum hcsiErrInfoEnum, String itemName) {
        // The delimiter is the text of COMMON_CHINA_COMMA, so all item names of one error type end
        // up in a single message.
        errFieldMap.computeIfAbsent(hcsiErrInfoEnum, (key) ->
                new StringJoiner(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo())).add(itemName
        );
    }

    public ImportLog getLogger() {
        return logger;
    }

    public Collection<Long> getInsurStdVIds() {
        return insurStdVIds;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Map<String, InsuranceItemVo> getItemInfoMap() {
        return itemInfoMap;
    }

    public JSONObject getEntityData(ImportBillData billData) {
        // Returns a new empty JSONObject when any level is missing, so callers read fields without
        // null checks; each call looks the object up again.
        if (billData != null && billData.getData() != null && billData.getData().getJSONObject("hcsi_calperson") != null) {
            return billData.getData().getJSONObject("hcsi_calperson");
        }
        return new JSONObject();
    }


    /**
     * 获取当前的参保档案号
     *
     * @param billData ImportBillData
     * @return 参保档案号
     */
    public static Optional<String> getSInsurFileNumber(ImportBillData billData) {
        // Empty when the row, its data, the "hcsi_calperson" object or its "filenumberdb" value is
        // missing.
        return Optional.ofNullable(billData).map(ImportBillData::getData)
                .map(data -> data.getJSONObject("hcsi_calperson"))
                .map(json -> json.getString("filenumberdb"));
    }

    /**
     * 校验最后一个项目是否非空，并返回对应值
     *
     * @param billData                                  ImportBillData
     * @param calPersonIdAndDetailInfoInExcelBasedTable calPersonIdAndDetailInfoInExcelBasedTable
     * @param tmpCalPersonIdAndDetailInfoBasedTable     tmpCalPersonIdAndDetailInfoBasedTable
     * @param isMemoOutRange                            isMemoOutRange
     * @param currLineEmpty                             currLineEmpty
     * @param lastValidItems                            lastValidItems
     * @return true -非法
     */
    private boolean checkLastItemAndGetData(ImportBillData billData, Table<Object, String, Object> calPersonIdAndDetailInfoInExcelBasedTable, Table<Object, String, Object> tmpCalPersonIdAndDetailInfoBasedTable, boolean isMemoOutRange, boolean currLineEmpty, Map<String, InsuranceItemVo> lastValidItems) {
        // With no usable items there are three outcomes: a too-long memo logs the memo error with
        // limit 200, a valid memo is copied straight into the shared table, and a missing memo
        // logs the empty-value error; the result is true in each case, so the caller stops.
        if (lastValidItems.isEmpty()) {
            if (isMemoOutRange) {
                loggerErrInfo(billData, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_MEMO_OUT_OF_RANGE.getErrInfo(200));
            } else if (!currLineEmpty && !isMemoOutRange) {
                calPersonIdAndDetailInfoInExcelBasedTable.putAll(tmpCalPersonIdAndDetailInfoBasedTable);
            } else if (currLineEmpty) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_ITEM_VALUE_EMPTY.getErrInfo());
            }
            log.info("SInsurAdjustDataValidator.checkAndCollectData, lastValidItems: {}", lastValidItems);
            return true;
        }
        return false;
    }

    /**
     * 校验最后的数据
     *
     * @param billData                              ImportBillData
     * @param isItemInvalid                         isItemInvalid
     * @param tmpCalPersonIdAndDetailInfoBasedTable tmpCalPersonIdAndDetailInfoBasedTable
     * @param isMemoOutRange                        isMemoOutRange
     * @param currLineEmpty                         currLineEmpty
     * @param errFieldMap                           errFieldMap
     * @return true -非法
     */
    private boolean checkAndGetLastInfo(ImportBillData billData, boolean isItemInvalid, Table<Object, String, Object> tmpCalPersonIdAndDetailInfoBasedTable, boolean isMemoOutRange, boolean currLineEmpty, Map<HCSIErrInfoEnum, StringJoiner> errFieldMap) {
        // Rejects the row when any item was bad, nothing was filled, or the memo is too long, and
        // clears what was staged.
        if (isItemInvalid || currLineEmpty || isMemoOutRange) {
            tmpCalPersonIdAndDetailInfoBasedTable.clear();
            if (isMemoOutRange) {
                loggerErrInfo(billData, HCSIErrInfoEnum.ADJUST_DATA_IMPORT_MEMO_OUT_OF_RANGE.getErrInfo(200));
            }
            // Memo and item errors can both be logged for one row; the empty-value message appears
            // only when neither applies.
            if (isItemInvalid) {
                for (Map.Entry<HCSIErrInfoEnum, StringJoiner> subEntry : errFieldMap.entrySet()) {
                    loggerErrInfo(billData, subEntry.getKey().getErrInfo(subEntry.getValue().toString()));
                }
            } else if (!isMemoOutRange && currLineEmpty) {
                loggerErrInfo(billData, HCSIErrInfoEnum.IMPORT_ADJUST_DATA_ITEM_VALUE_EMPTY.getErrInfo());
            }
            log.info("SInsurAdjustDataValidator.checkAndCollectData, isItemInvalid or currLineEmpty: {}", JSONObject.toJSONString(getEntityData(billData)));
            return true;
        }
        return false;
    }
}
