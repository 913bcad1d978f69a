/*
 * Audits social insurance files after two validators check the selected rows. Inside the
 * transaction, the related multi-entity records of the files are audited one key at a time. The
 * person certificate data is then recalculated for each row's person. Afterwards a success message
 * is prepared, extended by any warning text passed in through the option variable showWarningTip.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurPersonCertValidator;

public class SinsurFileAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // person must be loaded because endOperationTransaction reads person.id from each row.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("person");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurPersonCertValidator());
        args.addValidator(new SinsurFileAbandonValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] selectedRows = args.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // 回写社保档案的扩展字段列表实体
        Map<String, List<Long>> multiEntityPkIds = SinsurFileServiceHelper.getFileMultiEntityPkIds(args);
        // Each key is passed with its own list of primary keys to auditFileRelatedData, one call
        // per key; an empty map skips the loop entirely.
        if (!multiEntityPkIds.isEmpty()) {
            for (Map.Entry<String, List<Long>> entrySet : multiEntityPkIds.entrySet()) {
                SinsurFileServiceHelper.auditFileRelatedData(entrySet.getKey(), entrySet.getValue());
            }
        }

        // 社保人员扩展计算
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        // The list holds one id per row in selection order, with no deduplication, so two files of
        // the same person send that id twice.
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String showWarningTip = this.getOption().getVariableValue("showWarningTip", null);
        String preMsg = ResManager.loadKDString("审核成功。", "SinsurFileAuditOp_1", "swc-hsas-formplugin");
        DynamicObject[] dataEntities = args.getDataEntities();
        // Example: with no warning and two selected rows, no message text is set, yet the result
        // below is still marked to show its message; with one row the text is the plain success
        // message.
        if (showWarningTip != null) {
            this.getOperationResult().setMessage(preMsg + showWarningTip + "sinsurfilecertwarn");
        } else {
            if (dataEntities.length == 1) {
                this.getOperationResult().setMessage(preMsg);
            }
        }
        OperationResult operationResult = getOperationResult();
        operationResult.setShowMessage(true);
    }
}
