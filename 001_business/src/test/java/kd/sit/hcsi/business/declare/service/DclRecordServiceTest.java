package kd.sit.hcsi.business.declare.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Declaration name list: the record status written back from its persons; a list update refused.
 */
public class DclRecordServiceTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Records.load("[{entity:'hcsi_dclrecord',id:1,number:'R1',name:'一月',dclstatus:'C',lockstatus:'0',"
                + "insuredcompany:7,period:8,sinsurdclrule:5,dclbusinessname:'增员'},"
                + "{entity:'hcsi_sinsurdclrule',id:5,boid:5,number:'G1',name:'规则',"
                + "entryentity:[{dclbusinessname:'增员',modifytype:'A',haswelfaretype:'0'}]},"
                + "{entity:'hcsi_dclperson',id:11,dclrecord:1,dclstatus:'C'},"
                + "{entity:'hcsi_dclperson',id:12,dclrecord:1,dclstatus:'C'}]");
    }

    private static String status() {
        return Store.get().loadById("hcsi_dclrecord", 1L).getString("dclstatus");
    }

    private static void person(long id, String dclStatus) {
        DynamicObject personDy = Store.get().loadById("hcsi_dclperson", id);
        personDy.set("dclstatus", dclStatus);
        Store.get().save("hcsi_dclperson", new DynamicObject[]{personDy});
    }

    @Test
    public void recordStatusFollowsPersons() {
        person(11, "A");
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_mark_declare");
        assertEquals("B", status());
        person(12, "A");
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_mark_declare");
        assertEquals("A", status());
        person(11, "C");
        person(12, "C");
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_undeclare");
        assertEquals("C", status());
        Store.get().delete("hcsi_dclperson", Arrays.asList(11L, 12L));
        DclRecordService.writeBackDclRecordStatus(1L, "donothing_undeclare");
        assertEquals("E", status());
    }

    @Test
    public void updateRefusedWhenTheBusinessNameLeftTheRule() {
        DclPersonCacheDTO dto = new DclPersonCacheDTO();
        dto.setDclRecordId(1L);
        DynamicObject ruleDy = Store.get().loadById("hcsi_sinsurdclrule", 5L);
        ruleDy.getDynamicObjectCollection("entryentity").get(0).set("dclbusinessname", "减员");
        Store.get().save("hcsi_sinsurdclrule", new DynamicObject[]{ruleDy});
        assertThrows(KDBizException.class, () -> DclRecordService.getDclPersonListView(null, dto));
    }
}
