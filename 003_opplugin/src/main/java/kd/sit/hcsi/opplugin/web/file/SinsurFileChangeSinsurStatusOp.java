/*
 * Changes the insurance status of social insurance files, after five validators check the rows. At
 * the start of the transaction, a history copy of each row is built and saved as a time version
 * whose bsled is the maximum end date. At the end of the transaction, the person certificate data
 * is recalculated for the rows' persons. Afterwards a success message is shown, extended by any
 * showWarningTip option text.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileAbandonValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileBsedValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileChangeStatusValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSinSurBaseValidator;
import kd.sit.hcsi.opplugin.validator.file.SinsurPersonCertValidator;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;

/**
 * @Description 档案变更参保状态插件 <br>
 */
public class SinsurFileChangeSinsurStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // person is needed because endOperationTransaction reads person.id from each row; payer
        // org and country ids are reached through the nested welfarepayer path.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("bsed");
        fieldKeys.add("comment");
        fieldKeys.add("person");
        fieldKeys.add("welfarepayer.org.id");
        fieldKeys.add("welfarepayer.country.id");
        fieldKeys.add("employee");
        fieldKeys.add("person");
        fieldKeys.add("sinsurstatus");
        fieldKeys.add("number");
        fieldKeys.add("personindexid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFileChangeStatusValidator());// 变更状态校验
        args.addValidator(new SinsurFileBsedValidator());
        args.addValidator(new SinsurPersonCertValidator());// 档案绑定凭证校验
        args.addValidator(new SinsurFileSinSurBaseValidator());
        args.addValidator(new SinsurFileAbandonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Returning on an empty array also protects the dataEntities[0] lookup just below, which
        // would fail without it.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Fetched once and reused for every copy in the loop.
        Date maxBsled = BaseDataHisHelper.getMaxBsled();
        // The helper is bound to the entity type of the first row, so every selected row is
        // expected to share that type.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName());
        // 存储所有要新增的历史拷贝数据
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        // 临时dyn变量
        DynamicObject hisDyn = null;
        // 生成一次变更操作的历史拷贝数据
        for (DynamicObject dynamicObject : dataEntities) {
            // Each iteration starts from a fresh empty object, so no value from one row's copy
            // carries into the next.
            hisDyn = serviceHelper.generateEmptyDynamicObject();
            // 属性字段拷贝至生成的临时dyn
            SITBaseDataHelper.transferDynamicObject(dynamicObject, hisDyn, null, null);
            // Overwrites any createtime copied from the source, so each copy records when it was
            // made.
            hisDyn.set("createtime", new Date());
            // 拷贝数据的bsled设为最大失效日期
            hisDyn.set("bsled", maxBsled);
            // Example: selecting three files yields three copies, each stamped with the current
            // time and with bsled equal to maxBsled, collected here and saved together after the
            // loop.
            newHisDys.add(hisDyn);
        }
        // 保存历史拷贝数据
        BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // super runs first, then the person recalculation; an empty selection stops after super.
        super.endOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // 社保人员扩展计算
        List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        SinSurPersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String showWarningTip = this.getOption().getVariableValue("showWarningTip", null);
        String preMsg = ResManager.loadKDString("变更参保状态成功。", "SinsurFileChangeSinsurStatusOp_0", "sit-hcsi-opplugin");
        // Example: with showWarningTip set, the message is the success text followed directly by
        // the warning text; otherwise it is the success text alone, whatever the number of rows.
        if (showWarningTip != null) {
            this.getOperationResult().setMessage(preMsg + showWarningTip);
        } else {
            this.getOperationResult().setMessage(preMsg);
        }
        // 操作的返回结果设置为：信息提示框
        OperationResult operationResult = getOperationResult();
        operationResult.setShowMessage(true);
    }
}
