/*
 * Drives the push, recall and push-log operations of the calculation person list for task 1 and
 * checks the stored persons and logs, the printed output and the task lock. Every test starts from
 * the five persons loaded in load: 11 and 14 audited and not pushed, 12 and 15 pushed in batch B1,
 * and 13 not audited. The run helper selects ids, runs one operation, waits for other threads and
 * returns the printed lines, so each assertion reads what that operation wrote. After each test,
 * releaseTask force-frees the task lock, because a held lock would refuse the next test's push.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.AbstractListView;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * Push, recall and push logs from the detail list (CalPersonOpList on hcsi_calpersonlist).
 */
public class CalPersonPushTest {

    @BeforeEach
    public void load() {
        // Clearing first keeps logs and status changes from an earlier test out of this one.
        Store.get().clear();
        Records.load("[{entity:'hcsi_sinsurtask',id:1,number:'T1'},"
                + "{entity:'hcsi_sinsurfile',id:61,number:'F1'},{entity:'hcsi_sinsurfile',id:62,number:'F2'},"
                + "{entity:'hcsi_sinsurfile',id:63,number:'F3'},"
                + "{entity:'hcsi_calperson',id:11,sinsurtask:1,sinsurfilev:61,calstatus:'2',pushstatus:'notpush'},"
                + "{entity:'hcsi_calperson',id:12,sinsurtask:1,sinsurfilev:62,calstatus:'2',pushstatus:'pushed',batchid:'B1'},"
                + "{entity:'hcsi_calperson',id:13,sinsurtask:1,sinsurfilev:63,calstatus:'1',pushstatus:'notpush'},"
                + "{entity:'hcsi_calperson',id:14,sinsurtask:1,sinsurfilev:62,calstatus:'2',pushstatus:'notpush'},"
                + "{entity:'hcsi_calperson',id:15,sinsurtask:1,sinsurfilev:63,calstatus:'2',pushstatus:'pushed',batchid:'B1'}]");
        // Draining after the list opens discards its opening output, so the first run returns only
        // the operation's own lines.
        Forms.show(null, SocialInsuranceCalHelper.getCalTableListForm(1L));
        Output.drain();
    }

    @AfterEach
    public void releaseTask() {
        // a push or recall waiting for payroll keeps the task locked
        MutexServiceHelper.releaseForce("hcsi_sinsurtask", "1", null);
    }

    private static List<String> run(String opKey, String... ids) {
        Forms.select(Arrays.asList(ids));
        Forms.doOperation(Forms.current(), opKey, null);
        // Waiting before the drain lets lines printed by work on other threads reach the returned
        // list.
        Threads.awaitAll();
        return Output.drain();
    }

    private static DynamicObject person(long id) {
        return Store.get().loadById("hcsi_calperson", id);
    }

    /**
     * The count check fails the test unless exactly one push or recall log was written since load.
     */
    private static DynamicObject onlyLog() {
        List<DynamicObject> logs = Store.get().load("hcsi_insurpushlog", null, null);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    public void pushThroughTheStartForm() {
        // 13 is not audited
        assertTrue(run("donothing_push", "13").contains("error: "
                + HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrInfo("F3")));

        // the start form cancelled: no push, the task is free again
        run("donothing_push", "11");
        // Closing the start form without OK cancels the push, and the lock check below shows the
        // task is no longer held.
        Forms.closeCurrent(null);
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "1", "x").isSuccess());

        // Both persons are audited and not pushed, so the start form opens instead of an error.
        run("donothing_push", "11", "14");
        assertEquals("hcsi_pushstart", Forms.current().getFormShowParameter().getFormId());
        Forms.set("withholdtype 1");
        Forms.set("withholddate 2024-03");
        Forms.click("btnok");
        // The push writes its log and statuses after OK, so the wait must come before reading
        // them.
        Threads.awaitAll();
        DynamicObject log = onlyLog();
        // The push log number is the batch id prefixed with P; recall logs use R.
        assertEquals("P" + log.getString("batchid"), log.getString("number"));
        // The total counts the persons selected for this push.
        assertEquals(2, log.getInt("total"));
        assertEquals("1", log.getString("withholdtype"));
        assertEquals("pushing", person(14).getString("pushstatus"));
        // Each pushed person points at the new log through pushlog, as well as moving to pushing.
        assertEquals(log.getPkValue(), person(11).get("pushlog.id"));
        // The payload must carry both ids, the log id and the withhold type and date set on the
        // start form.
        assertTrue(Output.drain().toString().contains("\"ids\":[11,14],\"logId\":" + log.getPkValue()
                + ",\"type\":\"1\",\"withholddate\":\"2024-03\",\"withholdtype\":\"1\""));
        // The push writes exactly one application log entry.
        assertEquals(1, Store.get().load("bos_applog", null, null).size());
        // the push waits for payroll with the task's lock: after its result page, another push is refused
        String push = MutexServiceHelper.getOperateName("hcsi_sinsurtask", "donothing_push");
        // Closing the result page leaves the lock held while the push still waits, so a second
        // push is refused.
        Forms.closeCurrent(null);
        assertTrue(run("donothing_push", "11").contains("error: " + HCSIErrInfoEnum.CAL_PERSON_TASK_LOCKED.getErrInfo(push, push)));
    }

    @Test
    public void recallPushedPersons() {
        // Person 11 is not pushed, so recall is refused with its file number F1 and no log is
        // created.
        assertTrue(run("donothing_unpush", "11").contains("error: "
                + HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrInfo("F1")));
        assertEquals(0, Store.get().load("hcsi_insurpushlog", null, null).size());

        // 12 and 15 are both pushed, so the recall goes ahead and its payload lists them.
        assertTrue(run("donothing_unpush", "12", "15").toString().contains("\"ids\":[12,15]"));
        DynamicObject log = onlyLog();
        assertEquals("R" + log.getString("batchid"), log.getString("number"));
        assertEquals("recalling", person(15).getString("pushstatus"));
        // During recall the person keeps its batch id B1.
        assertEquals("B1", person(15).getString("batchid"));
    }

    @Test
    public void viewPushLogs() {
        // The two logs are loaded directly; viewing opens a list over them with nothing selected.
        Records.load("[{entity:'hcsi_insurpushlog',id:40,number:'P1'},{entity:'hcsi_insurpushlog',id:41,number:'R1'}]");
        run("donothing_viewpushlog");
        AbstractListView list = (AbstractListView) Forms.current();
        assertEquals("hcsi_insurpushlog", list.getBillFormId());
        assertEquals(2, list.getRows().size());
    }
}
