package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * Takes the place of the import framework's data-permission check for adjust data: the rows are
 * checked against the person's permission by SInsurAdjustDataValidator instead.
 */
public class IgnoreDataRulePermValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> rows, ImportLog log) {
        // no row is refused for the data rules here
    }
}
