package kd.sit.hcsi.opplugin.web.declare.dclperson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * D4, D5: mark and cancel the declared mark on persons of a declaration list; the record's status
 * is written back.
 */
public class DclPersonOpTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Records.load("[{entity:'hcsi_dclrecord',id:1,name:'R1',dclstatus:'C',lockstatus:'0'},"
                + "{entity:'hcsi_dclrecord',id:2,name:'R2',dclstatus:'D',lockstatus:'0'},"
                + "{entity:'hcsi_dclperson',id:11,dclrecord:1,dclstatus:'C'},"
                + "{entity:'hcsi_dclperson',id:12,dclrecord:1,dclstatus:'C'},"
                + "{entity:'hcsi_dclperson',id:21,dclrecord:2,dclstatus:'C'}]");
    }

    private static OperationResult op(String opKey, long recordId, Object... ids) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("dclRecordId", String.valueOf(recordId));
        return Operations.runByIds("hcsi_dclperson", opKey, new ArrayList<>(Arrays.asList(ids)), option);
    }

    private static String status(String entity, long id) {
        return Store.get().loadById(entity, id).getString("dclstatus");
    }

    private static List<OperateErrorInfo> errors(OperationResult result) {
        assertFalse(result.isSuccess());
        return result.getValidateResult().getErrors();
    }

    @Test
    public void markDeclaredWritesBackTheRecord() {
        assertTrue(op("donothing_mark_declare", 1, 11L).isSuccess());
        assertEquals("A", status("hcsi_dclperson", 11));
        assertEquals("B", status("hcsi_dclrecord", 1));
        assertTrue(op("donothing_mark_declare", 1, 12L).isSuccess());
        assertEquals("A", status("hcsi_dclrecord", 1));
    }

    @Test
    public void cancelDeclaredWritesBackTheRecord() {
        assertTrue(op("donothing_mark_declare", 1, 11L, 12L).isSuccess());
        assertTrue(op("donothing_undeclare", 1, 11L, 12L).isSuccess());
        // saved through the record's helper, the persons are written as persons
        assertEquals("C", status("hcsi_dclperson", 12));
        assertEquals("C", status("hcsi_dclrecord", 1));
    }

    @Test
    public void declaredValidatorRules() {
        assertTrue(op("donothing_mark_declare", 1, 11L).isSuccess());
        // marked already (the other row goes on); a discarded record takes no marks
        assertEquals(11L, errors(op("donothing_mark_declare", 1, 11L, 12L)).get(0).getPkValue());
        assertEquals("A", status("hcsi_dclperson", 12));
        assertEquals(1, errors(op("donothing_mark_declare", 2, 21L)).size());
        assertTrue(op("donothing_undeclare", 1, 12L).isSuccess());
        // not declared; then the record is locked
        assertEquals(1, errors(op("donothing_undeclare", 1, 12L)).size());
        Records.load("[{entity:'hcsi_dclrecord',id:1,name:'R1',dclstatus:'B',lockstatus:'1'}]");
        assertEquals(1, errors(op("donothing_undeclare", 1, 11L)).size());
        assertEquals("A", status("hcsi_dclperson", 11));
    }
}
