/*
 * Builds the social-insurance base import workbooks: an .xlsx template and an error-data file,
 * each stored through ExcelHelper and returned as a download address. exportStdBaseExcelTemplate
 * calls getHeaderListByType, which fills parallel code and name column lists, then createHeadRows,
 * which lays those lists under descriptive rows. It then optionally calls createDataRows to
 * prefill archive rows, and finally storeExcel writes the sheet. Type "1" uses three fixed columns
 * followed by four columns for each welfare type in the standard's entries, while any other type
 * uses a fixed nine-column layout. assembleSinsurWelfareDyMap and genErrDataExcel rely on the same
 * column layout and header-row counts, so column indexes and row numbers line up with the
 * template.
 */
package kd.sit.hcsi.business.file;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;

/**
 * 社保基数引入：引入模板（类型1：参保标准及基数；类型2：参保基数变更）的表头、下载及错误数据文件
 */
public class SinsurBaseImportService {

    private static final Log LOGGER = LogFactory.getLog(SinsurBaseImportService.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class when localized
     * text is looked up.
     */
    private static final String PROJECT = "sit-hcsi-business";

    /**
     * 引入类型：参保标准及基数
     */
    private static final String TYPE_STD_BASE = "1";

    /**
     * 表头行数：类型1为6行，类型2为4行
     */
    private static final int TYPE_STD_BASE_HEADER_ROWS = 6;

    /**
     * Header for every type other than "1": a title row, an instruction row, the code row and the
     * name row.
     */
    private static final int TYPE_BASE_HEADER_ROWS = 4;

    /**
     * 类型1每个福利类别的列
     */
    private static final List<String> WELFARE_TYPE_FIELDS = Arrays.asList("insured", "personalcontribution",
            "companycontribution", "remarks");

    /**
     * 类型1每行开头的固定列数（档案编号、档案名称、生效日期）
     */
    private static final int STD_BASE_FIXED_COLUMNS = 3;

    /**
     * 生成引入模板并返回下载地址
     *
     * @param fileIds        预置的参保档案
     * @param welfarePayerId 参保单位
     * @param coanddimrefId  参保单位关联参保标准（版本）
     * @param sinSurStdId    参保标准
     * @param withData       是否预置档案数据
     * @param type           引入类型
     */
    public String exportStdBaseExcelTemplate(List<Long> fileIds, long welfarePayerId, long coanddimrefId, long sinSurStdId,
                                             boolean withData, String type) {
        // getHeaderListByType fills this map only for type 1, and createHeadRows then reads it for
        // the descriptive rows, so the two calls must stay in this order.
        Map<String, String> descMap = new HashMap<>(4);
        List<List<Map<String, Object>>> headerList = getHeaderListByType(coanddimrefId, sinSurStdId, type, descMap);
        List<Map<Integer, String>> headRows = createHeadRows(headerList, type, descMap);
        List<Map<Integer, String>> dataRows = new ArrayList<>(10);
        // Prefilled rows are built only when requested and at least one archive id is given;
        // otherwise the template holds only header rows.
        if (withData && fileIds != null && !fileIds.isEmpty()) {
            dataRows = createDataRows(fileIds, type);
        }
        LOGGER.info("exportStdBaseExcelTemplate type:{}, welfarePayer:{}, files:{}", type, welfarePayerId, dataRows.size());
        String fileName = ResManager.loadKDString("社保基数引入模板.xlsx", "SinsurBaseImportService_0", PROJECT);
        // Data rows start right after the header rows, and passing null for errMsgs means no error
        // column is written.
        return storeExcel(headRows, dataRows, getHeaderRowCount(type), null, fileName);
    }

    /**
     * 模板表头：[编号行, 名称行]，每列为含 "value" 的Map；类型1同时填充描述信息
     * （welFarePayerName、sinSurStdName、coanddimref、dataStatus）
     */
    public List<List<Map<String, Object>>> getHeaderListByType(Long coanddimrefId, Long sinSurStdId, String type,
                                                               Map<String, String> descMap) {
        // numbers and names are parallel lists: index i in each holds the code and the display
        // name of Excel column i.
        List<Map<String, Object>> numbers = new ArrayList<>(16);
        List<Map<String, Object>> names = new ArrayList<>(16);
        if (TYPE_STD_BASE.equals(type)) {
            DynamicObject coandDimRef = loadCoandDimRef(coanddimrefId);
            DynamicObject sinSurStd = loadSinSurStd(sinSurStdId);
            // A missing reference falls back to empty text, so createHeadRows never formats a null
            // into the description rows.
            descMap.put("welFarePayerName", coandDimRef == null ? "" : coandDimRef.getString("welfarepayer.name"));
            descMap.put("coanddimref", coandDimRef == null ? "" : coandDimRef.getString("name"));
            descMap.put("dataStatus", coandDimRef == null ? "" : coandDimRef.getString("datastatus"));
            descMap.put("sinSurStdName", sinSurStd == null ? "" : sinSurStd.getString("name"));
            addHeader(numbers, names, "sinsurfile.number", ResManager.loadKDString("档案编号", "SinsurBaseImportService_1", PROJECT));
            addHeader(numbers, names, "sinsurfile.name", ResManager.loadKDString("档案名称", "SinsurBaseImportService_2", PROJECT));
            addHeader(numbers, names, "bsed", ResManager.loadKDString("生效日期", "SinsurBaseImportService_3", PROJECT));
            List<String> fieldNames = Arrays.asList(ResManager.loadKDString("是否参保", "SinsurBaseImportService_4", PROJECT),
                    ResManager.loadKDString("个人缴费基数", "SinsurBaseImportService_5", PROJECT),
                    ResManager.loadKDString("单位缴费基数", "SinsurBaseImportService_6", PROJECT),
                    ResManager.loadKDString("备注", "SinsurBaseImportService_7", PROJECT));
            // One welfare type fills columns 3 to 6, and each further type appends four more, so
            // two types give eleven columns in all. A missing standard yields no welfare types,
            // which leaves only the three fixed columns.
            for (DynamicObject welfareType : getWelfareTypes(sinSurStd)) {
                for (int index = 0; index < WELFARE_TYPE_FIELDS.size(); index++) {
                    addHeader(numbers, names, welfareType.getString("number") + '.' + WELFARE_TYPE_FIELDS.get(index),
                            fieldNames.get(index));
                }
                // 福利类别名称记在该福利类别第一列，供模板的福利类别行使用
                numbers.get(numbers.size() - WELFARE_TYPE_FIELDS.size()).put("welfareTypeName", welfareType.getString("name"));
            }
        } else {
            // In this layout each row carries one welfare type, so the type name is an ordinary
            // column rather than a group of columns.
            addHeader(numbers, names, "sinsurfile.number", ResManager.loadKDString("档案编号", "SinsurBaseImportService_1", PROJECT));
            addHeader(numbers, names, "sinsurfile.name", ResManager.loadKDString("档案名称", "SinsurBaseImportService_2", PROJECT));
            addHeader(numbers, names, "sinsurfile.welfarepayer.name", ResManager.loadKDString("参保单位", "SinsurBaseImportService_8", PROJECT));
            addHeader(numbers, names, "welfaretype.name", ResManager.loadKDString("险种名称", "SinsurBaseImportService_9", PROJECT));
            addHeader(numbers, names, "bsed", ResManager.loadKDString("生效日期", "SinsurBaseImportService_3", PROJECT));
            addHeader(numbers, names, "insured", ResManager.loadKDString("是否参保", "SinsurBaseImportService_4", PROJECT));
            addHeader(numbers, names, "personalcontribution", ResManager.loadKDString("个人缴费基数", "SinsurBaseImportService_5", PROJECT));
            addHeader(numbers, names, "companycontribution", ResManager.loadKDString("单位缴费基数", "SinsurBaseImportService_6", PROJECT));
            addHeader(numbers, names, "description", ResManager.loadKDString("说明", "SinsurBaseImportService_10", PROJECT));
        }
        // Index 0 holds the code row and index 1 the name row, and createHeadRows reads them in
        // that order.
        List<List<Map<String, Object>>> headerList = new ArrayList<>(2);
        headerList.add(numbers);
        headerList.add(names);
        return headerList;
    }

    /**
     * 类型1每行合入的固定值：参保标准、关联参保标准（版本）、参保单位；同时填充 Excel列号→福利类别
     */
    public Map<String, Long> assembleSinsurWelfareDyMap(Long sinSurStdId, Long coanddimrefId,
                                                        Map<Integer, DynamicObject> columnWelfareTypeIdMap) {
        DynamicObject coandDimRef = loadCoandDimRef(coanddimrefId);
        // Column numbering mirrors getHeaderListByType, because both walk getWelfareTypes of the
        // same standard in entry order. For example, two types A and B map columns 3–6 to A and
        // columns 7–10 to B.
        int column = STD_BASE_FIXED_COLUMNS;
        for (DynamicObject welfareType : getWelfareTypes(loadSinSurStd(sinSurStdId))) {
            for (int index = 0; index < WELFARE_TYPE_FIELDS.size(); index++) {
                columnWelfareTypeIdMap.put(column++, welfareType);
            }
        }
        Map<String, Long> result = new HashMap<>(4);
        result.put("sinsurstd", sinSurStdId);
        result.put("coandDimref", coanddimrefId);
        // The payer id is null when the reference id is null or 0, or when no record is loaded.
        result.put("welfarepayer", coandDimRef == null ? null : coandDimRef.getLong("welfarepayer.id"));
        return result;
    }

    /**
     * 错误信息：dataIndex（行号）、isAll（"1"表示整个文件）、fileNumber、errMsg
     */
    public Map<String, String> assembleErrMap(Integer dataIndex, boolean isAll, String fileNumber, String errMsg) {
        Map<String, String> errMap = new HashMap<>(4);
        // A null dataIndex becomes the text "null", which fails the digit check in
        // genErrDataExcel, so such an entry only takes effect when isAll is true.
        errMap.put("dataIndex", String.valueOf(dataIndex));
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", errMsg);
        return errMap;
    }

    /**
     * 生成错误数据文件：原表头及失败的数据行，数据行后加错误信息列；返回下载地址
     */
    public String genErrDataExcel(List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRows,
                                  List<Map<String, String>> errDataList, String type, Long coanddimrefId, long sinSurStdId) {
        int headerRowCount = getHeaderRowCount(type);
        // 数据行号从表头后一行开始（从1计数），与引入时记录的 dataIndex 一致
        int firstDataIndex = headerRowCount + 1;
        String allErrMsg = null;
        // Several errors for one row are joined with a full-width semicolon. Any isAll entry
        // overrides every row message, and when there are several isAll entries the last one wins.
        Map<Integer, String> rowErrMsgs = new HashMap<>(errDataList.size());
        for (Map<String, String> errData : errDataList) {
            if ("1".equals(errData.get("isAll"))) {
                allErrMsg = errData.get("errMsg");
            } else if (errData.get("dataIndex") != null && errData.get("dataIndex").matches("\\d+")) {
                Integer dataIndex = Integer.valueOf(errData.get("dataIndex"));
                String errMsg = rowErrMsgs.get(dataIndex);
                rowErrMsgs.put(dataIndex, errMsg == null ? errData.get("errMsg") : errMsg + "；" + errData.get("errMsg"));
            }
        }
        List<Map<Integer, String>> errRows = new ArrayList<>(errDataList.size());
        List<String> errMsgs = new ArrayList<>(errDataList.size());
        for (int index = 0; index < dataRows.size(); index++) {
            // dataRows index 0 corresponds to row number headerRowCount + 1, which is 7 for type
            // 1, so errors recorded at rows 7 and 8 select the first two rows. Rows without a
            // message are dropped from the output.
            String errMsg = allErrMsg != null ? allErrMsg : rowErrMsgs.get(firstDataIndex + index);
            if (errMsg != null) {
                errRows.add(dataRows.get(index));
                errMsgs.add(errMsg);
            }
        }
        LOGGER.info("genErrDataExcel type:{}, coanddimref:{}, sinSurStd:{}, rows:{}", type, coanddimrefId, sinSurStdId, errRows.size());
        String fileName = ResManager.loadKDString("社保基数引入错误数据.xlsx", "SinsurBaseImportService_11", PROJECT);
        // The incoming header rows are written unchanged, and errMsgs stays aligned with errRows
        // by index.
        return storeExcel(dataHead, errRows, headerRowCount, errMsgs, fileName);
    }

    /**
     * Adds one column by appending the code to numbers and the display name to names, each wrapped
     * in a map under "value", which keeps the two lists the same length.
     */
    private static void addHeader(List<Map<String, Object>> numbers, List<Map<String, Object>> names, String number, String name) {
        Map<String, Object> numberMap = new HashMap<>(2);
        numberMap.put("value", number);
        numbers.add(numberMap);
        Map<String, Object> nameMap = new HashMap<>(2);
        nameMap.put("value", name);
        names.add(nameMap);
    }

    private static int getHeaderRowCount(String type) {
        return TYPE_STD_BASE.equals(type) ? TYPE_STD_BASE_HEADER_ROWS : TYPE_BASE_HEADER_ROWS;
    }

    /**
     * 模板表头行：类型1为参保单位、参保标准及关联参保标准描述、填写说明、福利类别、编号、名称；类型2为标题、填写说明、编号、名称
     */
    private static List<Map<Integer, String>> createHeadRows(List<List<Map<String, Object>>> headerList, String type,
                                                             Map<String, String> descMap) {
        // Builds four descriptive rows for type 1 and two for any other type, then adds the code
        // and name rows, giving 6 and 4 rows to match getHeaderRowCount.
        List<Map<Integer, String>> headRows = new ArrayList<>(TYPE_STD_BASE_HEADER_ROWS);
        String yes = ResManager.loadKDString("是", "SinsurBaseImportService_15", PROJECT);
        String no = ResManager.loadKDString("否", "SinsurBaseImportService_12", PROJECT);
        // The yes and no words are loaded separately and substituted in, so the instruction text
        // shows the same localized words.
        String instruction = MessageFormat.format(ResManager.loadKDString("填写说明：是否参保填写“{0}”或“{1}”，生效日期格式为yyyy-MM-dd，带*的列必填。",
                "SinsurBaseImportService_13", PROJECT), yes, no);
        if (TYPE_STD_BASE.equals(type)) {
            headRows.add(cells(MessageFormat.format(ResManager.loadKDString("参保单位：“{0}”", "SinsurBaseImportService_14", PROJECT),
                    descMap.get("welFarePayerName"))));
            headRows.add(cells(MessageFormat.format(ResManager.loadKDString("参保标准：“{0}”", "SinsurBaseImportService_16", PROJECT),
                    descMap.get("sinSurStdName")), MessageFormat.format(ResManager.loadKDString("关联参保标准：“{0}”",
                    "SinsurBaseImportService_17", PROJECT), descMap.get("coanddimref"))));
            headRows.add(cells(instruction));
            // 福利类别行：每个福利类别的第一列写福利类别名称
            Map<Integer, String> welfareTypeRow = cells(ResManager.loadKDString("参保档案", "SinsurBaseImportService_18", PROJECT));
            List<Map<String, Object>> numbers = headerList.get(0);
            // Steps by four from column 3, landing on the first column of each group, where
            // getHeaderListByType stored the welfare type name; with two types these are columns 3
            // and 7.
            for (int column = STD_BASE_FIXED_COLUMNS; column < numbers.size(); column += WELFARE_TYPE_FIELDS.size()) {
                welfareTypeRow.put(column, String.valueOf(numbers.get(column).get("welfareTypeName")));
            }
            headRows.add(welfareTypeRow);
        } else {
            headRows.add(cells(ResManager.loadKDString("参保基数变更引入", "SinsurBaseImportService_19", PROJECT)));
            headRows.add(cells(instruction));
        }
        Map<Integer, String> numberRow = new LinkedHashMap<>(16);
        Map<Integer, String> nameRow = new LinkedHashMap<>(16);
        // The display name of a required column gets a leading asterisk; required columns are
        // these fixed codes plus every per-welfare-type code ending in ".insured".
        List<String> mustInputs = Arrays.asList("sinsurfile.number", "bsed", "insured", "welfaretype.name");
        for (int column = 0; column < headerList.get(0).size(); column++) {
            String number = String.valueOf(headerList.get(0).get(column).get("value"));
            String name = String.valueOf(headerList.get(1).get(column).get("value"));
            numberRow.put(column, number);
            nameRow.put(column, mustInputs.contains(number) || number.endsWith(".insured") ? "*" + name : name);
        }
        headRows.add(numberRow);
        headRows.add(nameRow);
        return headRows;
    }

    /**
     * 预置档案数据：类型1每个档案一行；类型2每个档案的每个当前参保基数一行（无参保基数时一行）
     */
    private static List<Map<Integer, String>> createDataRows(List<Long> fileIds, String type) {
        // Loads the selected archives in one query; type 1 needs only their number and name.
        DynamicObject[] files = new HRBaseServiceHelper("hcsi_sinsurfile").query("id,number,name,welfarepayer",
                new QFilter[]{new QFilter("id", "in", fileIds)});
        Map<Long, List<DynamicObject>> fileBases = new HashMap<>(16);
        // Other types also need each archive's current-version base records, grouped by archive
        // id, so that one row can be written per welfare type.
        if (!TYPE_STD_BASE.equals(type)) {
            QFilter baseFilter = new QFilter("sinsurfile", "in", fileIds);
            baseFilter.and("iscurrentversion", "=", Boolean.TRUE);
            DynamicObject[] bases = new HRBaseServiceHelper("hcsi_sinsurbase").query("sinsurfile,welfaretype", baseFilter.toArray(),
                    "welfaretype");
            for (DynamicObject base : bases) {
                fileBases.computeIfAbsent(base.getLong("sinsurfile.id"), key -> new ArrayList<>(4)).add(base);
            }
        }
        List<Map<Integer, String>> dataRows = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            if (TYPE_STD_BASE.equals(type)) {
                // Only columns 0 and 1 are prefilled; the effective date and welfare-type columns
                // stay empty.
                dataRows.add(cells(file.getString("number"), file.getString("name")));
                continue;
            }
            // An archive without any current base still gets one row carrying its code, name and
            // payer, with the welfare type left blank.
            List<DynamicObject> bases = fileBases.get(file.getLong("id"));
            if (bases == null) {
                dataRows.add(cells(file.getString("number"), file.getString("name"), file.getString("welfarepayer.name")));
                continue;
            }
            for (DynamicObject base : bases) {
                dataRows.add(cells(file.getString("number"), file.getString("name"), file.getString("welfarepayer.name"),
                        base.getString("welfaretype.name")));
            }
        }
        return dataRows;
    }

