/*
 * Saves social insurance person extension records. It loads bsed and employee and adds the person
 * save validator as the only check, without changing any data itself.
 */
package kd.sit.hcsi.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.hcsi.opplugin.validator.file.SinsurFilePersonSaveValidator;

/**
 * 社保人员扩展保存 - 操作插件
 * 
 * <br>
 */

public class SinsurFilePersonSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are read from the record itself, not through the sinsurfile path used by
        // the after-audit variant.
        fieldKeys.add("bsed");
        fieldKeys.add("employee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SinsurFilePersonSaveValidator());
    }
}
