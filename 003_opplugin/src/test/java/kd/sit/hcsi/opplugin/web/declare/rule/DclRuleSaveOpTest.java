package kd.sit.hcsi.opplugin.web.declare.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.platform.Operations;
import stubs.platform.Records;
import stubs.platform.Store;

/**
 * Through the operation service: the rule validator's checks: header fields, display schemes and welfare types
 * that do not exist or are missing, repeated, mixed or unspecified types.
 */
public class DclRuleSaveOpTest {

    @BeforeEach
    public void load() {
        Store.get().clear();
        Records.load("[{entity:'bd_country',id:1},{entity:'hcsi_dcldisplayscm',id:2},{entity:'sitbs_welfaretype',id:3}]");
    }

    private static List<String> save(String rule) {
        Records.load("[{entity:'hcsi_sinsurdclrule',id:9," + rule + "}]");
        return Operations.runByIds("hcsi_sinsurdclrule", "save", Collections.singletonList(9L), null)
                .getValidateResult().getErrors().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void saveValidatorRules() {
        // a header field missing: one message, the rows unchecked
        assertEquals(1, save("number:'R',country:1,entryentity:[{dcldisplayscm:99}]").size());
        List<String> rows = save("number:'R',name:'规则',country:1,entryentity:["
                + "{modifytype:'A',haswelfaretype:'1',welfaretypemul:[3,98],dcldisplayscm:2},"
                + "{modifytype:'A',haswelfaretype:'1',welfaretypemul:[3],dcldisplayscm:2},"
                + "{modifytype:'C',haswelfaretype:'0',dcldisplayscm:2},{modifytype:'C',haswelfaretype:'0',dcldisplayscm:2},"
                + "{modifytype:'A',haswelfaretype:'0',dcldisplayscm:99},{modifytype:'B',haswelfaretype:'1',dcldisplayscm:2}]");
        // a deleted type, a scheme that does not exist, no type chosen; types both chosen and not, more
        // than one row without a type, overlapping types
        assertEquals(Arrays.asList("“申报名单规则”第1行：存在险种被删除，请重新选择险种。", "“申报名单规则”第5行：显示方案不存在。",
                "请填写“申报名单规则”第6行：“welfaretypemul”。",
                "相同的变动类型不允许同时存在【是否指定险种=是】和【是否指定险种=否】的规则，请检查变动类型=增员的规则。",
                "相同的变动类型不允许同时存在多条【是否指定险种=否】的规则，请检查变动类型=基数调整规则。",
                "相同变动类型的规则“指定险种”不允许重叠，请检查变动类型=增员的规则。"), rows);
    }
}
