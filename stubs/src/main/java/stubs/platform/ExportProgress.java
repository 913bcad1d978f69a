// Stand-in for the host platform: the export progress page (bos_exportdataprogress) a list opens
// to export an entity (custom parameter "entitynumber") with the list's filters and selection (else
// all its rows). The export runs at the first poll of its progress bar. Each batch of 1000 list rows: the list's plug-ins hear beforeQueryOfExport, the
// batch is queried, then afterQueryOfExport, which may put other rows in its place. Each row is a
// line of the sheet, in the columns of the export template (@template.ID, else the entity's
// fields); an entry's further rows take the lines below. The lines are shown, the file offered,
// and the page closes.
package stubs.platform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;

public class ExportProgress extends AbstractFormPlugin implements ProgresssListener {
    private static final int BATCH = 1000;

    @Override
    public void registerListener(EventObject e) {
        this.<ProgressBar>getControl("progressbarap").addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        this.<ProgressBar>getControl("progressbarap").start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        AbstractListView list = (AbstractListView) getView().getParentView();
        String entity = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : list.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        for (DynamicObject row : pks.isEmpty() ? list.getRows() : new DynamicObjectCollection()) {
            pks.add(row.getPkValue());
        }
        String template = ((FormView) getView()).getRegistry().getProperty("@template."
                + getView().getFormShowParameter().getCustomParam("templateId"));
        List<String> columns = template != null ? Arrays.asList(template.split("\\s*,\\s*")) : fields(entity);
        try (Workbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(entity);
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c));
            }
            for (int from = 0; from < pks.size(); from += BATCH) {
                List<QFilter> filters = new ArrayList<>();
                for (QFilter f : list.getFilters()) {
                    if (f != null) {
                        filters.add(f);
                    }
                }
                filters.add(new QFilter("id", "in", new ArrayList<>(pks.subList(from, Math.min(from + BATCH, pks.size())))));
                QFilter[] query = filters.toArray(new QFilter[0]);
                BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(list, query);
                AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(list,
                        Store.get().load(entity, query, "id").toArray(new DynamicObject[0]));
                for (AbstractListPlugin p : Lists.plugins(list)) {
                    p.beforeQueryOfExport(before);
                }
                for (AbstractListPlugin p : Lists.plugins(list)) {
                    p.afterQueryOfExport(after);
                }
                for (DynamicObject row : after.getQueryValues()) {
                    write(sheet, columns, row);
                }
            }
            Output.add("export " + entity + ": " + sheet.getLastRowNum() + " lines");
            for (Row line : sheet) {
                List<String> cells = new ArrayList<>();
                line.forEach(cell -> cells.add(cell.getStringCellValue()));
                Output.add("  " + String.join(" | ", cells));
            }
            getView().download(ExcelHelper.storeFile(book, entity + ".xlsx"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        e.setProgress(100);
        this.<ProgressBar>getControl("progressbarap").stop();
        getView().close();
    }

    private static List<String> fields(String entity) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty rowField : ((EntryProp) p).getItemType().getProperties()) {
                    fields.add(p.getName() + "." + rowField.getName());
                }
            } else {
                fields.add(p.getName());
            }
        }
        return fields;
    }

    /** The record's line, and a line for each further row of an entry. */
    private static void write(Sheet sheet, List<String> columns, DynamicObject record) {
        int first = sheet.getLastRowNum() + 1;
        for (int c = 0; c < columns.size(); c++) {
            String[] path = columns.get(c).split("\\.", 2);
            Object value = record.get(path[0]);
            if (path.length > 1 && value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int r = 0; r < rows.size(); r++) {
                    cell(sheet, first + r, c, rows.get(r).get(path[1]));
                }
            } else {
                cell(sheet, first, c, value);
            }
        }
    }

    private static void cell(Sheet sheet, int line, int column, Object value) {
        Row row = sheet.getRow(line) != null ? sheet.getRow(line) : sheet.createRow(line);
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            value = ref.getPkValue();
            for (String key : new String[]{"name", "empnumber", "number"}) {
                Object text = ref.get(key);
                value = text != null && !"".equals(text.toString()) ? text : value;
            }
        }
        if (value instanceof Date) {
            value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        row.createCell(column).setCellValue(value == null ? "" : Values.toText(value));
    }
}
