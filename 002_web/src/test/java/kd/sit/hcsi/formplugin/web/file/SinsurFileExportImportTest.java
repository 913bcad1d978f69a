/*
 * Exercises the insurance-file list's three exports and the generic import page for files and
 * insurance persons, with real xlsx workbooks read and written by Apache POI. An export runs as a
 * list operation. Forms.poll then lets the progress page finish, and that page reports the file on
 * Output as "download: <path>". export() reads that workbook back and flattens each row to its
 * cells joined by "|". importFile() goes the other way: it writes "|"-separated rows into a temp
 * workbook, uploads it on bos_importstart and returns the per-row report. In the loaded data, file
 * 31 is audited with a person at SZ, and file 32 is a draft at GZ with no person there.
 */
package kd.sit.hcsi.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Export (SinsurFileExportListPlugin through the export progress page) and batch import
 * (SinsurFileBatchImportPlugin through the import page).
 */
public class SinsurFileExportImportTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        // Privacy rule 51 covers sinsuraccount in the EXPORT scene, and it is behind the masked
        // account in the export with persons. Persons 11 and 12 reach their files through
        // employees 21 and 22, and the payers W1 and W2 tie the files to places SZ and GZ.
        Records.load("[{entity:'bos_org',id:1,number:'O1'},{entity:'bd_country',id:1000001,number:'CN'},"
                + "{entity:'sitbs_placeofwelfare',id:2,number:'SZ'},{entity:'sitbs_placeofwelfare',id:5,number:'GZ'},"
                + "{entity:'sitbs_welfarepayer',id:3,number:'W1',org:1,placeofwelfare:2,country:1000001},"
                + "{entity:'sitbs_welfarepayer',id:6,number:'W2',org:1,placeofwelfare:5,country:1000001},"
                + "{entity:'hrpi_person',id:11,name:'张三'},{entity:'hrpi_person',id:12,name:'李四'},"
                + "{entity:'hrpi_employee',id:21,boid:21,empnumber:'E1',person:11,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_employee',id:22,boid:22,empnumber:'E2',person:12,startdate:'2020-01-01',enddate:'2999-12-31',iscurrentversion:true},"
                + "{entity:'hrpi_empposorgrel',id:23,employee:22,isprimary:true,iscurrentversion:true,datastatus:'1',businessstatus:'1'},"
                + "{entity:'hrpi_percre',id:24,person:12,number:'X2',ismajor:true,iscurrentversion:true},"
                + "{entity:'hrpi_percre',id:25,person:11,number:'X1',ismajor:true,iscurrentversion:true},"
                + "{entity:'hcsi_sinsurfile',id:31,boid:31,number:'F1',person:11,employee:21,org:1,welfarepayer:3,"
                + "sinsurstatus:'seal',bsed:'2023-01-01',status:'C',iscurrentversion:true},"
                + "{entity:'hcsi_sinsurfile',id:32,boid:32,number:'F2',person:12,employee:22,org:1,welfarepayer:6,"
                + "sinsurstatus:'normal',bsed:'2023-01-01',status:'A',iscurrentversion:true},"
                + "{entity:'hbss_category',id:7,number:'C7',name:'外地'},"
                + "{entity:'hcsi_sinsurperson',id:41,boid:41,person:11,placeofwelfare:2,category:7,sinsuraccount:'SB123',status:'C',iscurrentversion:true},"
                + "{entity:'bos_privacyrule',id:51,field:'sinsuraccount',scene:'EXPORT'}]");
    }

    /** The lines of the file the export offered. */
    private static List<String> export(String opKey, String... selected) throws IOException {
        Forms.open("hcsi_sinsurfilelist", null);
        Forms.select(Arrays.asList(selected));
        Output.drain();
        Forms.doOperation(Forms.current(), opKey, null);
        // Without the poll the progress page never finishes and no download line is reported.
        Forms.poll();
        String path = null;
        // Only the last download line is kept. If none came, path stays null and opening the
        // workbook throws, so the test fails there.
        for (String line : Output.drain()) {
            path = line.startsWith("download: ") ? line.substring(10) : path;
        }
        List<String> lines = new ArrayList<>();
        try (InputStream in = new FileInputStream(path); Workbook book = new XSSFWorkbook(in)) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Each cell is read as a string, so a numeric cell from the exporter would throw.
                // Blank cells written by the exporter show up as empty strings between the
                // separators.
                row.forEach(c -> cells.add(c.getStringCellValue()));
                lines.add(String.join("|", cells));
            }
        }
        return lines;
    }

    @Test
    public void exportFilesWithPersonsMasksAccounts() throws IOException {
        // Index 0 is the header row, so get(1) is file F1's data row.
        assertEquals("F1|张三|E1|O1|W1||||seal|false|2023-01-01|C", export("exportlist", "31").get(1));
        // F2 has no person at its place: no person columns
        List<String> lines = export("exportlistwithperson", "31", "32");
        // The F1 row ends with its bsed, then the person columns: an empty column, the category
        // name 外地, the masked account S***3 and three empty columns.
        assertTrue(lines.get(1).endsWith("2023-01-01||外地|S***3|||"), lines.get(1));
        // F2's person-less row ends at its bsed.
        assertTrue(lines.get(2).endsWith("|2023-01-01"), lines.get(2));
        // The person export gives the category by number (C7) and shows the account unmasked.
        assertEquals(Arrays.asList("personname|employee|placeofwelfare|registertype|category|sinsuraccount|housingfundac|bsed|status",
                "张三|E1|SZ||C7|SB123|||C"), export("exportlistperson").subList(0, 2));
        // a second person export on the same page, with a selection
        Forms.select(Arrays.asList("31"));
        Output.drain();
        Forms.doOperation(Forms.current(), "exportlistperson", null);
        Forms.poll();
        assertTrue(Output.drain().contains("export hcsi_sinsurperson: 1 lines"));
    }

    private static List<String> importFile(String entity, String... rows) throws IOException {
        Path file = Files.createTempFile("import", ".xlsx");
        try (Workbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                // The -1 limit keeps trailing empty fields so that columns stay aligned. Empty
                // fields get no cell at all, so the importer sees them as absent.
                String[] cells = rows[r].split("\\|", -1);
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            book.write(out);
        }
        Forms.open("bos_importstart", null);
        Forms.set("entity " + entity);
        Forms.upload("file", file.toString());
        Output.drain();
        Forms.click("btnok");
        // Draining just before the click leaves only the import report: a summary line, then one
        // line per data row, numbered from 2 because row 1 is the header.
        return Output.drain();
    }

    @Test
    public void importFilesWithPersonsInOneBatch() throws IOException {
        // Row 3 updates draft F2 and row 4 gives audited F1 a new version. Row 5 repeats F3 within
        // the batch, and row 6 has a status that is not allowed, so the count is 5 records, 3
        // saved and 2 refused.
        List<String> out = importFile("hcsi_sinsurfile_imp",
                "number|employee.empnumber|org.number|welfarepayer.number|sinsurstatus|bsed|hcsi_sinsurperson.sinsuraccount|hcsi_sinsurperson.bsedp",
                "F3|E2|O1|W1|normal|2024-01-01|SB2|2024-01-01",
                "F2|E2|O1|W2|normal|2023-02-01||2023-02-01",
                "F1|E1|O1|W1|seal|2024-07-01|SB1|2024-07-01",
                "F3|E1|O1|W2|normal|2024-01-01|||",
                "F4|E1|O1|W2|paused|2024-01-01|||");
        assertEquals(Arrays.asList("import hcsi_sinsurfile_imp: 5 records, 3 saved, 2 not", "  row 2: saved", "  row 3: saved",
                "  row 4: saved", "  row 5: 同批次下档案编号重复，仅处理第一条数据。", "  row 6: “sinsurstatus”的值“paused”无效。"), out);
        // F3 takes its person from employee E2, which is person 12.
        DynamicObject created = Store.get().load("hcsi_sinsurfile", new QFilter[]{new QFilter("number", "=", "F3")}, null).get(0);
        assertEquals(12L, created.getLong("person.id"));
        // F3's person at Shenzhen and F2's at Guangzhou are new
        assertEquals(2, Store.get().load("hcsi_sinsurperson", new QFilter[]{new QFilter("person", "=", 12L)}, null).size());
        // The regex pulls the bsed value out of the formatted record, which shows that the draft
        // F2 was updated in place.
        assertEquals("2023-02-01", Records.format(Store.get().loadById("hcsi_sinsurfile", 32L)).replaceAll(".*bsed=([-0-9]+).*", "$1"));
        // the audited F1 and its person have a new version in force from July; the person stays audited
        assertEquals(2, Store.get().load("hcsi_sinsurfile", new QFilter[]{new QFilter("boid", "=", 31L)}, null).size());
        // Person 41 takes the imported account SB1, and its status stays C.
        assertEquals("SB1 C", Store.get().loadById("hcsi_sinsurperson", 41L).getString("sinsuraccount") + " "
                + Store.get().loadById("hcsi_sinsurperson", 41L).getString("status"));
    }

    @Test
    public void importFileDataAndPersonData() throws IOException {
        // Importing into hcsi_sinsurfile itself only updates files, so the unknown number F9 is
        // reported as missing data to update.
        assertTrue(importFile("hcsi_sinsurfile", "number|employee.empnumber|org.number|welfarepayer.number|sinsurstatus|bsed",
                "F9|E1|O1|W1|seal|2024-01-01").contains("  row 2: 待更新数据不存在"));
        // E1 has a person only at SZ (record 41), so the first row updates it and the second, at
        // GZ, finds no person.
        List<String> out = importFile("hcsi_sinsurperson", "employee.empnumber|placeofwelfare.number|sinsuraccount|bsed",
                "E1|SZ|SB9|2024-05-01", "E1|GZ|SB8|2024-05-01");
        // Index 0 is the summary line, so the subList covers the two row lines.
        assertEquals(Arrays.asList("  row 2: saved", "  row 3: 该人员在填入的参保地无社保人员信息"), out.subList(1, 3));
        assertEquals("SB9", Store.get().loadById("hcsi_sinsurperson", 41L).getString("sinsuraccount"));
    }
}
