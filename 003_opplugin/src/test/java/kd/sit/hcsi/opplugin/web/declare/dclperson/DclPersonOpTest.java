package kd.sit.hcsi.opplugin.web.declare.dclperson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * The declared validator refuses marks on a discarded record before looking at the person
 * (the list's tests run the mark and cancel themselves).
 */
public class DclPersonOpTest {

    @Test
    public void discardedRecordTakesNoMarks() {
        Store.get().clear();
        Records.load("[{entity:'hcsi_dclrecord',id:2,dclstatus:'D',lockstatus:'0'},"
                + "{entity:'hcsi_dclperson',id:21,billno:'P21',dclrecord:2,dclstatus:'A'}]");
        OperationResult result = Operations.runByIds("hcsi_dclperson", "donothing_mark_declare", Collections.singletonList(21L), null);
        assertEquals(1, result.getValidateResult().getErrors().size());
        assertEquals("该申报记录为已废弃状态，不能标记申报。", result.getValidateResult().getErrors().get(0).getMessage());
    }
}
