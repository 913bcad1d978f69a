/*
 * Saves declaration rules. It asks for the rule header fields and the entryentity rows, with their
 * business-name, modify-type, welfare-type and display columns. All checking is handed to the save
 * validator, and the plugin changes no data itself.
 */
package kd.sit.hcsi.opplugin.web.declare.rule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.hcsi.opplugin.validator.declare.rule.DclRuleSaveValidator;

/**
 * 
 * @Description 申报规则->保存<br>
 */
public class DclRuleSaveOp extends AbstractOperationServicePlugIn implements SocialInsuranceDeclareConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Entry columns use the "entryentity." prefix and are listed next to the entry key itself,
        // so the validator receives the rows with these columns filled.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("country");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.dclbusinessname");
        fieldKeys.add("entryentity.modifytype");
        fieldKeys.add("entryentity.haswelfaretype");
        fieldKeys.add("entryentity.welfaretypemul");
        fieldKeys.add("entryentity.dcldisplayscm");
        fieldKeys.add("entryentity.dclbusinessname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new DclRuleSaveValidator());
    }

}
