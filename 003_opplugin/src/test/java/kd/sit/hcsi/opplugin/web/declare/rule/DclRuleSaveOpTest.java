package kd.sit.hcsi.opplugin.web.declare.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * D9 (operation part): save a declaration rule; the validator's checks of header and rows.
 */
public class DclRuleSaveOpTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Records.load("[{entity:'bd_country',id:1},{entity:'hcsi_dcldisplayscm',id:2},"
                + "{entity:'sitbs_welfaretype',id:3},{entity:'sitbs_welfaretype',id:4}]");
    }

    private static OperationResult save(String rule) {
        Records.load("[{entity:'hcsi_sinsurdclrule',id:9," + rule + "}]");
        return Operations.runByIds("hcsi_sinsurdclrule", "save", Collections.singletonList(9L), null);
    }

    private static List<String> messages(OperationResult result) {
        return result.getValidateResult().getErrors().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void saveTrimsBusinessNames() {
        assertTrue(save("number:'R',name:'规则',country:1,entryentity:[{dclbusinessname:' 增员 ',modifytype:'A',"
                + "haswelfaretype:'1',welfaretypemul:[3],dcldisplayscm:2},{dclbusinessname:'减员',modifytype:'B',"
                + "haswelfaretype:'0',dcldisplayscm:2}]").isSuccess());
        assertEquals("增员", Store.get().loadById("hcsi_sinsurdclrule", 9L)
                .getDynamicObjectCollection("entryentity").get(0).getString("dclbusinessname"));
    }

    @Test
    public void saveValidatorRules() {
        // a header field missing: one message, rows unchecked
        assertEquals(1, messages(save("number:'R',country:1,entryentity:[{dcldisplayscm:99}]")).size());
        List<String> rows = messages(save("number:'R',name:'规则',country:1,entryentity:["
                + "{modifytype:'A',haswelfaretype:'1',welfaretypemul:[3,98],dcldisplayscm:99},"
                + "{modifytype:'A',haswelfaretype:'1',welfaretypemul:[3],dcldisplayscm:2},"
                + "{modifytype:'A',haswelfaretype:'0',dcldisplayscm:2},{modifytype:'C',haswelfaretype:'0',dcldisplayscm:2},"
                + "{modifytype:'C',haswelfaretype:'0',dcldisplayscm:2},{modifytype:'D',haswelfaretype:'1',dcldisplayscm:2}]"));
        // scheme and welfare type missing (row 1); types empty (row 6); A mixes choices and repeats
        // type 3; C has two rows without types
        assertEquals(6, rows.size());
        assertTrue(rows.get(0).contains("1") && rows.get(2).contains("6"));
    }
}
