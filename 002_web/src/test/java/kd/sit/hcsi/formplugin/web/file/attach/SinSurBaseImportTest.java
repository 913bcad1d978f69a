/*
 * Tests the base list hcsi_sinsurbase_list with its import dialog, the background import with its
 * progress and floating entry, and the import log list. It uses SinSurFileStdEditTest.DATA plus
 * two bases and two logs. Work runs on threads, so after() waits for them, polls the progress bars
 * and drains Output, and every message check goes through it. download() clicks a key and expects
 * a download line first. fill() writes rows into a copy of a downloaded template, and the copy is
 * uploaded. importDialog() chooses the import type with radiogroupfield: "1" imports standards
 * with bases, "2" imports base changes.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * The base list (hcsi_sinsurbase), its import dialog with the reference picker, the
 * background import with its progress, floating entry and log, and the history list.
 */
public class SinSurBaseImportTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load(SinSurFileStdEditTest.DATA);
        // Base 602 is a non-current version of 601 for file 103. Base 714 shares boid 711 with
        // file 104's bases and has datastatus -2. Log 801 is still running (importstatus 0) and
        // ran 2 minutes 30 seconds; log 802 finished 2 rows with no failures and has an empty
        // error file.
        Records.load("[{entity:'hcsi_sinsurbase',id:602,boid:601,sinsurfile:103,sinsurstd:61,welfaretype:32,insured:true,iscurrentversion:false,"
                + "datastatus:'1',bsed:'2023-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurbase',id:714,boid:711,sinsurfile:104,welfaretype:31,iscurrentversion:false,datastatus:'-2',bsed:'2024-03-01',bsled:'2024-03-31'},"
                + "{entity:'hcsi_surbaseimportlog',id:801,billno:'I1',importstatus:'0',createtime:'2024-05-06 09:00:00',modifytime:'2024-05-06 09:02:30'},"
                + "{entity:'hcsi_surbaseimportlog',id:802,billno:'I2',importstatus:'1',createtime:'2024-05-07 10:00:00',modifytime:'2024-05-07 10:00:05',"
                + "data:{info:{total:2,failed:0,srcFile:'upload/b.xlsx',errFile:''}}}]");
    }

    /** The user's command, then what the platform does after it: threads finish, progress bars polled. */
    private static List<String> after() {
        Threads.awaitAll();
        Forms.poll();
        return Output.drain();
    }

    /** The template downloaded, with the rows filled in from its first data row (cells split by '|'). */
    private static String fill(String template, int firstRow, String... rows) throws IOException {
        Path file = Files.createTempFile("bases", ".xlsx");
        // The copy is only removed when the JVM exits, so each call leaves its own file until
        // then.
        file.toFile().deleteOnExit();
        try (InputStream in = new FileInputStream(template); Workbook wb = new XSSFWorkbook(in); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Rows go in from firstRow, the template's first data row: 6 for the standards
                // template and 4 for the changes template. The 2 used first puts data where the
                // template does not expect it.
                Row row = sheet.createRow(firstRow + r);
                // Unlike the export test, every field gets a cell here, the empty ones included.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(out);
        }
        return file.toString();
    }

    private static String download(String key) {
        Forms.click(key);
        // after() waits first, so the download line is already there when it is read.
        String line = after().get(0);
        assertTrue(line.startsWith("download: "), line);
        return line.substring("download: ".length());
    }

    private static Object value(String key) {
        return Forms.current().getModel().getValue(key);
    }

    private static void importDialog(String type) {
        Forms.open("hcsi_sinsurbase_list", null);
        Forms.doOperation(Forms.current(), "donothing_import", null);
        Forms.set("radiogroupfield " + type);
        after();
    }

    @Test
    public void standardsWithBasesImportedInTheBackground() throws IOException {
        importDialog("1");
        Forms.set("coanddimref 72");
        // The reference picker needs a payer first, so this only gives a tip.
        assertTrue(after().contains("tip: 请先选择参保单位。"));
        Forms.set("welfarepayer 1");
        // the picker offers the payer's reference valid on the date, one row a standard
        Forms.set("coanddimref 72");
        assertEquals(2, Forms.current().getModel().getEntryEntity("entryentity").size());
        Forms.set("bsed 2023-06-01");
        // 2023-06-01 is before the reference's start, so no row is offered.
        assertEquals(0, Forms.current().getModel().getEntryEntity("entryentity").size());
        Forms.click("btnok");
        // OK with no row to choose leaves the reference empty.
        assertNull(value("coanddimref"));
        Forms.set("coanddimref 72");
        Forms.select(Collections.singletonList("0"));
        // Row 0 is standard 61, and it is written to sinsurstd.
        Forms.click("btnok");
        assertEquals(61L, ((DynamicObject) value("sinsurstd")).getLong("id"));
        after();

        // a file of another template is refused; the filled template is imported
        String template = download("btndownload");
        Forms.upload("btnupload", fill(template, 2, "x|y"));
        Forms.click("btnok");
        // The file filled from row 2 is refused: the error is the second line after the click.
        assertTrue(after().get(1).startsWith("error: "));
        // The refused file has to be reset before another upload.
        Forms.click("btnresetfile");
        Forms.upload("btnupload", fill(template, 6, "F1|a|2024-03-01|是|8000.4|8000||是|9000|9000|",
                "F1|a|2024-03-01|是|1|1||是|1|1|", "F9|b|2024-03-01|是|1|1||是|1|1|"));
        Forms.click("btnok");
        List<String> out = after();
        // Of the three rows only one is saved, and progress ends at 100%.
        assertTrue(out.contains("label success: 1") && out.contains("label fail: 2") && out.contains("progress progressbarap: 100%"), out.toString());
        List<DynamicObject> bases = Store.get().load("hcsi_sinsurbase", new QFilter[]{new QFilter("sinsurfile", "=", 101L)}, "id");
        // The one saved row gives F1 (file 101) two bases.
        assertEquals(2, bases.size());
        // The failed rows can be downloaded as an error detail workbook.
        assertTrue(download("errordetail").endsWith(".xlsx"));

        // the import's log, its counts and files
        Forms.click("viewlog");
        assertTrue(after().contains("label failedcount: 2"));
        // The log's file name downloads the workbook that was imported.
        assertTrue(download("filename").endsWith(".xlsx"));
    }

    @Test
    public void baseChangesImportedAndShownAgainFromTheFloatingEntry() throws Exception {
        importDialog("2");
        String template = download("btndownload");
        // Row 2's "abc" is not a number, so only F4's pension change, effective 2024-11-01, goes
        // in.
        Forms.upload("btnupload", fill(template, 4, "F4|a|P|Pension|2024-11-01|是|9900|9900|raise", "F3|b|P|Medical|2024-11-01|是|abc|1|"));
        Forms.click("btnok");
        assertTrue(after().contains("label fail: 1"));
        DynamicObject changed = Store.get().load("hcsi_sinsurbase", new QFilter[]{new QFilter("bsed", "=", "2024-11-01")}, "id").get(0);
        // The new base version carries 9900 in its first item.
        assertEquals("9900", changed.getDynamicObjectCollection("entryentity").get(0).getString("numvalue"));
        // the finished task's floating entry shows its result; the result already open, nothing
        HRBackgroundTaskHelper.clickTask("sit_hcsi_sinsurbase_import");
        assertTrue(after().contains("label progressnumlabel: 100"));
        HRBackgroundTaskHelper.clickTask("sit_hcsi_sinsurbase_import");
        assertEquals(0, after().size());
        Forms.closeCurrent("");
        // Closing the result page ends the background task.
        assertTrue(after().get(0).startsWith("background task ended: "));
    }

    @Test
    public void importLogsDurationsDownloadsAndSuspend() {
        Forms.open("hcsi_surbaseimportlog_list", null, SinSurFileStdEditTest.params("MainEntityId", "hcsi_sinsurbase"));
        // Log 801 has no counts, so both show 0. Its use time is modifytime minus createtime:
        // 09:02:30 − 09:00:00 = 00:02:30.
        assertTrue(after().contains("  row 801: billno=I1 name= total=0 failed=0 createtime=2024-05-06 usetime=00:02:30"));
        // a log without failures has no error file
        Forms.select(Collections.singletonList("802"));
        Forms.click("billno");
        // With errFile '' the error file label is empty, and clicking it produces nothing.
        assertTrue(after().contains("label exporterrfile: "));
        Forms.click("exporterrfile");
        assertEquals(0, after().size());
        Forms.closeCurrent("");
        // an import still running can be suspended
        Forms.select(Collections.singletonList("801"));
        Forms.click("billno");
        Forms.click("btnsuspend");
        // Suspending stores a marker in the hcsi app cache under a key built from IMPT_SUSPEND_
        // and the entity. The value is kept as a JSON string, hence the quotes.
        assertEquals("\"IMPT_SUSPENDhcsi_sinsurbase\"", AppCache.values("hcsi").get("IMPT_SUSPEND_hcsi_sinsurbase"));
    }

    @Test
    public void basesOfAFileAndTheirHistory() {
        Forms.open("hcsi_sinsurbase_list", null, SinSurFileStdEditTest.params("sinsur_file_id", "104"));
        List<String> rows = after();
        // the current base; its versions are in the history list, which leaves out the one a change replaced
        assertTrue(rows.contains("list hcsi_sinsurbase_list of hcsi_sinsurbase: 1 rows"));
        // File 104's current base shows both contributions as 6000 formatted with grouping and two
        // decimals.
        assertTrue(rows.get(2).endsWith("personalcontribution=6,000.00 companycontribution=6,000.00"), rows.get(2));
        Forms.open("hcsi_sinsurbase_list", null, SinSurFileStdEditTest.params("sinsur_file_id", "104", "option", "showhisversion"));
        // With option showhisversion the same file gives two rows.
        assertTrue(after().contains("list hcsi_sinsurbase_list of hcsi_sinsurbase: 2 rows"));
    }
}
