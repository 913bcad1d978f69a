/*
 * Drives CalResultPushHelper against an in-memory store loaded from JSON records. start() checks
 * and marks persons for a push or recall, the helper writes a push log and a request line that
 * Output collects, and updateLog plays the payroll side reporting results back. Each test reloads
 * one task, one period, two files and two calc persons, so persons 11 and 12 begin unpushed. The
 * assertions pin how a log completes, how refusals land in its fail entries, how stalled logs are
 * resent or failed, and how the task's push status, push count and mutex lock follow the reports.
 */
package kd.sit.hcsi.business.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService;
import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;
import stubs.platform.Threads;

/**
 * The payroll side of a push (pull, report back, resend), and the status rules of updateLog.
 */
public class CalResultPushHelperTest {

    /** An extension of the pulled data (registered in the test extensions.properties): adds the push status. */
    public static class PushStatusExt implements IInsuranceDataSynExtService {
        /**
         * Adds pushstatus to the selected fields, so the loaded objects carry it for
         * afterInsuranceDataList to copy.
         */
        @Override
        public void beforeBuildSelectFields(AfterInsuranceDataListEvent e) {
            e.getSelectFieldSet().add("pushstatus");
        }

        @Override
        public void afterInsuranceDataList(AfterInsuranceDataListEvent e) {
            // Copies by index, so the data list and the loaded objects must be in the same order
            // and the list at least as long as the array.
            for (int i = 0; i < e.getDynamicObjects().length; i++) {
                e.getInsuranceDataList().get(i).put("pushstatus", e.getDynamicObjects()[i].getString("pushstatus"));
            }
        }
    }

    /**
     * Clears the store and reloads the same records before every test, then drains Output so each
     * test sees only the lines it caused.
     */
    @BeforeEach
    public void load() {
        Store.get().clear();
        // Person 11 has one amount result row of 400 and person 12 none; both have calstatus '2'
        // and pushstatus notpush, under task 1 whose push status is '0' and count 0.
        Records.load("[{entity:'sitbs_sinsurperiod',id:8,number:'2024-03',perioddate:'2024-03-01'},"
                + "{entity:'hcsi_sinsurtask',id:1,pushstatus:'0',pushcount:0},"
                + "{entity:'hcsi_sinsurfile',id:61,number:'F1'},{entity:'hcsi_sinsurfile',id:62,number:'F2'},"
                + "{entity:'hcsi_calperson',id:11,sinsurtask:1,sinsurfilev:61,sinsurperiod:8,calstatus:'2',pushstatus:'notpush',"
                + "entryentity:[{insuranceitem:501,amountvalue:400,isnull:false,storagetype:'amount'}]},"
                + "{entity:'hcsi_calperson',id:12,sinsurtask:1,sinsurfilev:62,sinsurperiod:8,calstatus:'2',pushstatus:'notpush'}]");
        Output.drain();
    }

