/*
 * Deletes social insurance files, choosing the action by each row's status once the delete
 * validator has run. Rows with status "A" are removed completely. Rows with status "C" are
 * abandoned, and their persons' certificate data is recalculated. Every selected row's number is
 * then recycled, and a fixed success message is shown.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileDelValidator;

/**
 * 社保档案 - 操作插件
 * 
 * <br>
 */

public class SinsurFileDelOp extends AbstractOperationServicePlugIn {

    /**
     * 约束实体显示字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // status picks the branch in endOperationTransaction, and person supplies the person.id
        // used for the recalculation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("person");
        fieldKeys.add("number");
        fieldKeys.add("employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileDelValidator());
    }

    /**
     * 删除后：按状态删除或废弃档案，并回收编号
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] selectedRows = args.getDataEntities();
        // selectedRows可能为null，添加判空
        if (selectedRows == null) {
            return;
        }
        // Example: rows with status A, C and B put the first id in idDelList, put the second id in
        // idAbandonList with its person id in abandonPidList, and leave the third out of both
        // lists.
        ArrayList<Long> idDelList = new ArrayList<>();
        ArrayList<Long> idAbandonList = new ArrayList<>();
        ArrayList<Long> abandonPidList = new ArrayList<>();
        for (DynamicObject selectedRow : selectedRows) {
            if ("A".equals(selectedRow.getString("status"))) {
                idDelList.add(selectedRow.getLong("id"));
            } else if ("C".equals(selectedRow.getString("status"))) {
                idAbandonList.add(selectedRow.getLong("id"));
                abandonPidList.add(selectedRow.getLong("person.id"));
            }
        }
        if (!idDelList.isEmpty()) {
            SinsurFileServiceHelper.deleteFileAll(idDelList);
        }
        // Abandoned ids and their person ids are filled in the same branch, so both lists share
        // length and order; the number recycling after this block still covers every selected row,
        // including those matching neither status.
        if (!idAbandonList.isEmpty()) {
            SinsurFileServiceHelper.abandonFile(idAbandonList);
            // 社保人员扩展废弃状态更新
            SinSurPersonCertCommonHelper.calPersonCertByPersonId(abandonPidList);
        }
        // 社保档案删除成功后，回收编号
        SinsurFileServiceHelper.recycleNumbers(new ArrayList<>(Arrays.asList(selectedRows)));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String preMsg = ResManager.loadKDString("删除成功。", "SinsurFileDelOp_0", "sit-hcsi-opplugin");
        // The message is set on every run, whatever the number of rows.
        this.getOperationResult().setMessage(preMsg);

        // 操作的返回结果设置为：信息提示框
        OperationResult operationResult = this.getOperationResult();
        operationResult.setShowMessage(true);
    }
}
