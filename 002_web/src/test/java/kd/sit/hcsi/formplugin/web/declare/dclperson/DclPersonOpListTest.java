/*
 * Opens the name list of a declaration record through the dclRecordId parameter and runs mark,
 * cancel, update and export on it, checking person and record statuses, the record lock and
 * printed output. Record 1 starts undeclared (C) and unlocked with persons 11 and 12 for files 61
 * and 62; file 63 of the same company is not on the list, and record 2 is in status D. Person and
 * record statuses move together: marking all sets both to A, cancelling one of two leaves the
 * record at B, and cancelling the last returns it to C. After each operation the record's lock is
 * no longer held, and a lock held by another operation refuses a mark.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * The name list of a declaration record (hcsi_dclperson, DclPersonOpList).
 */
public class DclPersonOpListTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Output.drain();
        Records.load("[{entity:'sitbs_welfarepayer',id:7,name:'单位'},"
                + "{entity:'hcsi_sinsurdclrule',id:5,boid:5,entryentity:[{dclbusinessname:'增员',modifytype:'A',haswelfaretype:'0'}]},"
                + "{entity:'hcsi_sinsurfile',id:61,boid:61,number:'F2',name:'张三',welfarepayer:7,status:'C',enable:'1',iscurrentversion:'1'},"
                + "{entity:'hcsi_sinsurfile',id:62,boid:62,number:'F1',name:'李四',welfarepayer:7,status:'C',enable:'1',iscurrentversion:'1'},"
                + "{entity:'hcsi_sinsurfile',id:63,boid:63,number:'F3',welfarepayer:7,status:'C',enable:'1',iscurrentversion:'1'},"
                + "{entity:'hcsi_dclrecord',id:1,number:'R1',dclstatus:'C',lockstatus:'0',insuredcompany:7,period:9,sinsurdclrule:5,dclbusinessname:'增员'},"
                + "{entity:'hcsi_dclrecord',id:2,number:'R2',dclstatus:'D',lockstatus:'0'},"
                + "{entity:'hcsi_dclperson',id:11,billno:'P1',dclrecord:1,dclstatus:'C',sinsurfile:61,sinsurfilev:61},"
                + "{entity:'hcsi_dclperson',id:12,billno:'P2',dclrecord:1,dclstatus:'C',sinsurfile:62,sinsurfilev:62}]");
    }

    private static void open(long dclRecordId) {
        // The record id is passed as a string, and the opening output is drained so run returns
        // only the operation's lines.
        Forms.open("hcsi_dclperson", null, Collections.singletonMap("dclRecordId", String.valueOf(dclRecordId)));
        Output.drain();
    }

    /**
     * No thread wait here; the update test waits itself after reading the message.
     */
    private static List<String> run(String opKey, String... selected) {
        Forms.select(Arrays.asList(selected));
        Forms.doOperation(Forms.current(), opKey, null);
        return Output.drain();
    }

    private static String status(String entity, long id) {
        return Store.get().loadById(entity, id).getString("dclstatus");
    }

    /**
     * True while record 1 is held under the mark declare operation.
     */
    private static boolean locked() {
        return MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", "1", "donothing_mark_declare").isSuccess();
    }

    @Test
    public void markAllAfterConfirmThenCancelOne() {
        open(1);
        // With nothing selected, marking the whole list first asks for confirmation, and no lock
        // is held while the question is open.
        assertTrue(run("donothing_mark_declare").get(0).startsWith("confirm: "));
        assertFalse(locked());
        // Answering yes marks every person, and the record becomes declared as well.
        Forms.answer(true);
        assertEquals("A", status("hcsi_dclperson", 11));
        assertEquals("A", status("hcsi_dclrecord", 1));
        assertFalse(locked());

        // Cancelling one of two declared persons leaves the record partly declared, B.
        run("donothing_undeclare", "11");
        assertEquals("C", status("hcsi_dclperson", 11));
        assertEquals("B", status("hcsi_dclrecord", 1));
        // the person is not declared any more, the other one is declared already
        assertTrue(run("donothing_undeclare", "11").contains("  Error [P1]: 只有“申报名单记录的锁定状态=未锁定”且“名单的申报状态=已申报”的数据才能撤销申报。"));
        assertTrue(run("donothing_mark_declare", "12").contains("  Error [P2]: 只有“申报状态为未申报”的数据才能标记申报。"));
        // none declared any more: the record is undeclared again
        run("donothing_undeclare", "12");
        assertEquals("C", status("hcsi_dclrecord", 1));
    }

    @Test
    public void recordHeldByAnotherOperationRefusesTheMark() {
        // Holding record 1 under the export operation makes the mark refuse with a message naming
        // the export; the lock is released at the end so later tests are not refused.
        MutexServiceHelper.require("hcsi_dclrecord", "1", "donothing_export_person");
        open(1);
        assertEquals(Collections.singletonList("error: 当前申报记录正在引出名单中，无法进行标记申报操作。"), run("donothing_mark_declare", "11"));
        assertEquals("C", status("hcsi_dclperson", 11));
        MutexServiceHelper.release("hcsi_dclrecord", "1", "donothing_export_person");
    }

    @Test
    public void cancelRefusedOnLockedRecord() {
        // Reloads record 1 as declared and locked (lockstatus 1) with person 11 declared, so
        // cancelling fails as a whole operation.
        Records.load("[{entity:'hcsi_dclrecord',id:1,number:'R1',dclstatus:'A',lockstatus:'1'},"
                + "{entity:'hcsi_dclperson',id:11,billno:'P1',dclrecord:1,dclstatus:'A'}]");
        open(1);
        assertTrue(run("donothing_undeclare", "11").get(0).startsWith("operation donothing_undeclare: failed"));
        assertEquals("A", status("hcsi_dclperson", 11));
    }

    @Test
    public void updatePersonsAddsTheMissingFile() {
        open(1);
        // The update prints an mq line whose JSON part carries the cache key; the wait lets the
        // background update finish before the list is read.
        String message = run("donothing_update_person").stream().filter(line -> line.startsWith("mq ")).findFirst().get();
        Threads.awaitAll();
        // the company's file F3 joins the list undeclared, the two listed files keep their rows
        List<DynamicObject> persons = Store.get().load("hcsi_dclperson", new QFilter[]{new QFilter("dclrecord", "=", 1L)}, "id");
        // Rows come in id order, so the added row for file 63 is last; it takes period 9 and
        // company 7 from record 1.
        assertEquals(3, persons.size());
        DynamicObject added = persons.get(2);
        assertEquals(Arrays.asList("C", 63L, 63L, 9L, 7L), Arrays.asList(added.getString("dclstatus"), added.getLong("sinsurfile.id"),
                added.getLong("sinsurfilev.id"), added.getLong("sinsurperiod.id"), added.getLong("insuredcompany.id")));
        // The JSON starts at the first brace; the progress entry under DclRecordProgress_ plus the
        // key counts three successes, one per file of company 7.
        String cacheKey = JSON.parseObject(message.substring(message.indexOf('{'))).getString("cacheKey");
        assertEquals(3, SITAppCache.get(cacheKey).get("DclRecordProgress_" + cacheKey, CalTaskProgressInfoDTO.class).getSuccess());
        open(2);
        // Record 2 is in status D, so the update stops with a tip.
        assertEquals(Collections.singletonList("tip: 社保申报记录为“已废弃”或“已锁定”状态，不能更新名单。"), run("donothing_update_person"));
    }

    @Test
    public void exportListsThePersons() throws Exception {
        open(1);
        // The download line is the prefix download: plus a space (10 characters) and then the file
        // path, cut off below.
        String download = run("donothing_export_person").get(0);
        assertTrue(download.startsWith("download: "), download);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(FileServiceFactory.file(download.substring(10))))) {
            Sheet sheet = wb.getSheet("1");
            // Row 0 is the header, so a last row of 2 means both persons were exported.
            assertEquals(2, sheet.getLastRowNum());
            // F1 belongs to person 12 yet comes first, so rows follow file number, not person id;
            // column 4 shows the undeclared status.
            assertEquals("F1", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("未申报", sheet.getRow(1).getCell(4).getStringCellValue());
        }
        // The export's lock on record 1 is released once it ends.
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord", "1", "donothing_export_person").isSuccess());
        open(2);
        // Record 2 has no persons, so the export ends with a tip and no file.
        assertEquals("tip: 暂无数据可以引出。", run("donothing_export_person").get(0));
    }
}
