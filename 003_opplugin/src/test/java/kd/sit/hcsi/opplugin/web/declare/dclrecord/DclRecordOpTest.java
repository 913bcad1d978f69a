/*
 * Runs lock, unlock and discard on declaration records, one id at a time, through Operations, then
 * reads each record back from the store to check lockstatus, dclstatus and name. load clears and
 * reseeds the store before every test, so a lock or discard in one test never carries into the
 * next. onlyError asserts a refused run with exactly one error and returns that error's title,
 * which the tests compare with the record's current name.
 */
package kd.sit.hcsi.opplugin.web.declare.dclrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Lock, unlock and discard of hcsi_dclrecord through the operation service.
 */
public class DclRecordOpTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Records 1, 2 and 3 have dclstatus A, B and E. Record 3 holds person 31 in status A, and
        // record 1 holds person 11 in status C.
        Records.load("[{entity:'hcsi_dclrecord',id:1,number:'R1',name:'一月',dclstatus:'A',lockstatus:'0'},"
                + "{entity:'hcsi_dclrecord',id:2,number:'R2',name:'二月',dclstatus:'B',lockstatus:'0'},"
                + "{entity:'hcsi_dclrecord',id:3,number:'R3',name:'三月',dclstatus:'E',lockstatus:'0'},"
                + "{entity:'hcsi_dclperson',id:31,dclrecord:3,dclstatus:'A'},"
                + "{entity:'hcsi_dclperson',id:11,dclrecord:1,dclstatus:'C'}]");
    }

    private static OperationResult op(String opKey, long id) {
        return Operations.runByIds("hcsi_dclrecord", opKey, Collections.singletonList(id), null);
    }

    private static DynamicObject record(long id) {
        return Store.get().loadById("hcsi_dclrecord", id);
    }

    private static String onlyError(OperationResult result) {
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        return result.getValidateResult().getErrors().get(0).getTitle();
    }

    @Test
    public void lockThenUnlock() {
        assertTrue(op("lock", 1).isSuccess());
        assertEquals("1", record(1).getString("lockstatus"));
        // locked already: the error names the row by its name
        assertEquals("一月", onlyError(op("lock", 1)));
        assertTrue(op("unlock", 1).isSuccess());
        assertEquals("0", record(1).getString("lockstatus"));
        assertEquals("一月", onlyError(op("unlock", 1)));
        assertEquals("R1", record(1).getString("number"));
    }

    @Test
    public void lockNeedsStatusAOrE() {
        // Record 2 is in status B, so the lock is refused and lockstatus stays '0'; record 3, in
        // status E, locks.
        onlyError(op("lock", 2));
        assertEquals("0", record(2).getString("lockstatus"));
        assertTrue(op("lock", 3).isSuccess());
    }

    @Test
    public void discardMarksAndRenames() {
        assertTrue(op("discard", 1).isSuccess());
        assertEquals("D", record(1).getString("dclstatus"));
        // Discard appends the suffix to the name, so the refused second discard already reports
        // the renamed title.
        assertEquals("一月-已废弃", record(1).getString("name"));
        assertEquals("一月-已废弃", onlyError(op("discard", 1)));
    }

    @Test
    public void discardRefusesLockedOrDeclaredRecords() {
        assertTrue(op("lock", 1).isSuccess());
        // While record 1 is locked, its discard is refused.
        onlyError(op("discard", 1));
        // record 3 has a person not yet cancelled
        onlyError(op("discard", 3));
        assertEquals("E", record(3).getString("dclstatus"));
    }
}
