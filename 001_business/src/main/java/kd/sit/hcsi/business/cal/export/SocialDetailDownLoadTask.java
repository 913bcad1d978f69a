/*
 * Runs as an AbstractBatchTask in three phases that share columnMap. prepare fills columnMap with
 * one column list per task id. handle takes a group key (a task id string) and a batch of detail
 * ids, queries those hcsi_calperson rows and turns each into an array of cell values in column
 * order. complete receives every batch per group, writes one sheet per group into a streaming
 * .xlsx workbook, stores the file and asks the view to download it. prepare must run before the
 * other two, since both read columnMap. A failure in prepare or handle, and every end of complete,
 * releases the export mutex on all task ids.
 */
package kd.sit.hcsi.business.cal.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.CalPersonStatusEnum;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.AbstractBatchTask;

/**
 * 引出社保明细：按任务分组，每组的明细按给定顺序分批读取，写入一个 Excel 并通过页面下载。
 * 列取自任务的显示方案（有方案时），否则为默认列加任务的全部险种项目和合计项。
 * 结束时释放任务的 "donothing_exportdetail" 锁。
 */
public class SocialDetailDownLoadTask extends AbstractBatchTask<List<Object[]>, Map<String, Object>> {

    private static final Log LOG = LogFactory.getLog(SocialDetailDownLoadTask.class);

    private static final String ENTITY_CAL_PERSON = "hcsi_calperson";

    /**
     * Operation key under which releaseLocks frees the task mutex. It must match the key used when
     * the lock was taken.
     */
    private static final String OP_EXPORT_DETAIL = "donothing_exportdetail";

    private static final String SYSTEM_TYPE = "sit-hcsi-business";

    /**
     * Every id here gets its column list in prepare and its lock released in releaseLocks.
     */
    private final List<Long> calTaskIds;

    private final IFormView view;

    /**
     * Keys are task ids as decimal strings, the same form as the columnMap keys and the group
     * keys.
     */
    private final Map<String, Long> socialTaskDisSchRelMap;

    /**
     * 任务id（字符串）→ 引出列
     */
    private final Map<String, List<ExportColumn>> columnMap = new LinkedHashMap<>(4);

    public SocialDetailDownLoadTask(List<Long> calTaskIds, IFormView view, Map<String, Long> socialTaskDisSchRelMap) {
        this.calTaskIds = calTaskIds;
        this.view = view;
        // A null map becomes empty, so prepare then picks the default columns for every task.
        this.socialTaskDisSchRelMap = socialTaskDisSchRelMap == null ? new HashMap<>(0) : socialTaskDisSchRelMap;
    }

    @Override
    protected void prepare() {
        // Columns are built once per task, before any batch is handled. If any build throws, all
        // export locks are released and the exception is rethrown, so the tasks are not left
        // locked.
        try {
            for (Long taskId : calTaskIds) {
                String taskKey = String.valueOf(taskId);
                Long displaySchId = socialTaskDisSchRelMap.get(taskKey);
                // Example: if task 1001 maps to scheme 55, its columns come from that scheme. If
                // task 1002 has no entry, it gets the default columns.
                columnMap.put(taskKey, displaySchId == null ? getDefaultColumns(taskId) : getSchemeColumns(displaySchId));
            }
        } catch (RuntimeException e) {
            releaseLocks();
            throw e;
        }
    }

