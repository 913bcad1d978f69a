/*
 * Drives the adjustment of calculated values for task 1 through the stub platform's forms, store
 * and output. The fixture has two items: 11, stored as an amount, and 12, stored as a number. It
 * has persons 31 (file 21, value 100.00), 32 (file 22, 80.00) and 33 (file 22, status '1', 90.00).
 * The tests cover the detail dialog, the HR export and import frameworks, and the service calls.
 * They check the stored adjust data (hcsi_sinsuradjdata), the log records (hcsi_sinsuradjrec),
 * each person's entries, and whether task 1 is still held. The last two tests call
 * SInsurAdjustDataValidator directly on one built row.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.hcsi.formplugin.web.cal.adjust.imported.SInsurAdjustDataValidator;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Adjust data of a task's persons through the detail list, the HR export and import
 * frameworks and the services; then the import validator's row rules.
 */
public class AdjustDataJobsTest {

    /**
     * Each test starts from an empty store. Output is drained so that assertions see only the
     * lines the test itself causes.
     */
    @BeforeEach
    public void load() {
        Store.get().clear();
        // Both items are in task 1 through mulinsuranceitem and share welfare type 2, whose
        // currency has amtprecision 2.
        Records.load("[{entity:'bd_currency',id:1,amtprecision:2},{entity:'sitbs_welfaretype',id:2,number:'W',currency:1},"
                + "{entity:'sitbs_insuranceprop',id:3,datasrc:'C'},"
                + "{entity:'sitbs_insuranceitem',id:11,number:'I11',name:'A',datatype:1020,group:2,insurancetypeattr:3,dataround:1010},"
                + "{entity:'sitbs_insuranceitem',id:12,number:'I12',name:'B',datatype:1020,group:2,insurancetypeattr:3,dataround:1010},"
                + "{entity:'hcsi_sinsurtask',id:1,number:'T1',mulinsuranceitem:[11,12]},"
                + "{entity:'hcsi_sinsurfile',id:21,boid:21,number:'F21'},{entity:'hcsi_sinsurfile',id:22,boid:22,number:'F22'},"
                + person(31, 21, "0", "100.00") + "," + person(32, 22, "0", "80.00") + "," + person(33, 22, "1", "90.00") + "]");
        Output.drain();
    }

    /**
     * Builds one calculation person. Its item 11 entry holds the value in amountvalue and its item
     * 12 entry holds it in numvalue, both with source 'C'.
     */
    private static String person(long id, long file, String status, String value) {
        return "{entity:'hcsi_calperson',id:" + id + ",sinsurtask:1,sinsurfilev:" + file + ",filenumberdb:'F" + file
                + "',calstatus:'" + status + "',isadjust:true,entryentity:["
                + "{insuranceitem:11,amountvalue:" + value + ",storagetype:'amount',datasrc:'C'},"
                + "{insuranceitem:12,numvalue:" + value + ",storagetype:'number',datasrc:'C'}]}";
    }

    /**
     * Opens the detail list of task 1 with the given ids selected, then drops the lines the
     * opening prints.
     */
    private static void openList(String... selected) {
        Forms.open("hcsi_calpersonlist", null, Collections.singletonMap("taskId", "1"));
        Forms.select(Arrays.asList(selected));
        Output.drain();
    }

    /**
     * Row 0 is item 11 and row 1 is item 12, in the order person builds them.
     */
    private static DynamicObject entry(long personId, int row) {
        return Store.get().loadById("hcsi_calperson", personId).getDynamicObjectCollection("entryentity").get(row);
    }

    private static List<DynamicObject> stored(String entity) {
        return Store.get().load(entity, new QFilter[0], "id");
    }

