// Stand-in for the host platform: the HR import framework. A list operation registered as
// "@hrimport.OPKEY = PLUGIN" in the list's form registry opens the import start page
// (hr_importstart): "template" offers the template (the list's @hrtemplate fields and those the
// plug-in adds; names in row 1, field keys in row 2), "file" takes the upload and OK (btnok) runs
// the import: the header is checked, the rows (from row 3) are validated in batches, the submit
// operation runs on the records of the rows left without errors (matched by the first template
// field), and the rows refused are reported with their messages. The plug-in's hooks run in the
// framework's order, and each event carries the latest extension parameters.
package stubs.platform;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;

/**
 * The start page caches the extension parameters from afterLoadStartPage and the first uploaded
 * URL. OK passes both to run(). When run() returns false, the page stays open for another upload.
 * run() takes the uploaded columns as valid when they are template fields or fields the plug-in's
 * beforeTemplateValidate ignores. It runs only the data-permission validator and a custom
 * validator whose role is AFTER, batch by batch, collecting row errors in one ImportLog keyed by
 * sheet row number. The commonFilters from beforeLoadEntity narrow the records the submit
 * operation receives.
 */
public final class HrImport {
    private static final int BATCH = 1000;

    private HrImport() {
    }

    /** The list operation starts an import: the start page opens; its close calls back the list's plug-ins (action id: the operation). */
    public static void start(FormView list, String plugin, String opKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hr_importstart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack((String) null, opKey));
        parameter.setCustomParam("plugin", plugin);
        list.showForm(parameter);
    }

    /** The start page: template download, upload, OK. */
    public static class StartPage extends AbstractFormPlugin implements UploadListener {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("template", "btnok");
            ((Image) getControl("file")).addUploadListener(this);
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(getView().getFormShowParameter().getParentPageId());
            plugin().afterLoadStartPage(args);
            getPageCache().put("extParams", args.getExtParams());
        }

        private HRImportPlugin plugin() {
            return (HRImportPlugin) HrExport.create((String) getView().getFormShowParameter().getCustomParam("plugin"));
        }

        @Override
        public void upload(UploadEvent e) {
            getPageCache().put("url", String.valueOf(e.getUrls()[0]));
        }

        @Override
        public void click(EventObject e) {
            AbstractListView list = (AbstractListView) getView().getParentView();
            if ("template".equals(((Control) e.getSource()).getKey())) {
                template(list, plugin(), getPageCache().get("extParams"));
                return;
            }
            String url = getPageCache().get("url");
            if (url == null) {
                getView().showTipNotification("upload the file first");
                return;
            }
            if (run(list, plugin(), getPageCache().get("extParams"), url)) {
                getView().close();
            }
        }
    }

    static void template(AbstractListView list, HRImportPlugin plugin, String ext) {
        List<ExportHeaderWriterFormat> headers = HrExport.header(list, list.getBillFormId());
        plugin.beforeCreateHeaderColumn(HrExport.carry(new BeforeCreateHeaderColumnEventArgs(headers), ext));
        try (Workbook wb = new XSSFWorkbook()) {
            HrExport.writeHeader(wb.createSheet(list.getBillFormId()), headers);
            list.download(ExcelHelper.storeFile(wb, list.getBillFormId() + "_template.xlsx"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the import; false when the file's header is refused (the page stays open). */
    static boolean run(AbstractListView list, HRImportPlugin plugin, String extParams, String url) {
        String entity = list.getBillFormId();
        AfterInitContextArgs init = HrExport.carry(new AfterInitContextArgs(), extParams);
        plugin.afterInitContext(init);
        List<String> keys = new ArrayList<>();
        List<ImportBillData> rows = new ArrayList<>();
        read(url, entity, keys, rows);
        BeforeTemplateValidateEventArgs before = HrExport.carry(new BeforeTemplateValidateEventArgs(), init.getExtParams());
        plugin.beforeTemplateValidate(before);
        Set<String> known = new HashSet<>(HrExport.header(list, entity).get(0).getFields());
        known.addAll(before.getIgnoreValidateMap().getOrDefault(entity, Collections.<String>emptyList()));
        for (String key : keys) {
            if (!known.contains(key)) {
                Output.add("import failed: column " + key + " is not in the template");
                return false;
            }
        }
        Map<String, Collection<String>> entityFields = new HashMap<>();
        entityFields.put(entity, keys);
        AfterTemplateValidateEventArgs after = HrExport.carry(new AfterTemplateValidateEventArgs(entityFields), before.getExtParams());
        plugin.afterTemplateValidate(after);
        if (after.getErrorMsg() != null && !after.getErrorMsg().isEmpty()) {
            Output.add("import failed: " + after.getErrorMsg());
            return false;
        }
        BeforeInitValidatorEventArgs validators = HrExport.carry(new BeforeInitValidatorEventArgs(), after.getExtParams());
        plugin.beforeInitValidator(validators);
        BeforeLoadEntityEventArgs load = HrExport.carry(new BeforeLoadEntityEventArgs(), validators.getExtParams());
        plugin.beforeLoadEntity(load);
        ImportLog log = new ImportLog();
        for (int from = 0; from < rows.size(); from += BATCH) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + BATCH)));
            // the data-permission slot stands where the built-in check runs (the stand-in's user
            // has all rights, so without a replacement nothing is checked there)
            AbstractValidateHandler perm = validators.getValidators().get(ValidatorEnum.DATA_RULE_PERM_VALIDATOR);
            if (perm != null) {
                perm.validate(batch, log);
            }
            AbstractValidateHandler custom = validators.getValidators().get(ValidatorEnum.CUSTOM_VALIDATOR);
            if (custom != null && custom.setValidatorRole() == ValidatorOrderEnum.AFTER) {
                custom.validate(batch, log);
            }
        }
        Map<Integer, ImportRowErrorLog> errors = log.getRowErrors().getOrDefault(entity, new ConcurrentHashMap<>());
        submit(entity, keys.isEmpty() ? null : HrExport.header(list, entity).get(0).getFields().get(0), rows, errors,
                load.getCommonFilters(), init.getSubmitOP());
        plugin.afterImportComplete(HrExport.carry(new AfterImportCompleteArgs(), load.getExtParams()));
        Output.add("import " + entity + ": " + rows.size() + " rows, " + (rows.size() - errors.size()) + " succeeded, "
                + errors.size() + " failed");
        for (ImportBillData row : rows) {
            if (errors.containsKey(row.getStartIndex())) {
                Output.add("  row " + row.getStartIndex() + ": " + String.join("; ", errors.get(row.getStartIndex()).getMessages()));
            }
        }
        return true;
    }

    /** The submit operation on the stored records the rows without errors match. */
    private static void submit(String entity, String keyField, List<ImportBillData> rows, Map<Integer, ImportRowErrorLog> errors,
                               List<QFilter> filters, String submitOp) {
        List<Object> values = new ArrayList<>();
        for (ImportBillData row : rows) {
            String value = row.getData().getJSONObject(entity).getString(keyField);
            if (!errors.containsKey(row.getStartIndex()) && value != null) {
                values.add(value);
            }
        }
        if (submitOp == null || values.isEmpty()) {
            return;
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter(keyField, "in", values));
        List<DynamicObject> records = Store.get().load(entity, all.toArray(new QFilter[0]), null);
        Operations.describe(submitOp, Operations.run(entity, submitOp, records.toArray(new DynamicObject[0]), null)).forEach(Output::add);
    }

    /** Reads the uploaded sheet: the field keys (row 2) and the rows below it, one number a row. */
    private static void read(String url, String entity, List<String> keys, List<ImportBillData> rows) {
        Map<Integer, String> columns = new HashMap<>();
        try (InputStream in = new FileInputStream(FileServiceFactory.file(url))) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    if (row.getRowNum() == 1) {
                        columns.putAll(row.getData());
                        keys.addAll(row.getData().values());
                    } else if (row.getRowNum() > 1 && !row.getData().isEmpty()) {
                        JSONObject cells = new JSONObject();
                        for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
                            if (columns.containsKey(cell.getKey())) {
                                cells.put(columns.get(cell.getKey()), cell.getValue());
                            }
                        }
                        JSONObject data = new JSONObject();
                        data.put(entity, cells);
                        rows.add(new ImportBillData(entity, row.getRowNum() + 1, row.getRowNum() + 1, data));
                    }
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