    @Override
    protected List<Object[]> handle(String groupKey, List<Long> ids) {
        try {
            // The group key must be one of the task id strings put into columnMap by prepare.
            List<ExportColumn> columns = columnMap.get(groupKey);
            // "id" is always selected, because rows are matched back to the requested ids below.
            // Plain columns become query fields. Item columns are not stored fields, so they are
            // collected for the result service to fill.
            StringBuilder selectFields = new StringBuilder("id");
            List<InsuredStandard> items = new ArrayList<>(10);
            for (ExportColumn column : columns) {
                if (column.item == null) {
                    selectFields.append(',').append(column.key);
                } else {
                    items.add(column.item);
                }
            }
            HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper(ENTITY_CAL_PERSON);
            DynamicObjectCollection rows = calPersonHelper.queryOriginalCollection(selectFields.toString(),
                    new QFilter[]{new QFilter("id", "in", ids)});
            // Item values are filled only when there are item columns and at least one row.
            // addItemProps first adds a property named by each item id to the rows' type, before
            // the result service fills them in.
            if (!items.isEmpty() && !rows.isEmpty()) {
                addItemProps(items, rows.getDynamicObjectType());
                SocialDetailResultService.getInstance().inputDetailResultToDetailCol(rows, items, ENTITY_CAL_PERSON,
                        new HashMap<Integer, Set<String>>(rows.size()));
            }
            // Rows are indexed by id so the output follows the order of ids, not the query order.
            // An id with no row is skipped, so a batch can return fewer arrays than ids.
            Map<Long, DynamicObject> rowMap = new HashMap<>(rows.size());
            for (DynamicObject row : rows) {
                rowMap.put(row.getLong("id"), row);
            }
            // 按传入的明细顺序输出
            List<Object[]> result = new ArrayList<>(ids.size());
            for (Long id : ids) {
                DynamicObject row = rowMap.get(id);
                if (row == null) {
                    continue;
                }
                // One value per column, in column order, so index i lines up with header cell i
                // written in complete.
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    values[i] = getCellValue(row, columns.get(i));
                }
                result.add(values);
            }
            return result;
        } catch (RuntimeException e) {
            // Same release-and-rethrow as in prepare, so a failed batch frees all the task locks.
            releaseLocks();
            throw e;
        }
    }

    @Override
    protected Map<String, Object> complete(Map<String, List<List<Object[]>>> results) throws Exception {
        // SXSSFWorkbook keeps 500 rows in memory and flushes older ones to temporary storage.
        // try-with-resources closes it once the file is stored.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            int total = 0;
            for (Map.Entry<String, List<List<Object[]>>> entry : results.entrySet()) {
                List<ExportColumn> columns = columnMap.get(entry.getKey());
                // One sheet per group. The sheet name carries the task number only when there is
                // more than one group.
                SXSSFSheet sheet = wb.createSheet(getSheetName(entry.getKey(), results.size()));
                SXSSFRow headRow = sheet.createRow(0);
                for (int i = 0; i < columns.size(); i++) {
                    headRow.createCell(i).setCellValue(columns.get(i).caption);
                    // Width is in 1/256 of a character, so each column is 20 characters wide.
                    sheet.setColumnWidth(i, 20 * 256);
                }
                // Data rows start at 1, under the header. A null batch from the batch runner is
                // skipped.
                int rowIndex = 1;
                for (List<Object[]> batch : entry.getValue()) {
                    if (batch == null) {
                        continue;
                    }
                    for (Object[] values : batch) {
                        writeRow(sheet.createRow(rowIndex++), values);
                    }
                }
                // rowIndex - 1 is the number of rows written to this sheet. Example: batches of 3
                // and 2 rows leave rowIndex at 6, so 5 rows are added to total.
                total += rowIndex - 1;
            }
            // The localized file-name text gets a yyyyMMddHHmmss timestamp argument and an .xlsx
            // suffix.
            String fileName = HCSIErrInfoEnum.CAL_PERSON_EXPORT_FILE_NAME.getErrInfo(
                    SITDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")) + ".xlsx";
            String url = ExcelHelper.storeFile(wb, fileName);
            // Download is triggered only when storeFile returns a non-empty url. The result map
            // still carries url and total either way.
            if (SITStringUtils.isNotEmpty(url)) {
                view.download(url);
            }
            Map<String, Object> result = new HashMap<>(2);
            result.put("url", url);
            result.put("total", total);
            LOG.info("SocialDetailDownLoadTask: exported {} details to {}", total, url);
            return result;
        } finally {
            // Runs on success and on any exception from complete, so the export locks are released
            // once the workbook phase ends.
            releaseLocks();
        }
    }

    /**
     * 默认列：档案编号、姓名、工号、社保期间、实际参保单位、参保标准、计算状态，再加任务的险种项目和合计项
     */
    private List<ExportColumn> getDefaultColumns(Long taskId) {
        // Plain columns carry a query field path as key and a null item. Item columns are keyed by
        // the item id string, the same name addItemProps gives the dynamic property.
        List<ExportColumn> columns = new ArrayList<>(16);
        columns.add(new ExportColumn("filenumberdb", HCSIErrInfoEnum.SOC_INSURANCE_FILE.getErrInfo(), null));
        columns.add(new ExportColumn("namedb", HCSIErrInfoEnum.ADJUST_DATA_NAME.getErrInfo(), null));
        columns.add(new ExportColumn("empnumberdb", HCSIErrInfoEnum.ADJUST_DATA_EMP_NUMBER.getErrInfo(), null));
        columns.add(new ExportColumn("sinsurperiod.name", HCSIErrInfoEnum.SOC_INSURANCE_PERIOD.getErrInfo(), null));
        columns.add(new ExportColumn("welfarepayer.name", HCSIErrInfoEnum.INSURED_COMPANY.getErrInfo(), null));
        columns.add(new ExportColumn("sinsurstdv.name", HCSIErrInfoEnum.COMMON_NAME_STD.getErrInfo(), null));
        columns.add(new ExportColumn("calstatus",
                ResManager.loadKDString("计算状态", "SocialDetailDownLoadTask_0", SYSTEM_TYPE), null));
        List<InsuredStandard> items = SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(taskId, true);
        for (InsuredStandard item : items) {
            columns.add(new ExportColumn(String.valueOf(item.getInsuredItemId()), item.getInsuredItemName(), item));
        }
        return columns;
    }

    /**
     * 显示方案的列：按方案行的顺序，标题取显示名称（为空时取字段名称）；险种项目、合计项按名称匹配
     */
    @SuppressWarnings("unchecked")
    private List<ExportColumn> getSchemeColumns(Long displaySchId) {
        // resultMap must hold insuranceItemList, sumItemList and schInfoDataList. putIfAbsent
        // keeps the first item when two items share a name.
        Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, view);
        Map<String, InsuredStandard> itemMap = new HashMap<>(16);
        Map<String, InsuredStandard> sumItemMap = new HashMap<>(16);
        for (InsuredStandard item : (List<InsuredStandard>) resultMap.get("insuranceItemList")) {
            itemMap.putIfAbsent(item.getInsuredItemName(), item);
        }
        for (InsuredStandard item : (List<InsuredStandard>) resultMap.get("sumItemList")) {
            sumItemMap.putIfAbsent(item.getInsuredItemName(), item);
        }
        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>) resultMap.get("schInfoDataList");
        List<ExportColumn> columns = new ArrayList<>(schInfoDataList.size());
        for (Map<String, String> schInfo : schInfoDataList) {
            String caption = SITStringUtils.isNotEmpty(schInfo.get("showname")) ? schInfo.get("showname") : schInfo.get("fieldname");
            String fieldType = schInfo.get("fieldtype");
            InsuredStandard item = null;
            // fieldtype "3" looks up the insurance-item map and "4" the sum-item map, both by
            // field name. Any other type is a plain field, except "fseq", which is skipped. An
            // item row whose name matches no item is dropped.
            if ("3".equals(fieldType)) {
                item = itemMap.get(schInfo.get("fieldname"));
            } else if ("4".equals(fieldType)) {
                item = sumItemMap.get(schInfo.get("fieldname"));
            } else if (!"fseq".equals(schInfo.get("field"))) {
                columns.add(new ExportColumn(schInfo.get("field"), caption, null));
            }
            if (item != null) {
                columns.add(new ExportColumn(String.valueOf(item.getInsuredItemId()), caption, item));
            }
        }
        return columns;
    }

    /**
     * 与明细列表相同，为每个险种项目添加以项目id命名的动态属性
     */
    private void addItemProps(List<InsuredStandard> items, DynamicObjectType rowType) {
        // Properties already on the type are skipped, so repeated batches sharing a row type do
        // not add them twice. TEXT items get a TextProp, DATE items a DateProp, and all others a
        // DecimalProp.
        for (InsuredStandard item : items) {
            String key = String.valueOf(item.getInsuredItemId());
            if (rowType.getProperty(key) != null) {
                continue;
            }
            DynamicProperty property;
            if (item.getDataTypeId().equals(SitDataTypeEnum.TEXT.getId())) {
                property = new TextProp();
            } else if (item.getDataTypeId().equals(SitDataTypeEnum.DATE.getId())) {
                property = new DateProp();
            } else {
                property = new DecimalProp();
            }
            property.setName(key);
            property.setDisplayName(new LocaleString(item.getInsuredItemName()));
            rowType.addProperty(property);
        }
    }

    private Object getCellValue(DynamicObject row, ExportColumn column) {
        // calstatus is stored as a code and is exported as its description from
        // CalPersonStatusEnum.
        if (column.item == null && "calstatus".equals(column.key)) {
            return CalPersonStatusEnum.getDescByCode(row.getString("calstatus"));
        }
        Object value = row.get(column.key);
        // Only item decimals are rounded, HALF_UP to the item's scale. Example: 12.345 with scale
        // 2 becomes 12.35. Decimals from plain fields pass through unchanged.
        if (value instanceof BigDecimal && column.item != null) {
            return ((BigDecimal) value).setScale(column.item.getScale(), RoundingMode.HALF_UP);
        }
        return value;
    }

    private void writeRow(SXSSFRow row, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // A null value creates no cell, so that cell stays blank.
            if (value == null) {
                continue;
            }
            // Numbers are written as doubles so the cell is numeric. Dates become yyyy-MM-dd text,
            // referenced objects are written as their "name" property, and anything else as
            // String.valueOf.
            if (value instanceof BigDecimal) {
                row.createCell(i).setCellValue(((BigDecimal) value).doubleValue());
            } else if (value instanceof Number) {
                row.createCell(i).setCellValue(((Number) value).doubleValue());
            } else if (value instanceof Date) {
                row.createCell(i).setCellValue(SITDateTimeUtils.format((Date) value, "yyyy-MM-dd"));
            } else if (value instanceof DynamicObject) {
                row.createCell(i).setCellValue(((DynamicObject) value).getString("name"));
            } else {
                row.createCell(i).setCellValue(String.valueOf(value));
            }
        }
    }

    private String getSheetName(String taskKey, int groupCount) {
        String sheetName = ResManager.loadKDString("社保明细", "SocialDetailDownLoadTask_1", SYSTEM_TYPE);
        // With a single group the base name is used as is. Otherwise the sheet is named base name,
        // underscore, task number, and the task id stands in when the task row is not found. This
        // costs one query per sheet.
        if (groupCount <= 1) {
            return sheetName;
        }
        DynamicObject task = new HRBaseServiceHelper("hcsi_sinsurtask").queryOriginalOne("number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(taskKey))});
        return MessageFormat.format("{0}_{1}", sheetName, task == null ? taskKey : task.getString("number"));
    }

    /**
     * 引出结束（或失败）时释放任务的引出锁；调用方取消了该操作，不会自行释放
     */
    private void releaseLocks() {
        // Releases the hcsi_sinsurtask mutex for every task id under the export operation key,
        // whichever phase calls it.
        for (Long taskId : calTaskIds) {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), OP_EXPORT_DETAIL);
        }
    }

    private static class ExportColumn {

        /**
         * Either a query field path or, for item columns, the item id as a string. Both handle and
         * getCellValue read the row by this key.
         */
        private final String key;

        /**
         * Header text written into row 0 of the sheet.
         */
        private final String caption;

        /**
         * 险种项目或合计项；普通字段为 null
         */
        private final InsuredStandard item;

        private ExportColumn(String key, String caption, InsuredStandard item) {
            this.key = key;
            this.caption = caption;
            this.item = item;
        }
    }
}