    /**
     * Writes a sheet named after the entity, leaves row 0 empty and puts the given rows from sheet
     * index 1 on. A header plus two data rows therefore land on spreadsheet rows 2, 3 and 4.
     */
    private static Path workbook(String[]... rows) throws IOException {
        Path file = Files.createTempFile("adjust", ".xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = wb.createSheet("hcsi_calperson");
            sheet.createRow(0);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }

    /**
     * Returns the path after the 10-character "download: " prefix, and fails the test when no such
     * line was printed.
     */
    private static String download(List<String> lines) {
        for (String line : lines) {
            if (line.startsWith("download: ")) {
                return line.substring(10);
            }
        }
        throw new AssertionError("no download in " + lines);
    }

    /**
     * Saves one adjusted value through the service. The previous-value table gives the file (21
     * for person 31, otherwise 22) and an old item-11 value of 100.00.
     */
    private static void save(long person, String key, Object value) {
        Table<Object, String, Object> curr = HashBasedTable.create();
        Table<Object, String, Object> pre = HashBasedTable.create();
        curr.put(person, key, value);
        pre.put(person, "hcsi_sinsurfile", person == 31L ? 21L : 22L);
        pre.put(person, "11", new BigDecimal("100.00"));
        AdjustDataService.saveAdjustData(1L, curr, pre);
    }

    @Test
    public void adjustSelectedPersonsAndSave() {
        openList();
        Forms.doOperation(Forms.current(), "donothing_adjustdetail", null);
        // With nothing selected, the operation gives a tip instead of a dialog.
        assertTrue(Output.drain().get(0).startsWith("tip: "));
        openList("31", "32", "33");
        Forms.doOperation(Forms.current(), "donothing_adjustdetail", null);
        assertEquals("hcsi_sinsurresultadj", Forms.current().getFormShowParameter().getFormId());
        // person 33 is not calculated: 31 and 32 go to the dialog, with their values
        assertEquals(Arrays.asList(31L, 32L), Forms.current().getFormShowParameter().getCustomParam("personIdList"));
        // Dialog row 1 is person 32, whose item 12 shows its stored 80.
        assertEquals(0, new BigDecimal("80").compareTo(Forms.current().getModel().getEntryRowEntity("entryentity", 1).getBigDecimal("12")));
        // Forms.set takes "entity row field value"; leaving out the value clears the cell, as the
        // later step does.
        Forms.set("entryentity 0 11 120.50");
        Forms.set("entryentity 0 12 100");
        Forms.set("entryentity 1 memo only a note");
        Forms.click("btnok");
        assertEquals(0, new BigDecimal("120.50").compareTo(entry(31, 0).getBigDecimal("amountvalue")));
        // A saved value takes source 'R', and the item-11 change gets one log entry and one
        // adjust-data row.
        assertEquals("R", entry(31, 0).getString("datasrc"));
        // 12 keeps the value shown: not saved
        assertEquals("C", entry(31, 1).getString("datasrc"));
        assertEquals(1, stored("hcsi_sinsuradjrec").get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(1, stored("hcsi_sinsuradjdata").size());
        // the memo alone is kept on a record of 32's file in the task
        DynamicObject memoOnly = stored("hcsi_sinsuradjrec").get(1);
        assertEquals("only a note", memoOnly.getString("memo"));
        assertEquals(22L, memoOnly.getLong("sinsurfile.id"));
        assertEquals(1L, memoOnly.getLong("sinsurtask.id"));
        // Once the dialog has saved, the lock query on task 1 no longer reports success.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "1", "x").isSuccess());
        // a value shown and cleared is deleted with its adjust data
        openList("31");
        Forms.doOperation(Forms.current(), "donothing_adjustdetail", null);
        Forms.set("entryentity 0 11");
        Forms.click("btnok");
        // Clearing a shown value marks the entry null and removes the only adjust-data row.
        assertTrue(entry(31, 0).getBoolean("isnull"));
        assertEquals(0, stored("hcsi_sinsuradjdata").size());
    }

    @Test
    public void exportThroughHrFramework() throws IOException {
        // Seeds one adjusted value so that the export has a number to write.
        save(31L, "11", new BigDecimal("120.5"));
        openList("33");
        Forms.doOperation(Forms.current(), "export_adjustdata", null);
        // Person 33 alone gives a tip and no export.
        assertTrue(Output.drain().get(0).startsWith("tip: "));
        openList("31", "32");
        Forms.doOperation(Forms.current(), "export_adjustdata", null);
        Forms.click("btnok");
        try (Workbook wb = WorkbookFactory.create(new FileInputStream(download(Output.drain())))) {
            // Sheet row 1 holds the item numbers as column keys, and column 4 is I11; row 2 is
            // person 31's data.
            Row keys = wb.getSheetAt(0).getRow(1);
            assertEquals("I11", keys.getCell(4).getStringCellValue());
            assertEquals(120.5, wb.getSheetAt(0).getRow(2).getCell(4).getNumericCellValue());
            assertEquals("0.00", wb.getSheetAt(0).getRow(2).getCell(4).getCellStyle().getDataFormatString());
            // Four rows in all: the two rows above the data, then persons 31 and 32.
            assertEquals(4, wb.getSheetAt(0).getLastRowNum() + 1);
        }
    }

    @Test
    public void importThroughHrFramework() throws IOException {
        openList();
        Forms.doOperation(Forms.current(), "import_adjustdata", null);
        // I11 appears twice in the header, so the whole import is refused with a message naming
        // I11.
        Forms.upload("file", workbook(new String[]{"filenumberdb", "I11", "I11"}, new String[]{"F21", "1", "2"}).toString());
        Forms.click("btnok");
        List<String> refused = Output.drain();
        assertTrue(refused.get(refused.size() - 1).matches("import failed: .*I11.*"));
        // the refused import's page closes: the task is free again
        Forms.closeCurrent(null);
        // Closing the refused page leaves task 1 free.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "1", "x").isSuccess());
        Forms.doOperation(Forms.current(), "import_adjustdata", null);
        // F21 brings a memo, 130 for I11 and an empty I12; F22 brings "x" for I12, which fails its
        // row.
        Forms.upload("file", workbook(new String[]{"filenumberdb", "memo", "I11", "I12"},
                new String[]{"F21", "note", "130", ""}, new String[]{"F22", "", "1", "x"}).toString());
        Forms.click("btnok");
        List<String> lines = Output.drain();
        assertTrue(lines.contains("import hcsi_calperson: 2 rows, 1 succeeded, 1 failed"), lines.toString());
        // The failed row is the sheet's fourth: empty row 0, then the header, then F21 on row 3
        // and F22 on row 4.
        assertTrue(lines.get(lines.size() - 2).startsWith("  row 4: "));
        assertEquals(1, stored("hcsi_sinsuradjdata").size());
        assertEquals("note", stored("hcsi_sinsuradjrec").get(0).getString("memo"));
        // 130 replaces person 31's stored 100 for item 11.
        assertEquals(0, new BigDecimal("130").compareTo(entry(31, 0).getBigDecimal("amountvalue")));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "1", "x").isSuccess());
    }

