/*
 * Exports declaration list entries to one xlsx file, with the columns read from each record's
 * display scheme. prepare resolves the columns for every record once. handle is called per batch
 * with the record ID as the group key and queries only the fields those columns need. complete
 * merges each record's batches, writes the sheets, stores and downloads the file, and returns the
 * URL and row count. The export operation lock on every record is released when complete ends,
 * either way, and also when a batch query throws.
 */
package kd.sit.hcsi.business.declare.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.AbstractBatchTask;

/**
 * <p>引出社保申报名单：按申报记录的申报展示方案的列引出名单到Excel并下载，完成后释放申报记录的引出锁</p>
 * 分组键为申报记录ID，每个申报记录一个工作表。
 */
public class DclPersonDownLoadTask extends AbstractBatchTask<List<DynamicObject>, Map<String, Object>> {
    private static final Log LOG = LogFactory.getLog(DclPersonDownLoadTask.class);

    private static final String OP_EXPORT_PERSON = "donothing_export_person";

    /**
     * Each batch comes back sorted on its own. complete re-sorts the merged rows, because batch
     * order alone does not give a global order.
     */
    private static final String ORDER_BY = "sinsurfilev.number asc";

    /**
     * 申报记录ID - 申报展示方案版本ID
     */
    private final Map<Long, Long> recordIdAndScmVIdMap;

    private final IFormView view;

    /**
     * 申报记录ID - 引出列（字段, 列名）
     */
    private final Map<Long, List<String[]>> recordIdAndColumnsMap = new HashMap<>(16);

    public DclPersonDownLoadTask(Map<Long, Long> recordIdAndScmVIdMap, IFormView view) {
        this.recordIdAndScmVIdMap = recordIdAndScmVIdMap;
        this.view = view;
    }

    @Override
    protected void prepare() {
        for (Map.Entry<Long, Long> entry : recordIdAndScmVIdMap.entrySet()) {
            recordIdAndColumnsMap.put(entry.getKey(), getColumns(entry.getValue()));
        }
    }

    @Override
    protected List<DynamicObject> handle(String recordIdKey, List<Long> dclPersonIds) {
        try {
            QFilter filter = new QFilter("id", "in", dclPersonIds);
            return DclRecordHelper.queryDclPersonsByQFilter(getSelectProperties(Long.valueOf(recordIdKey)), filter, ORDER_BY);
        } catch (RuntimeException exception) {
            // Releases every record's lock before rethrowing, so a failed query does not leave the
            // records locked for export.
            releaseLocks();
            throw exception;
        }
    }

