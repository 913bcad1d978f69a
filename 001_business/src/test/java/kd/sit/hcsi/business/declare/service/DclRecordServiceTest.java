/*
 * Checks that building the person list view of a declaration record fails with KDBizException once
 * its declaration rule no longer holds the record's business name.
 */
package kd.sit.hcsi.business.declare.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Declaration name list: a list update refused (the record status written back from its persons runs
 * from the list: DclPersonOpListTest).
 */
public class DclRecordServiceTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        // Record 1 declares under business name 增员, which rule 5 holds in its only entry.
        Records.load("[{entity:'hcsi_dclrecord',id:1,number:'R1',name:'一月',dclstatus:'C',lockstatus:'0',"
                + "insuredcompany:7,period:8,sinsurdclrule:5,dclbusinessname:'增员'},"
                + "{entity:'hcsi_sinsurdclrule',id:5,boid:5,number:'G1',name:'规则',"
                + "entryentity:[{dclbusinessname:'增员',modifytype:'A',haswelfaretype:'0'}]}]");
    }

    @Test
    public void updateRefusedWhenTheBusinessNameLeftTheRule() {
        DclPersonCacheDTO dto = new DclPersonCacheDTO();
        dto.setDclRecordId(1L);
        DynamicObject ruleDy = Store.get().loadById("hcsi_sinsurdclrule", 5L);
        // Renaming that entry to 减员 and saving it leaves the rule without 增员, while the record
        // still points at the rule.
        ruleDy.getDynamicObjectCollection("entryentity").get(0).set("dclbusinessname", "减员");
        Store.get().save("hcsi_sinsurdclrule", new DynamicObject[]{ruleDy});
        // No view is passed, only the record id in the DTO.
        assertThrows(KDBizException.class, () -> DclRecordService.getDclPersonListView(null, dto));
    }
}