    /** Starts a push ("1") or recall ("2") of the persons as the list does; returns the log id. */
    private static long start(String type, Long... ids) {
        List<DynamicObject> persons = new ArrayList<>();
        // The check fills persons with the objects to push; the test fails if the helper refuses
        // the ids.
        assertTrue(CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(ids), type, persons, "hcsi_calperson").isSuccess());
        // Only a push carries the withholding month '2024-03'; a recall passes null, and both name
        // task 1 alone.
        CalResultPushHelper.generatePushRecordAndUpdatePersons(type, persons.toArray(new DynamicObject[0]),
                Collections.singletonList(1L), "1", "1".equals(type) ? "2024-03" : null);
        // Waits for the helper's background work, so the log id and the request line exist before
        // they are read.
        Threads.awaitAll();
        // The log id is read back from the first person's pushlog, which the generate step sets.
        return person(ids[0]).getLong("pushlog.id");
    }

    private static DynamicObject person(long id) {
        return Store.get().loadById("hcsi_calperson", id);
    }

    private static DynamicObject log(long id) {
        return Store.get().loadById("hcsi_insurpushlog", id);
    }

    private static String task(String field) {
        return Store.get().loadById("hcsi_sinsurtask", 1L).getString(field);
    }

    @Test
    public void payrollPullsAndReportsBack() {
        long logId = start("1", 11L, 12L);
        // The request line lists both ids and the new log id in the JSON form the payroll side
        // pulls.
        assertTrue(Output.drain().toString().contains("\"ids\":[11,12],\"logId\":" + logId));
        // data.get(0) is person 11: its file F1, its period number and its one result row.
        List<Map<String, Object>> data = CalResultPushHelper.getCalPersonByIds(Arrays.asList(11L, 12L));
        Map<String, Object> first = data.get(0);
        assertEquals("F1", first.get("filenumber"));
        assertEquals("2024-03", first.get("sinsurperiodnumber"));
        // The status reads pushing because start marked the persons; it reaches the map only
        // through PushStatusExt.
        assertEquals("pushing", first.get("pushstatus"));
        assertEquals(1, ((List<?>) first.get("entryentity")).size());

        // Reports 11 as done and 12 as refused with a reason: the log status becomes '1', the
        // failure row shares the log's batch id, and the refused person goes back to notpush with
        // an empty batch id.
        CalResultPushHelper.updateLog("1", Collections.singletonList(11L), Collections.singletonMap(12L, "no salary file"), logId);
        DynamicObject log = log(logId);
        assertEquals("1", log.getString("pushstatus"));
        DynamicObject failure = log.getDynamicObjectCollection("pushfailentity").get(0);
        assertEquals("no salary file", failure.getString("pushfailreason"));
        assertEquals(log.getString("batchid"), failure.getString("pushfailbatchid"));
        assertEquals("pushed", person(11).getString("pushstatus"));
        assertEquals("notpush", person(12).getString("pushstatus"));
        assertEquals("", person(12).getString("batchid"));
    }

    @Test
    public void stalledLogsAreSentAgainThenFailed() {
        // Log 40 is a push resent 4 times and log 41 a recall resent 5 times, both with an old
        // modifytime and still at status '0'.
        Records.load("[{entity:'hcsi_insurpushlog',id:40,pushtype:'1',pushstatus:'0',total:1,repushnum:4,modifytime:'2024-02-10'},"
                + "{entity:'hcsi_insurpushlog',id:41,pushtype:'2',pushstatus:'0',total:1,repushnum:5,modifytime:'2024-02-10'},"
                + "{entity:'hcsi_calperson',id:13,pushstatus:'pushing',pushlog:40},"
                + "{entity:'hcsi_calperson',id:14,pushstatus:'recalling',pushlog:41}]");
        // Creates a fresh log for person 11 and writes the first output line.
        start("1", 11L);
        // Expected: log 40 resent once more (repushnum 4 to 5), log 41, already at 5, failed with
        // one call-fail row and its person set back to pushed, and the fresh log untouched.
        CalResultPushHelper.rePushFailedLog();
        Threads.awaitAll();
        // only the stalled push is sent again; the fresh log is left alone
        List<String> lines = Output.drain();
        // Two lines: start's own request and the resend of log 40.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(1).contains("\"ids\":[13],\"logId\":40"));
        assertEquals(5, log(40).getInt("repushnum"));
        assertEquals(1, log(41).getInt("fail"));
        assertEquals(1, log(41).getDynamicObjectCollection("callfailentity").size());
        assertEquals("pushed", person(14).getString("pushstatus"));
    }

    @Test
    public void logCompletesOnTheLastReportAndSetsTheTask() {
        long push = start("1", 11L, 12L);
        // Holds the task's push lock as a push would, to see when updateLog releases it.
        MutexServiceHelper.require("hcsi_sinsurtask", "1", "donothing_push");
        // After one of two reports the log stays open: status '0', no end time, task unchanged and
        // lock still held.
        CalResultPushHelper.updateLog("1", Collections.singletonList(11L), null, push);
        assertEquals("0", log(push).getString("pushstatus"));
        assertNull(log(push).get("endtime"));
        assertEquals("0", task("pushstatus"));
        assertTrue(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "1", "donothing_push").isSuccess());

        // The second report reaches the total of 2: end time set, task status '2', pushcount '2',
        // lock released.
        CalResultPushHelper.updateLog("1", Collections.singletonList(12L), null, push);
        assertNotNull(log(push).get("endtime"));
        assertEquals("2", task("pushstatus"));
        assertEquals("2", task("pushcount"));
        assertFalse(MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", "1", "donothing_push").isSuccess());

        // a recall: the recalled person leaves the batch, the refused one stays pushed
        long recall = start("2", 11L, 12L);
        // Person 11's accepted recall goes to calllentity and 12's refusal with reason 'paid' to
        // callfailentity; the task count drops from 2 to 1 and its status to '1'.
        CalResultPushHelper.updateLog("2", Collections.singletonList(11L), Collections.singletonMap(12L, "paid"), recall);
        assertEquals(1, log(recall).getDynamicObjectCollection("calllentity").size());
        assertEquals(1, log(recall).getDynamicObjectCollection("callfailentity").size());
        assertEquals("notpush", person(11).getString("pushstatus"));
        assertEquals("", person(11).getString("batchid"));
        assertEquals("pushed", person(12).getString("pushstatus"));
        assertEquals("1", task("pushstatus"));
        assertEquals("1", task("pushcount"));

        // Recalling 12 under its own log brings the count to 0 and the task status back to '0'.
        CalResultPushHelper.updateLog("2", Collections.singletonList(12L), null, start("2", 12L));
        assertEquals("0", task("pushstatus"));
        assertEquals("0", task("pushcount"));
    }
}
