/*
 * Opens the calculation-detail lists of tasks 90 and 98 through the stub platform and drives their
 * operations. Background work is waited for and the form is polled before the printed output is
 * checked. Task 90 (payer 11) has details 191 to 193; the default scheme 95 or scheme 96 decides
 * its columns. Task 98 (payer 12, no scheme) has 194 and 195 and shows every column. The tests
 * cover totals, scheme switching, audit and unaudit with their guards, removal, recalculation and
 * export, and read back stored statuses and the task's mutex lock.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import stubs.platform.Db;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * The calculation details of a task (CalPersonBaseTplList, CalPersonOpList on
 * AbstractCalOperationList) as the task list opens them.
 */
public class CalPersonListTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Sum item 33 adds items 31 and 32. Every detail points to file version 152 (number F2),
        // whose current file is 52.
        Records.load("[{entity:'sitbs_sinsurperiod',id:1,name:'2024-06',enddate:'2024-06-30'},"
                + "{entity:'sitbs_welfarepayer',id:11,name:'A'},{entity:'sitbs_welfarepayer',id:12,name:'B'},"
                + "{entity:'sitbs_insuranceitem',id:31,number:'I1',name:'个人',datatype:1020},"
                + "{entity:'sitbs_insuranceitem',id:32,number:'I2',name:'单位',datatype:1020},"
                + "{entity:'sitbs_sumitem',id:33,name:'合计',enable:'1',status:'C',iscurrentversion:'1',index:1,"
                + "entryentity:[{insuranceitem:31},{insuranceitem:32}]},"
                + "{entity:'hrpi_person',id:41,name:'李四',number:'E2',personindexid:91},"
                + "{entity:'hcsi_sinsurfile',id:52,boid:52,person:41,status:'C',enable:'1',datastatus:'1'},"
                + "{entity:'hcsi_sinsurfile',id:152,boid:52,number:'F2',person:41,iscurrentversion:false,sinsurstatus:'normal',status:'C',"
                + "enable:'1',datastatus:'1',bsed:'2024-01-01',bsled:'2999-12-31'},"
                + "{entity:'hcsi_sinsurtask',id:90,number:'T90',sinsurperiod:1,welfarepayer:11,taskstatus:'0',personcount:3,mulinsuranceitem:[31,32]},"
                + "{entity:'hcsi_sinsurtask',id:98,number:'T98',sinsurperiod:1,welfarepayer:12,taskstatus:'0',personcount:2,mulinsuranceitem:[31,32]},"
                + person(191, 90, "F1", "0", "C", 400) + "," + person(192, 90, "F2", "0", "R", 480) + ","
                + person(193, 90, "F3", "2", "C", 320) + "," + person(194, 98, "F4", "0", "C", 300) + ","
                + person(195, 98, "F5", "0", "C", 100) + ","
                + "{entity:'hcsi_displayscheme',id:95,name:'S1',welfarepayer:[11],isdefault:true,status:'C',enable:'1',highlightcolor:'red',"
                + "entryentity:[{field:'filenumberdb',fieldname:'编号',fieldtype:'1',sortorder:'desc'},{fieldtype:'3',insuranceitem:31,showname:'个人养老'}]},"
                + "{entity:'hcsi_displayscheme',id:96,name:'S2',welfarepayer:[11],status:'C',enable:'1',"
                + "entryentity:[{field:'namedb',fieldname:'姓名',fieldtype:'1'},{fieldtype:'4',sumitem:33}]}]");
        Output.drain();
    }

    /**
     * Item 32 always holds twice the value, so 400 gives 800; src sets only item 31's source, and
     * 192 alone uses 'R'.
     */
    private static String person(long id, long task, String number, String status, String src, int value) {
        return "{entity:'hcsi_calperson',id:" + id + ",sinsurtask:" + task + ",sinsurfilev:152,filenumberdb:'" + number
                + "',namedb:'N" + id + "',calstatus:'" + status + "',pushstatus:'notpush',entryentity:["
                + "{insuranceitem:31,amountvalue:" + value + ",storagetype:'amount',datasrc:'" + src + "',isnull:false},"
                + "{insuranceitem:32,amountvalue:" + (2 * value) + ",storagetype:'amount',datasrc:'C',isnull:false}]}";
    }

    /**
     * Shows the list form the helper builds for the task and returns the lines printed while it
     * opens.
     */
    private static List<String> open(long taskId) {
        Forms.show(null, SocialInsuranceCalHelper.getCalTableListForm(taskId));
        return Output.drain();
    }

    /**
     * Selects the ids, runs the operation and waits for its threads. The poll lets asynchronous
     * results reach the output before it is drained.
     */
    private static List<String> run(String opKey, String... selected) {
        Forms.select(Arrays.asList(selected));
        Forms.doOperation(Forms.current(), opKey, null);
        Threads.awaitAll();
        Forms.poll();
        return Output.drain();
    }

    /**
     * Reads one field of a stored record as a string.
     */
    private static String field(String entity, long id, String field) {
        return Store.get().loadById(entity, id).getString(field);
    }

    /**
     * Reports whether the lock query on task 90, under the audit key, succeeds.
     */
    private static boolean locked() {
        return MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "90", "donothing_audit").isSuccess();
    }

    @Test
    public void itemColumnsSumItemAndFooterTotals() {
        // Without a scheme every column shows, and sum 33 of row 194 is 300 + 600 = 900.00.
        List<String> shown = open(98);
        assertTrue(shown.contains("  row 194: filenumberdb=F4 namedb=N194 empnumberdb= sinsurperiod.name= calstatus=0"
                + " pushstatus=notpush 33=900.00 31=300 32=600"), shown.toString());
        // the footer adds up the task's rows and shows with them
        String totals = shown.stream().filter(line -> line.startsWith("  totals: ")).findFirst().orElse("");
        // Item 31 totals 300 + 100 = 400 and item 32 totals 600 + 200 = 800, giving sum 33 = 1200.
        assertTrue(totals.contains("31=400") && totals.contains("32=800") && totals.contains("33=1200"), shown.toString());
        // no scheme for the payer: a tip, no picker
        List<String> tip = run("donothing_changedisplaysch");
        assertTrue(tip.get(0).startsWith("tip: ") && tip.stream().noneMatch(line -> line.startsWith("form opened")), tip.toString());
    }

    @Test
    public void schemeColumnsMarkAdjustedCellsAndSwitch() {
        List<String> shown = open(90);
        // Scheme 95 sorts file numbers in descending order, so F3 (193) is the first data row and
        // shows only its file number and item 31.
        assertEquals("  row 193: filenumberdb=F3 31=320", shown.get(2));
        // Row 1 is 192, whose item 31 has source 'R', so that cell takes the scheme's highlight
        // colour.
        assertTrue(shown.contains("  marked: row 1 31 red"), shown.toString());
        run("donothing_changedisplaysch");
        // Picking scheme 96 switches to name and sum 33; for 191 that is 400 + 800 = 1200.00.
        Forms.select(Arrays.asList("96"));
        Forms.closeCurrent(null);
        assertTrue(Output.drain().contains("  row 191: namedb=N191 33=1200.00"));
    }

    @Test
    public void auditWithProgressBoardThenTaskStatusFollows() {
        open(90);
        // nothing selected: the task's details
        List<String> shown = run("donothing_audit");
        // With no selection, all three details of the task are audited.
        assertTrue(shown.get(0).startsWith("form opened: hcsi_socialtaskaudit"));
        // 193 already has calstatus '2', so it is the one failure of three.
        assertTrue(shown.toString().contains("title=共3条数据，审核成功2条，失败1条, messages=[F2：数据已审核，不能重复审核。]"), shown.toString());
        assertTrue(shown.contains("form closed: hcsi_socialtaskaudit"));
        // After the audit the task's status becomes '2', and the lock query no longer succeeds.
        assertEquals("2", field("hcsi_sinsurtask", 90, "taskstatus"));
        assertFalse(locked());
        Forms.closeCurrent(null);
        // Unauditing 192 returns both the detail and the task to '0'.
        run("donothing_unaudit", "192");
        assertEquals("0", field("hcsi_calperson", 192, "calstatus"));
        assertEquals("0", field("hcsi_sinsurtask", 90, "taskstatus"));

        // another operation holds the task: nothing is audited
        MutexServiceHelper.require("hcsi_sinsurtask", "90", "donothing_updatecal");
        assertEquals("error: 当前社保计算正在更新人员并计算中，无法进行审核操作。", run("donothing_audit", "192").get(0));
        MutexServiceHelper.release("hcsi_sinsurtask", "90", "donothing_updatecal");
        // The refused audit leaves 192 unaudited.
        assertEquals("0", field("hcsi_calperson", 192, "calstatus"));
        // a closed task: nothing is audited either
        DynamicObject task = Store.get().loadById("hcsi_sinsurtask", 90L);
        task.set("taskstatus", "1");
        Store.get().save("hcsi_sinsurtask", new DynamicObject[]{task});
        assertEquals("error: T90：社保任务已关闭，不能进行审核/反审核操作。", run("donothing_audit", "192").get(0));
        assertEquals("0", field("hcsi_calperson", 192, "calstatus"));
        // the database refuses the batch's write: its detail is reported as failed
        task.set("taskstatus", "0");
        Store.get().save("hcsi_sinsurtask", new DynamicObject[]{task});
        // The check constraint rejects writing calstatus '2' for 192, so its batch fails and one
        // failure is shown.
        Db.execute("ALTER TABLE " + Store.mainTable("hcsi_calperson") + " ADD CHECK (FID <> 192 OR FCALSTATUS <> '2')");
        List<String> refused = run("donothing_audit", "192");
        assertTrue(refused.contains("label failnum: 1") && refused.stream().anyMatch(line -> line.startsWith("error: F2：")), refused.toString());
        assertEquals("0", field("hcsi_calperson", 192, "calstatus"));
    }

    @Test
    public void removePersonsAfterConfirm() {
        // Adjust data and a log record for file 52 in task 90, to check that removal takes them
        // along.
        Records.load("[{entity:'hcsi_sinsuradjdata',id:81,sinsurtask:90,sinsurfile:52},{entity:'hcsi_sinsuradjrec',id:82,sinsurtask:90,sinsurfile:52}]");
        open(90);
        assertTrue(run("donothing_delete", "191", "192").get(0).startsWith("confirm: 删除选中的2条记录"));
        Forms.answer(true);
        // Removing 191 and 192 leaves only 193, so the task's person count becomes 1.
        assertEquals(1, Store.get().load("hcsi_calperson", new QFilter("sinsurtask", "=", 90L).toArray(), null).size());
        assertEquals("1", field("hcsi_sinsurtask", 90, "personcount"));
        // the one left is audited; the removed persons' adjusted data goes with them
        assertEquals("2", field("hcsi_sinsurtask", 90, "taskstatus"));
        assertNull(Store.get().loadById("hcsi_sinsuradjdata", 81L));
        assertNull(Store.get().loadById("hcsi_sinsuradjrec", 82L));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "90", "donothing_delete").isSuccess());
    }

    @Test
    public void recalculationMeetsTheRefusal() {
        open(90);
        // The recalculation first opens a wait form, and closing it with the cache id leads to the
        // licence refusal.
        assertTrue(run("donothing_calpersonrecal", "192").get(0).startsWith("form opened: hcsi_calcheckwait"));
        Forms.closeCurrent("{\"cacheUUID\":\"${cacheUUID}\"}");
        assertTrue(Output.drain().contains("error: 李四（E2）许可校验异常，无法计算，请联系系统管理员确认许可信息。"));
        // After the refusal, the recalculation's lock query on task 90 does not succeed.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "90", "donothing_calpersonrecal").isSuccess());

        // behind the licence, the thread's recalculation (calType 5) of F2 in task 98: its payer has no
        // standard, so the consumer writes the person as failed, ends the record and releases the lock
        MutexServiceHelper.require("hcsi_sinsurtask", "98", "donothing_calpersonrecal");
        // Creates the progress record "recal" for one person under the recalculation key.
        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(null, "recal", 1, "donothing_calpersonrecal", 1);
        Map<String, Object> extendParams = new HashMap<>(2);
        // Maps task 98 to file version 152; the record id ties the run to the progress record
        // above.
        extendParams.put("calTaskToFileMap", Collections.singletonMap(98L, Collections.singleton(152L)));
        extendParams.put("recordId", "recal");
        SocialInsuranceCalService.calServiceFactory(null, null, null, "5", Collections.singleton(98L), extendParams).updatePersonAndCal();
        Threads.awaitAll();
        List<DynamicObject> persons = Store.get().load("hcsi_calperson", new QFilter("sinsurtask", "=", 98L).toArray(), null);
        // Task 98 keeps a single detail afterwards, with calstatus '1'.
        assertEquals(1, persons.size());
        assertEquals("1", persons.get(0).getString("calstatus"));
        // The generation record ends with status '1', and the lock taken on task 98 no longer
        // reports success.
        assertEquals("1", Store.get().load("hcsi_sinsurgenrecord", null, null).get(0).getString("genstatus"));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "98", "donothing_calpersonrecal").isSuccess());
    }

    @Test
    public void exportWritesTheListedDetails() throws Exception {
        open(90);
        // Without a selection, the export asks to confirm all three details of the task.
        assertTrue(run("donothing_exportdetail").get(0).startsWith("confirm: 当前操作将引出3张"));
        Forms.answer(true);
        String download = Output.drain().stream().filter(line -> line.startsWith("download: ")).findFirst().orElse("");
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(download.substring(10)))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("个人养老", sheet.getRow(0).getCell(1).getStringCellValue());
            // Rows follow the scheme's descending file-number order: F3 on sheet row 1, then F2
            // with 480.
            assertEquals("F3", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(480, sheet.getRow(2).getCell(1).getNumericCellValue());
            // The header plus three details give a last row index of 3.
            assertEquals(3, sheet.getLastRowNum());
        }
    }
}
