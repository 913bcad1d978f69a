// Stand-in for the host platform: the HR export framework. A list operation registered as
// "@hrexport.OPKEY = PLUGIN" in the list's form registry opens the export confirm page
// (hr_exportstart, showing the entity's description and tips); its OK exports the list's selected
// rows, or all its rows, to an .xlsx file offered for download. The columns are the list's
// template fields (@hrtemplate) and those the plug-in adds; the sheet has the column names in row
// 1 and the field keys in row 2 (the HR import template's layout). The plug-in's hooks run in the
// framework's order, and each event carries the latest extension parameters.
package stubs.platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.SheetStyle;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;

/**
 * The confirm page and the export communicate only through the extension parameters, which start()
 * stores in the confirm page's cache and ConfirmPage hands to export(). This is because create()
 * builds a new plug-in instance on each call, so no field set during start survives to the export.
 * export() takes the selected keys, or the keys of a full list query when nothing is selected. It
 * then loads the records and passes them in batches of 1000 through afterQueryData and
 * beforeWriteData. Data rows are written from sheet row 3, with text format, except cells the
 * plug-in marks with isNumber "Y". header() and writeHeader() also build HrImport's template.
 */
public final class HrExport {
    private static final int BATCH = 1000;

    private HrExport() {
    }

    /** The list operation starts an export: the confirm page opens. */
    public static void start(FormView list, String plugin) {
        BeforeShowConfirmMessageEventArgs args = new BeforeShowConfirmMessageEventArgs(list.getPageId());
        ((HRExportPlugin) create(plugin)).beforeShowConfirmMessage(args);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hr_exportstart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("plugin", plugin);
        list.showForm(parameter);
        ((FormView) list.getView(parameter.getPageId())).getPageCache().put("extParams", args.getExtParams());
        Output.add("export " + args.getEntityNameDesc() + ": " + args.getTips());
    }

    static Object create(String plugin) {
        try {
            return Class.forName(plugin.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + plugin, e);
        }
    }

