/*
 * Saves social insurance person extension records after audit. It loads the record's own bsed,
 * together with the linked file's bsed, firstbsed and employee. All checking is left to the same
 * validator used by the plain person save.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.file.SinsurFilePersonSaveValidator;

/**
 * 社保人员扩展 - 操作插件
 * 
 * <br>
 */

public class SinsurFilePersonSaveAfterAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 约束实体显示字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsed");
        // Fields of the linked file are reached through the "sinsurfile." prefix.
        fieldKeys.add("sinsurfile.bsed");
        fieldKeys.add("sinsurfile.firstbsed");
        fieldKeys.add("sinsurfile.employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFilePersonSaveValidator());
    }

}
