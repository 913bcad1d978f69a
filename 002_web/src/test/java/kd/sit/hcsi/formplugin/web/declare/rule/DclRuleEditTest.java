/*
 * Drives the declaration rule form through the Forms helper, over records that load() puts into
 * the Store, and checks the entry rows and the messages collected by Output. load() clears the
 * Store and drains Output before loading, so each test sees only its own records and messages. The
 * first test fills two rows and saves the rule. The second opens saved rule 5 as a history page
 * and deletes rows, where a declaration record points at the first row.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Forms;
import stubs.platform.Output;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * The declaration rule form (hcsi_sinsurdclrule, DclRuleEdit) and its save.
 */
public class DclRuleEditTest {

    @BeforeEach
    public void load() {
        // Clearing first matters because the fixed ids (5, 61, 81…) would otherwise meet records
        // left by an earlier test.
        Store.get().clear();
        Output.drain();
        // Scheme 61 is the only one with isdefaultscheme '1', so it becomes a new row's default.
        // Record 31 points at rule 5 with business name 增员, which is rule 5's row 0, and that
        // makes the row undeletable.
        Records.load("[{entity:'bd_country',id:1},{entity:'sitbs_welfaretype',id:81,name:'养老'},{entity:'sitbs_welfaretype',id:82,name:'失业'},"
                + "{entity:'hcsi_dcldisplayscm',id:61,isdefaultscheme:'1',iscurrentversion:'1'},"
                + "{entity:'hcsi_dcldisplayscm',id:62,isdefaultscheme:'0',iscurrentversion:'1'},"
                + "{entity:'hcsi_sinsurdclrule',id:5,boid:5,number:'G1',name:'规则',country:1,entryentity:["
                + "{dclbusinessname:'增员',modifytype:'A',haswelfaretype:'0',dcldisplayscm:61},"
                + "{dclbusinessname:'减员',modifytype:'B',haswelfaretype:'0',dcldisplayscm:61}]},"
                + "{entity:'hcsi_dclrecord',id:31,dclstatus:'C',sinsurdclrule:5,dclbusinessname:'增员'}]");
    }

    private static DynamicObjectCollection rows() {
        // Reads the form on top of the stack, so it gives the rule's rows only while the rule form
        // is current and not while the scheme form is open over it.
        return Forms.current().getModel().getEntryEntity("entryentity");
    }

    @Test
    public void rowsAreFilledCheckedAndSaved() {
        Forms.open("hcsi_sinsurdclrule", null);
        Forms.set("number G2");
        Forms.set("name 新规则");
        Forms.set("country 1");
        Forms.doOperation(Forms.current(), "newentry", null);
        // A new row's display scheme defaults to 61, the default scheme among the current ones.
        assertEquals(61L, rows().get(0).getLong("dcldisplayscm.id"));
        Forms.set("entryentity 0 dclbusinessname 增员");
        Forms.set("entryentity 0 modifytype A");
        Forms.set("entryentity 0 haswelfaretype 1");
        Forms.set("entryentity 0 welfaretypemul 81,82");
        // Welfare types 81 and 82 chosen on a row with haswelfaretype 1 give their names joined by
        // 、 in the order chosen.
        assertEquals("养老、失业", rows().get(0).getString("instructionstxt"));
        Forms.doOperation(Forms.current(), "newentry", null);
        // Drained so that the next assertion sees only the message from the duplicate name.
        Output.drain();
        // The trailing space still counts as a duplicate of row 0's 增员, so the names are compared
        // without surrounding blanks. The refused value is cleared to an empty string rather than
        // kept.
        Forms.set("entryentity 1 dclbusinessname 增员 ");
        assertEquals(Collections.singletonList("tip: 申报业务名称不能重复。"), Output.drain());
        assertEquals("", rows().get(1).getString("dclbusinessname"));
        Forms.set("entryentity 1 dclbusinessname 减员");
        Forms.set("entryentity 1 modifytype B");
        Forms.set("entryentity 1 haswelfaretype 0");
        // the scheme F7 opens the display scheme form; its choice is written to the row
        Forms.set("entryentity 1 dcldisplayscm 62");
        // Setting the F7 field makes the display scheme form current. The rule form comes back
        // only when that form is closed.
        assertEquals("hcsi_dcldisplayscm", Forms.current().getFormShowParameter().getFormId());
        // The JSON given on close is what the rule form reads back: its displaySchmId 62 lands on
        // row 1.
        Forms.closeCurrent("{\"displaySchmId\":\"62\"}");
        assertEquals(62L, rows().get(1).getLong("dcldisplayscm.id"));

        OperationResult result = Forms.doOperation(Forms.current(), "save", null);
        assertTrue(result.isSuccess());
        DynamicObject saved = Store.get().loadById("hcsi_sinsurdclrule", result.getSuccessPkIds().get(0));
        // Row 1 has haswelfaretype 0, so its instruction text is saved empty.
        assertEquals("", saved.getDynamicObjectCollection("entryentity").get(1).getString("instructionstxt"));
        // "name" with no value clears the name, and the same form then fails to save.
        Forms.set("name");
        assertFalse(Forms.doOperation(Forms.current(), "save", null).isSuccess());
    }

    @Test
    public void usedRowIsKeptOnDelete() {
        Forms.open("hcsi_sinsurdclrule", "5", Collections.singletonMap("ishispage", "true"));
        Output.drain();
        // Rows are selected by their index as strings, here both rows of rule 5.
        Forms.select(Arrays.asList("0", "1"));
        Forms.doOperation(Forms.current(), "deleteentry", null);
        // A single used row refuses the whole delete: neither row goes, and the error counts rows
        // from 1.
        assertEquals(Collections.singletonList("error: 第1行，存在基于该规则生成的申报名单记录，不允许删除。"), Output.drain());
        assertEquals(2, rows().size());
        Forms.select(Collections.singletonList("1"));
        // Row 1 (减员) has no declaration record, so deleting it alone succeeds.
        Forms.doOperation(Forms.current(), "deleteentry", null);
        assertEquals(1, rows().size());
    }
}