    /**
     * Places the values in columns 0, 1, 2 and so on in argument order, and LinkedHashMap keeps
     * that order for writing.
     */
    private static Map<Integer, String> cells(String... values) {
        Map<Integer, String> row = new LinkedHashMap<>(16);
        for (int column = 0; column < values.length; column++) {
            row.put(column, values[column]);
        }
        return row;
    }

    /**
     * 写入Excel并返回下载地址；errMsgs 不为空时在每个数据行后加错误信息列
     */
    private static String storeExcel(List<Map<Integer, String>> headRows, List<Map<Integer, String>> dataRows, int headerRowCount,
                                     List<String> errMsgs, String fileName) {
        // The streaming workbook keeps a window of 500 rows in memory, and try-with-resources
        // closes it after storing or on failure.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            Sheet sheet = wb.createSheet();
            // The error column sits one past the highest column used by any header row; for
            // example, it is 11 when the header spans columns 0–10.
            int errColumn = 0;
            for (Map<Integer, String> headRow : headRows) {
                for (Integer column : headRow.keySet()) {
                    errColumn = Math.max(errColumn, column + 1);
                }
            }
            for (int rowIndex = 0; rowIndex < headRows.size(); rowIndex++) {
                writeRow(sheet.createRow(rowIndex), headRows.get(rowIndex));
            }
            // The error title is written only into the first header row, and only when errMsgs is
            // given.
            if (errMsgs != null && !headRows.isEmpty()) {
                sheet.getRow(0).createCell(errColumn).setCellValue(ResManager.loadKDString("错误信息", "SinsurBaseImportService_20", PROJECT));
            }
            for (int index = 0; index < dataRows.size(); index++) {
                // Data rows begin at zero-based row headerRowCount, directly below the header
                // rows.
                Row row = sheet.createRow(headerRowCount + index);
                writeRow(row, dataRows.get(index));
                if (errMsgs != null) {
                    row.createCell(errColumn).setCellValue(errMsgs.get(index));
                }
            }
            return ExcelHelper.storeFile(wb, fileName);
        } catch (IOException exception) {
            // An IOException from writing or storing is logged and rethrown as a business
            // exception that carries its message.
            LOGGER.error("storeExcel error", exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    private static void writeRow(Row row, Map<Integer, String> values) {
        for (Map.Entry<Integer, String> value : values.entrySet()) {
            // A null value creates no cell, leaving that position blank.
            if (value.getValue() != null) {
                row.createCell(value.getKey()).setCellValue(value.getValue());
            }
        }
    }

    private static DynamicObject loadCoandDimRef(Long coanddimrefId) {
        // Both null and 0 mean no reference: no query is made and callers receive null, which they
        // turn into empty text or a null payer id.
        return coanddimrefId == null || coanddimrefId == 0L ? null : new HRBaseServiceHelper("sitbs_coanddimref").loadSingle(coanddimrefId);
    }

    private static DynamicObject loadSinSurStd(Long sinSurStdId) {
        return sinSurStdId == null || sinSurStdId == 0L ? null : new HRBaseServiceHelper("sitbs_sinsurstd").loadSingle(sinSurStdId);
    }

    /**
     * 参保标准包含的福利类别，按分录顺序
     */
    private static List<DynamicObject> getWelfareTypes(DynamicObject sinSurStd) {
        // Entries without an insurtype are skipped, and a null standard gives an empty list, so a
        // type-1 template then has only the fixed columns.
        List<DynamicObject> welfareTypes = new ArrayList<>(10);
        if (sinSurStd != null) {
            for (DynamicObject stdEntry : sinSurStd.getDynamicObjectCollection("stdentryentity")) {
                if (stdEntry.getDynamicObject("insurtype") != null) {
                    welfareTypes.add(stdEntry.getDynamicObject("insurtype"));
                }
            }
        }
        return welfareTypes;
    }
}
