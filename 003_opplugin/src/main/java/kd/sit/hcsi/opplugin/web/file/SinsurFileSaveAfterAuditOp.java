/*
 * Saves social insurance files that are already audited, after six validators check the rows.
 * Before the transaction, the file helper fills default values on the rows. At the end of the
 * transaction, the person certificate data is recalculated for each row's person. Afterwards a
 * success message is shown, extended by any showWarningTip option text.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileEmployeeValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSaveValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurPersonCertValidator;

/**
 * @Description 社保档案审核后保存操作<br>
 */
public class SinsurFileSaveAfterAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The employee's start date, end date and person name are loaded through nested paths;
        // person must be present because endOperationTransaction reads person.id.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee");
        fieldKeys.add("employee.startdate");
        fieldKeys.add("employee.enddate");
        fieldKeys.add("employee.person.name");
        fieldKeys.add("person");
        fieldKeys.add("manageregion.id");
        fieldKeys.add("org.id");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("person");
        fieldKeys.add("personindexid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileSaveValidator());
        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurPersonCertValidator());// 档案绑定凭证校验
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
        args.addValidator(new SinsurFileEmployeeValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] selectedRows = args.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // Defaults are filled before the transaction starts, so the saved rows carry them; an
        // empty selection skips the call.
        SinsurFileServiceHelper.setSinSurFileDefaultValue(selectedRows);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs event) {
        super.endOperationTransaction(event);
        DynamicObject[] selectedRows = event.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // 社保人员扩展计算
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        // The list holds one id per row in selection order, with duplicates kept; the
        // recalculation runs after super, and only for a non-empty selection.
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // 校验提示的信息
        String showWarningTip = this.getOption().getVariableValue("showWarningTip", null);
        String preMsg = ResManager.loadKDString("保存成功。", "SinsurFileSaveAfterAuditOp_1", "swc-hsas-formplugin");
        // Example: with a warning text, the message is the success text followed by it; with none,
        // it is the success text alone for any number of rows, and setShowMessage(true) below
        // makes it displayed.
        if (showWarningTip != null) {
            this.getOperationResult().setMessage(preMsg + showWarningTip);
        } else {
            this.getOperationResult().setMessage(preMsg);
        }
        OperationResult operationResult = getOperationResult();
        operationResult.setShowMessage(true);
    }
}