    @Test
    public void exportAndDeleteByService() throws IOException {
        save(31L, "11", new BigDecimal("120.5"));
        openList();
        // Caches task 1's items under the key "p", which the following export calls pass as well.
        AdjustDataHelper.assembleAndCacheItemMap(1L, "p");
        new AdjustDataService().exportAdjustData(1L, "p", Forms.current(), Collections.singletonList("22"));
        // File 22 has no adjusted data in the store, so nothing is printed.
        assertTrue(Output.drain().isEmpty());
        new AdjustDataService().exportAdjustData(1L, "p", Forms.current(), Arrays.asList("21", "22"));
        try (Workbook wb = WorkbookFactory.create(new FileInputStream(download(Output.drain())))) {
            // The service writes the value as the text "120.50" in column 6, unlike the framework
            // export's numeric cell.
            assertEquals("120.50", wb.getSheetAt(0).getRow(1).getCell(6).getStringCellValue());
        }
        // Deleting file 21's adjustments removes the data row, marks the entry null, and adds a
        // second entry to the existing log record.
        AdjustDataHelper.deleteAdjustData(1L, Collections.singletonList("21"));
        assertTrue(stored("hcsi_sinsuradjdata").isEmpty());
        assertTrue(entry(31, 0).getBoolean("isnull"));
        assertEquals(2, stored("hcsi_sinsuradjrec").get(0).getDynamicObjectCollection("entryentity").size());
    }

    /**
     * Builds one import row from key/value pairs, on sheet "s" at row 3. The extension data
     * carries task 1 and an item map holding only I11 (id 11).
     */
    private static ImportLog validate(String... cells) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cells.length; i += 2) {
            row.put(cells[i], cells[i + 1]);
        }
        JSONObject data = new JSONObject();
        data.put("hcsi_calperson", row);
        Map<String, Object> ext = new HashMap<>();
        ext.put("taskId", 1L);
        Map<String, InsuranceItemVo> items = new LinkedHashMap<>();
        items.put("I11", new InsuranceItemVo(11L, "A", "I11", 4, 1));
        ext.put("itemInfoMap", items);
        ImportLog log = new ImportLog();
        new SInsurAdjustDataValidator(ext).validate(Collections.singletonList(new ImportBillData("s", 3, 3, data)), log);
        return log;
    }

    private static String error(ImportLog log) {
        // Reads the messages logged for sheet "s", row 3.
        return log.getRowErrors().get("s").get(3).getMessages().toString();
    }

    @Test
    public void validatorRefusesBadRows() {
        // a file not in the task, a value of 14 digits, a row without values, a memo over 200
        List<String> errors = Arrays.asList(error(validate("filenumberdb", "F99", "I11", "1")),
                error(validate("filenumberdb", "F21", "I11", "12345678901234")), error(validate("filenumberdb", "F21")),
                error(validate("filenumberdb", "F21", "memo", new String(new char[201]).replace('\0', 'm'))));
        // Each bad row gets a message of its own, so four rows give four different messages.
        assertEquals(4, new HashSet<>(errors).size());
        assertTrue(stored("hcsi_sinsuradjdata").isEmpty());
    }

    @Test
    public void validatorSavesOnlyChangedRoundedValues() {
        // the item's scale 1 (half up) applies: 100.04 is the stored 100.0, no change is saved
        assertTrue(validate("filenumberdb", "F21", "I11", "100.04").getRowErrors().isEmpty());
        assertTrue(stored("hcsi_sinsuradjdata").isEmpty());
        validate("filenumberdb", "F21", "I11", "1,234.56");
        // The grouping comma is accepted: 1,234.56 rounds to 1234.6 and differs from 100.0, so it
        // is saved.
        assertEquals(0, new BigDecimal("1234.6").compareTo(stored("hcsi_sinsuradjdata").get(0).getBigDecimal("adjvalue")));
        // a cleared entry takes 0 as a change, logged against an empty old value
        AdjustDataHelper.deleteAdjustData(1L, Collections.singletonList("21"));
        validate("filenumberdb", "F21", "I11", "0");
        List<DynamicObject> log = stored("hcsi_sinsuradjrec").get(0).getDynamicObjectCollection("entryentity");
        // The newest log entry of the record is the one the 0 import added.
        assertTrue(log.get(log.size() - 1).getBoolean("oldvalueisnull"));
    }
}
