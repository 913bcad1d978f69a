/*
 * Plugs into the save operation for sinsur file records. It names the fields to load, registers
 * six validators, and fills default values on the entities before the save transaction. After the
 * transaction it passes the saved records' person ids to the person cert helper. Each hook reads
 * the entity array the operation supplies, and returns at once when that array is empty.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileEmployeeValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSaveValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurSalaryFileImportSaveValidator;

public class SinsurFileSaveOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(SinsurFileSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Keys added here widen the set of fields loaded for the operation's entities, including
        // dotted paths into employee and welfarepayer, so that the validators and later hooks can
        // read them.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("employee.startdate");
        fieldKeys.add("employee.enddate");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("employee.person.name");
        fieldKeys.add("welfarepayer");
        fieldKeys.add("welfarepayer.name");
        fieldKeys.add("person");
        fieldKeys.add("manageregion.id");
        fieldKeys.add("org.id");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("person");
        fieldKeys.add("personindexid");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // Registering here ties these validators to this operation; the submit plugin registers
        // only the sinsur base and abandon validators from this list.
        args.addValidator(new SinsurFileSaveValidator());
        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurSalaryFileImportSaveValidator());
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
        args.addValidator(new SinsurFileEmployeeValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        final DynamicObject[] selectedRows = args.getDataEntities();
        // With no selected rows there is nothing to default, so the helper is not called.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // Runs before the transaction so that the defaults it fills are part of what gets saved.
        SinsurFileServiceHelper.setSinSurFileDefaultValue(selectedRows);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        // 先执行继承类,后自己的
        super.endOperationTransaction(event);
        final DynamicObject[] selectedRows = event.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Builds one id per row, in row order, so two rows for the same person give that id twice.
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());

        // 人员证件信息处理
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }
}
