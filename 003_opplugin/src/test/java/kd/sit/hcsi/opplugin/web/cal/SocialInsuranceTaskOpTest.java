/*
 * Seeds an in-memory store with insurance files, three social insurance tasks, their calculation
 * persons and the data generated for one task. It then runs task and person operations by id
 * through Operations and checks stored status, removed rows and validator errors. Each test begins
 * from load, which clears the store and reloads the same records, so a close done in one test
 * never reaches another. op packs the ids into a list and passes no option. task reads a task back
 * from the store, so an assertion sees what the operation wrote.
 */
package kd.sit.hcsi.opplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Through the operation service: close and reopen a task, delete a task with its generated data;
 * the refusals of these and of removing persons (which runs from the list: CalPersonListTest).
 */
public class SocialInsuranceTaskOpTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Task 1 (status '2') has one person with calstatus '2'. Task 2 (status '0') has persons
        // 21 and 22, with calstatus '1' and '2'. Task 3 has no persons but owns adjustment data 33
        // and generation record 34, whose detail 35 points at the record, not the task.
        Records.load("[{entity:'hcsi_sinsurfile',id:51,boid:51,number:'F51'},{entity:'hcsi_sinsurfile',id:52,boid:52,number:'F52'},"
                + "{entity:'hcsi_sinsurtask',id:1,number:'T1',taskstatus:'2',personcount:1},"
                + "{entity:'hcsi_sinsurtask',id:2,number:'T2',taskstatus:'0',personcount:2},"
                + "{entity:'hcsi_sinsurtask',id:3,number:'T3',taskstatus:'0',personcount:0},"
                + "{entity:'hcsi_calperson',id:11,sinsurtask:1,sinsurfilev:51,calstatus:'2'},"
                + "{entity:'hcsi_calperson',id:21,sinsurtask:2,sinsurfilev:51,calstatus:'1'},"
                + "{entity:'hcsi_calperson',id:22,sinsurtask:2,sinsurfilev:52,calstatus:'2'},"
                + "{entity:'hcsi_sinsuradjdata',id:33,sinsurtask:3,sinsurfile:52},{entity:'hcsi_sinsurgenrecord',id:34,sinsurtask:3},"
                + "{entity:'hcsi_sinsurgendetail',id:35,sinsurgenrecord:34}]");
    }

    private static OperationResult op(String entity, String opKey, Object... ids) {
        return Operations.runByIds(entity, opKey, new ArrayList<>(Arrays.asList(ids)), null);
    }

    private static DynamicObject task(long id) {
        return Store.get().loadById("hcsi_sinsurtask", id);
    }

    @Test
    public void closeAndReopen() {
        // Close moves task 1 from '2' to '1', and cancel moves it back to '2'.
        assertTrue(op("hcsi_sinsurtask", "donothing_close", 1L).isSuccess());
        assertEquals("1", task(1).getString("taskstatus"));
        assertTrue(op("hcsi_sinsurtask", "donothing_cancel", 1L).isSuccess());
        assertEquals("2", task(1).getString("taskstatus"));
    }

    @Test
    public void deleteTakesGeneratedData() {
        assertTrue(op("hcsi_sinsurtask", "delete", 3L).isSuccess());
        assertNull(task(3));
        assertNull(Store.get().loadById("hcsi_sinsuradjdata", 33L));
        assertNull(Store.get().loadById("hcsi_sinsurgenrecord", 34L));
        // Detail 35 is linked only through record 34, so its removal shows that the delete follows
        // the record down to its details.
        assertNull(Store.get().loadById("hcsi_sinsurgendetail", 35L));
    }

    @Test
    public void closeValidatorRules() {
        // Task 1 is closed first so that, in the batch below, it meets the already-closed rule.
        assertTrue(op("hcsi_sinsurtask", "donothing_close", 1L).isSuccess());
        // closed already; a person not audited; no persons
        OperationResult result = op("hcsi_sinsurtask", "donothing_close", 1L, 2L, 3L);
        assertEquals(3, result.getValidateResult().getErrors().size());
        // Task 2 was never closed, so cancel is refused and its status stays '0'.
        assertFalse(op("hcsi_sinsurtask", "donothing_cancel", 2L).isSuccess());
        assertEquals("0", task(2).getString("taskstatus"));
    }

    @Test
    public void deleteValidatorsKeepTasksWithPersonsAndAuditedPersons() {
        // Only the first error is checked, and its title is task 2's number. Task 2's personcount
        // must still be 2 after the refusal.
        assertEquals("T2", op("hcsi_sinsurtask", "delete", 2L, 3L).getValidateResult().getErrors().get(0).getTitle());
        assertEquals(2, task(2).getInt("personcount"));
        // Person 22 has calstatus '2'. Removing it is refused, and the task's person count is left
        // untouched.
        assertFalse(op("hcsi_calperson", "donothing_delete", 22L).isSuccess());
        assertEquals(2, task(2).getInt("personcount"));
    }
}