    /** The confirm page: OK (btnok) exports and closes it. */
    public static class ConfirmPage extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btnok");
        }

        @Override
        public void click(EventObject e) {
            FormShowParameter parameter = getView().getFormShowParameter();
            export((AbstractListView) getView().getParentView(), (String) parameter.getCustomParam("plugin"),
                    getPageCache().get("extParams"));
            getView().close();
        }
    }

    /** The template's header group: the list's template fields, named after their properties. */
    static List<ExportHeaderWriterFormat> header(FormView list, String entity) {
        ExportHeaderWriterFormat header = new ExportHeaderWriterFormat();
        for (String key : list.getRegistry().getProperty("@hrtemplate", "").split(",")) {
            IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity).findProperty(key.trim());
            Map<String, Object> property = new HashMap<>();
            property.put("DisplayName", p == null ? key.trim() : p.getDisplayName().toString());
            header.getFields().add(key.trim());
            header.getProperties().put(key.trim(), property);
        }
        return new ArrayList<>(Collections.singletonList(header));
    }

    /** Writes the header rows (names, then keys) and gives each column's field key by its index. */
    static Map<Integer, String> writeHeader(Sheet sheet, List<ExportHeaderWriterFormat> headers) {
        Map<Integer, String> columns = new LinkedHashMap<>();
        Row names = sheet.createRow(0);
        Row keys = sheet.createRow(1);
        int next = 0;
        for (ExportHeaderWriterFormat header : headers) {
            int col = Math.max(next, header.getStartColNumber());
            for (String field : header.getFields()) {
                Map<String, Object> property = header.getProperties().get(field);
                names.createCell(col).setCellValue(String.valueOf(property == null ? field : property.get("DisplayName")));
                keys.createCell(col).setCellValue(field);
                columns.put(col++, field);
            }
            next = col;
        }
        return columns;
    }

    static <T extends AbstractEventArgs> T carry(T args, String extParams) {
        args.setExtParams(extParams);
        return args;
    }

    static void export(AbstractListView list, String pluginName, String extParams) {
        HRExportPlugin plugin = (HRExportPlugin) create(pluginName);
        String entity = list.getBillFormId();
        AfterInitContextArgs init = carry(new AfterInitContextArgs(), extParams);
        plugin.afterInitContext(init);
        List<ExportHeaderWriterFormat> headers = header(list, entity);
        BeforeCreateHeaderColumnEventArgs headerArgs = carry(new BeforeCreateHeaderColumnEventArgs(headers), init.getExtParams());
        plugin.beforeCreateHeaderColumn(headerArgs);
        List<Object> pks = new ArrayList<>(Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()));
        if (pks.isEmpty()) {
            for (DynamicObject row : Lists.query(list)) {
                pks.add(row.getPkValue());
            }
        }
        BeforeQueryPrimaryKeysEventArgs keyArgs = carry(new BeforeQueryPrimaryKeysEventArgs(
                new QFilter[]{new QFilter("id", "in", pks)}), headerArgs.getExtParams());
        plugin.beforeQueryPrimaryKeys(keyArgs);
        String ext = keyArgs.getExtParams();
        List<DynamicObject> records = Store.get().load(entity, keyArgs.getqFilters(), null);
        int written = 0;
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(entity);
            Map<Integer, String> columns = writeHeader(sheet, headers);
            CellStyle text = wb.createCellStyle();
            text.setDataFormat(wb.createDataFormat().getFormat("@"));
            for (int from = 0; from < records.size(); from += BATCH) {
                AfterQueryDataEventArgs dataArgs = carry(new AfterQueryDataEventArgs(
                        new ArrayList<>(records.subList(from, Math.min(records.size(), from + BATCH)))), ext);
                plugin.afterQueryData(dataArgs);
                List<DynamicObject> data = dataArgs.getDataList() == null ? new ArrayList<>() : dataArgs.getDataList();
                List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
                Map<Integer, Map<String, Object>> pkIds = new LinkedHashMap<>();
                for (DynamicObject record : data) {
                    Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
                    for (Map.Entry<Integer, String> column : columns.entrySet()) {
                        Map<String, Object> cell = new HashMap<>();
                        cell.put("key", column.getValue());
                        Object value = record.containsProperty(column.getValue()) ? record.get(column.getValue()) : null;
                        cell.put("val", value == null ? null : Values.toText(value));
                        cell.put("style", text);
                        row.put(column.getKey(), cell);
                    }
                    pkIds.put(rows.size(), Collections.singletonMap(entity, record.getPkValue()));
                    rows.add(row);
                }
                BeforeWriteDataEventArgs writeArgs = carry(new BeforeWriteDataEventArgs(rows, pkIds, new SheetStyle(wb)), dataArgs.getExtParams());
                plugin.beforeWriteData(writeArgs);
                ext = writeArgs.getExtParams();
                for (Map<Integer, Map<String, Object>> row : rows) {
                    write(sheet.createRow(2 + written++), row);
                }
            }
            String url = ExcelHelper.storeFile(wb, entity + ".xlsx");
            Output.add("export: " + written + " rows");
            list.download(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Row row, Map<Integer, Map<String, Object>> cells) {
        for (Map.Entry<Integer, Map<String, Object>> entry : cells.entrySet()) {
            Map<String, Object> map = entry.getValue();
            Cell cell = row.createCell(entry.getKey());
            if (map.get("style") instanceof CellStyle) {
                cell.setCellStyle((CellStyle) map.get("style"));
            }
            Object val = map.get("val");
            if (val != null && "Y".equals(map.get("isNumber"))) {
                cell.setCellValue(Values.toDecimal(val).doubleValue());
            } else if (val != null) {
                cell.setCellValue(String.valueOf(val));
            }
        }
    }
}
