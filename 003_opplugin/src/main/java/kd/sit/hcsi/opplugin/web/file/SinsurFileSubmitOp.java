/*
 * Plugs into the submit operation for the same sinsur file records. It loads a smaller field set
 * than save and registers three validators, two of them shared with save. With no transaction
 * hooks, submit sets no defaults and does no person cert processing.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSubmitValidator;

public class SinsurFileSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Lists only the fields the three submit validators need.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("personindexid");
        fieldKeys.add("person");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileSubmitValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
    }
}