    @Override
    protected Map<String, Object> complete(Map<String, List<List<DynamicObject>>> results) throws Exception {
        // Keeps 500 rows in memory per sheet and flushes older rows to a temporary file.
        // try-with-resources disposes of the workbook after storing.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            int total = 0;
            for (Map.Entry<String, List<List<DynamicObject>>> entry : results.entrySet()) {
                List<DynamicObject> dclPersonDys = new ArrayList<>(16);
                entry.getValue().forEach(dclPersonDys::addAll);
                // Null or empty file numbers sort as "", which puts those rows first and keeps the
                // comparator from meeting null.
                dclPersonDys.sort(Comparator.comparing(dy -> SITStringUtils.isEmpty(dy.getString("sinsurfilev.number"))
                        ? "" : dy.getString("sinsurfilev.number")));
                // The sheet is named by the record ID, and its columns come from the map prepare
                // filled.
                writeSheet(wb, entry.getKey(), recordIdAndColumnsMap.get(Long.valueOf(entry.getKey())), dclPersonDys);
                total += dclPersonDys.size();
            }
            // The 8-character yyyyMMdd string with its first four characters dropped leaves month
            // and day only, MMdd.
            String dd = SITDateTimeUtils.format(new Date(), "yyyyMMdd").substring(4);
            String fileName = HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo("_" + dd) + ".xlsx";
            String url = ExcelHelper.storeFile(wb, fileName);
            LOG.info("DclPersonDownLoadTask.complete: {} persons exported to {}", total, url);
            view.download(url);
            Map<String, Object> result = new HashMap<>(4);
            result.put("url", url);
            result.put("total", total);
            return result;
        } finally {
            // Runs after success and after failure, so the locks never outlive the export.
            releaseLocks();
        }
    }

    private void releaseLocks() {
        for (Long dclRecordId : recordIdAndScmVIdMap.keySet()) {
            DclRecordHelper.releaseLockOperateKey(dclRecordId, OP_EXPORT_PERSON);
        }
    }

    /**
     * 申报展示方案的列（按分录顺序）；无方案或方案无列时为默认列
     */
    private List<String[]> getColumns(Long scmVId) {
        List<String[]> columns = new ArrayList<>(16);
        // Null or 0 means the record has no display scheme.
        if (scmVId != null && scmVId != 0L) {
            DynamicObject scmDy = new HRBaseServiceHelper("hcsi_dcldisplayscm").loadSingle(scmVId);
            if (scmDy != null) {
                for (DynamicObject columnDy : scmDy.getDynamicObjectCollection("entryentity")) {
                    String fieldKey = columnDy.getString("fieldkey");
                    // Entries without a field key are skipped. A missing show name falls back to
                    // the field key as the header.
                    if (SITStringUtils.isNotEmpty(fieldKey)) {
                        String showName = columnDy.getString("showname");
                        columns.add(new String[]{fieldKey, SITStringUtils.isEmpty(showName) ? fieldKey : showName});
                    }
                }
            }
        }
        // Five default columns are used when the scheme is absent or gives no usable column.
        if (columns.isEmpty()) {
            columns.add(new String[]{"sinsurfilev.number", HCSIErrInfoEnum.SOC_INSURANCE_FILE.getErrInfo()});
            columns.add(new String[]{"sinsurfilev.name", HCSIErrInfoEnum.ADJUST_DATA_NAME.getErrInfo()});
            columns.add(new String[]{"insuredcompany", HCSIErrInfoEnum.INSURED_COMPANY.getErrInfo()});
            columns.add(new String[]{"sinsurperiod", HCSIErrInfoEnum.SOC_INSURANCE_PERIOD.getErrInfo()});
            columns.add(new String[]{"dclstatus", HCSIErrInfoEnum.DCL_STATUS.getErrInfo()});
        }
        return columns;
    }

    private String getSelectProperties(Long dclRecordId) {
        // The LinkedHashMap works as an ordered set. id and the file number are always selected,
        // because complete sorts on the file number, and duplicate keys collapse. For example,
        // columns sinsurfilev.number and dclstatus give "id,sinsurfilev.number,dclstatus".
        Map<String, Boolean> fields = new LinkedHashMap<>(16);
        fields.put("id", Boolean.TRUE);
        fields.put("sinsurfilev.number", Boolean.TRUE);
        for (String[] column : recordIdAndColumnsMap.get(dclRecordId)) {
            fields.put(column[0], Boolean.TRUE);
        }
        return String.join(",", fields.keySet());
    }

    private void writeSheet(SXSSFWorkbook wb, String sheetName, List<String[]> columns, List<DynamicObject> dclPersonDys) {
        Sheet sheet = wb.createSheet(sheetName);
        // Row 0 holds the headers, so data row r is written to sheet row r + 1.
        Row header = sheet.createRow(0);
        for (int i = 0; i < columns.size(); i++) {
            header.createCell(i).setCellValue(columns.get(i)[1]);
        }
        Map<String, Map<String, String>> comboNames = new HashMap<>(16);
        for (int r = 0; r < dclPersonDys.size(); r++) {
            Row row = sheet.createRow(r + 1);
            for (int i = 0; i < columns.size(); i++) {
                String fieldKey = columns.get(i)[0];
                // Combo names are looked up once per field per sheet and reused for every row.
                Map<String, String> valueNames = comboNames.computeIfAbsent(fieldKey, this::getComboNames);
                row.createCell(i).setCellValue(toText(dclPersonDys.get(r).get(fieldKey), valueNames));
            }
        }
    }

    /**
     * 下拉字段的值与名称，非下拉字段为空Map
     */
    private Map<String, String> getComboNames(String fieldKey) {
        Map<String, String> valueNames = new HashMap<>(8);
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType("hcsi_dclperson").getProperties().get(fieldKey);
        // A key that does not resolve to a ComboProp yields an empty map, so toText prints the raw
        // value.
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // putIfAbsent keeps the first name when a combo value repeats.
                valueNames.putIfAbsent(item.getValue(), item.getName().getLocaleValue());
            }
        }
        return valueNames;
    }

    /**
     * Reference objects print their name property and dates print as yyyy-MM-dd. BigDecimal uses
     * toPlainString to avoid exponent form, so 1E+3 prints as 1000. Any other value is mapped
     * through the combo names, so a value with a combo item prints its name and any other value
     * prints as is.
     */
    private static String toText(Object value, Map<String, String> comboNames) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            Object name = ((DynamicObject) value).get("name");
            return name == null ? "" : String.valueOf(name);
        }
        if (value instanceof Date) {
            return SITDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        String text = String.valueOf(value);
        return comboNames.getOrDefault(text, text);
    }
}
