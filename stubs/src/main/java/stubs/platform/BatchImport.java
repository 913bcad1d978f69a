// Stand-in for the host platform: the batch import page (bos_importstart). "entity" picks what to
// import: the import plug-in registered for it (@import in forms/ENTITY.properties) gives the
// defaults shown. The file is uploaded to the control "file"; the button "btnok" imports it. The
// sheet's first row names the fields of the entity as an import reads it ("field",
// "field.matchfield" for basedata, "entry.field..." for an entry's fields); a row with a value
// outside entries starts a record, a row with entry values only adds an entry row to the record
// above. The records go to the plug-in in batches; the page shows the rows saved and the
// messages of the rows that were not.
package stubs.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;

public class BatchImport extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        this.<Image>getControl("file").addUploadListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void upload(UploadEvent e) {
        getPageCache().put("url", String.valueOf(e.getUrls()[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("entity".equals(e.getProperty().getName())) {
            HisBatchImportPlugin plugin = plugin((String) getModel().getValue("entity"));
            List<String> choices = new ArrayList<>();
            for (ComboItem item : plugin.getOverrideFieldsConfig()) {
                choices.add(item.getCaption().getLocaleValue() + " (" + item.getValue() + ")");
            }
            Output.add("import " + getModel().getValue("entity") + ": match by " + plugin.getDefaultKeyFields()
                    + ", type " + plugin.getDefaultImportType() + ", " + plugin.batchSize() + " records a batch, match choices "
                    + choices);
        }
    }

    @Override
    public void click(EventObject e) {
        String entity = (String) getModel().getValue("entity");
        HisBatchImportPlugin plugin = plugin(entity);
        List<ImportBillData> bills;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(getPageCache().get("url"))) {
            bills = read(EntityMetadataCache.getImportEntityType(entity), in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        ImportLogger logger = new ImportLogger();
        for (int from = 0; from < bills.size(); from += plugin.batchSize()) {
            plugin.saveBatch(new ArrayList<>(bills.subList(from, Math.min(from + plugin.batchSize(), bills.size()))), logger);
        }
        report(entity, bills, logger);
    }

    private static HisBatchImportPlugin plugin(String entity) {
        String name = Forms.registry(entity).getProperty("@import");
        try {
            HisBatchImportPlugin plugin = (HisBatchImportPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            plugin.setMainEntityType(EntityMetadataCache.getImportEntityType(entity));
            return plugin;
        } catch (ReflectiveOperationException | NullPointerException ex) {
            throw new IllegalStateException("no import plug-in for " + entity, ex);
        }
    }

    /** The records of the sheet (rows are numbered as the sheet shows them, from 1). */
    static List<ImportBillData> read(MainEntityType type, InputStream in) throws IOException {
        List<ImportBillData> bills = new ArrayList<>();
        Map<Integer, String> header = new HashMap<>();
        new ExcelReader().read(in, new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                if (row.getRowNum() == 0) {
                    header.putAll(row.getData());
                    return;
                }
                JSONObject main = new JSONObject(true);
                Map<String, JSONObject> entries = new HashMap<>();
                for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
                    String key = header.get(cell.getKey());
                    String first = key == null ? null : key.split("\\.")[0];
                    if (first != null && type.getProperty(first) instanceof EntryProp) {
                        put(entries.computeIfAbsent(first, k -> new JSONObject(true)), key.substring(first.length() + 1), cell.getValue());
                    } else if (key != null) {
                        put(main, key, cell.getValue());
                    }
                }
                if (!main.isEmpty() || bills.isEmpty()) {
                    bills.add(new ImportBillData(type, main, row.getRowNum() + 1));
                }
                ImportBillData bill = bills.get(bills.size() - 1);
                bill.setEndIndex(row.getRowNum() + 1);
                for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
                    JSONArray rows = bill.getData().getJSONArray(entry.getKey());
                    if (rows == null) {
                        rows = new JSONArray();
                        bill.getData().put(entry.getKey(), rows);
                    }
                    rows.add(entry.getValue());
                }
            }
        });
        return bills;
    }

    /** "a.b.c" = v puts {a: {b: {c: v}}}. */
    private static void put(JSONObject data, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            data.put(key, value);
            return;
        }
        JSONObject inner = data.getJSONObject(key.substring(0, dot));
        if (inner == null) {
            inner = new JSONObject(true);
            data.put(key.substring(0, dot), inner);
        }
        put(inner, key.substring(dot + 1), value);
    }

    private static void report(String entity, List<ImportBillData> bills, ImportLogger logger) {
        List<String> lines = new ArrayList<>();
        int saved = 0;
        for (ImportBillData bill : bills) {
            boolean done = false;
            for (int[] range : logger.getDelRows()) {
                done |= range[0] <= bill.getStartIndex() && bill.getStartIndex() <= range[1];
            }
            List<String> messages = new ArrayList<>();
            for (ImportLogger.ImportLog log : logger.getLogCache().getOrDefault(bill.getStartIndex(), new ArrayList<>())) {
                messages.add(log.getMessage());
            }
            saved += done && messages.isEmpty() ? 1 : 0;
            lines.add("  row " + bill.getStartIndex() + ": " + (!messages.isEmpty() ? String.join(" ", messages)
                    : done ? "saved" : "not saved"));
        }
        Output.add("import " + entity + ": " + bills.size() + " records, " + saved + " saved, "
                + (bills.size() - saved) + " not");
        lines.forEach(Output::add);
    }
}
