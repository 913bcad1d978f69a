/*
 * Handles the insured-base tab of a social insurance file and routes its page events to the
 * parent's handlers. For a saved record, the current standard and bases are kept as a snapshot in
 * the page cache. A standard change the user declines is undone, and a save is let through without
 * checks after the user confirms a warning. Page-cache keys carry state between events:
 * ORIGINAL_DATA lives as long as the page, PROPERTY_CHANGE marks the one change caused by
 * restoring an old value, and CONFIRMED lasts for a single save. Before saving, the snapshot and
 * any sinsurstdchange entry are handed to the operation as option variables.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;

/**
 * 参保档案-参保基数页签：表单注册的插件，将页面事件交给 SinSurFileStdEdit 的处理方法
 */
public class SinSurFileStdAddNewEdit extends SinSurFileStdEdit {

    /**
     * Holds the JSON of createOriginalData; whether it is present also decides which confirm
     * callback a standard change uses.
     */
    private static final String ORIGINAL_DATA = "originalData";

    /**
     * Set just before the old standard is restored, so that the propertyChanged caused by the
     * restore is skipped.
     */
    private static final String PROPERTY_CHANGE = "propertyChange";

    /**
     * 超出上下限确认继续后再次执行操作时，不再校验
     */
    private static final String CONFIRMED = "confirmedOperation";

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        DynamicObject fileSinSurStd = getModel().getDataEntity();
        // 已保存的参保标准变更时需与原始数据比较
        if (fileSinSurStd.getLong("id") != 0L && fileSinSurStd.getDynamicObject("sinsurstd") != null) {
            // Only a saved record (id not 0) that already has a standard gets a snapshot; a new
            // record keeps the key absent, so its standard changes use CHANGE_SIN_SUR_STD.
            getPageCache().put(ORIGINAL_DATA, SerializationUtils.toJsonString(createOriginalData(fileSinSurStd)));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Every F7 selection on this form goes to the standard's check, whatever the field.
        beforeSinSurStdSelect(event);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 还原旧值引起的值改变不处理
        if (getPageCache().get(PROPERTY_CHANGE) != null) {
            // Removing the marker here means only one change is swallowed.
            getPageCache().remove(PROPERTY_CHANGE);
            return;
        }
        // Only the first entry of the change set is handled.
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObject dataEntity = getModel().getDataEntity();
        switch (args.getProperty().getName()) {
            case "bsed":
                propertyChangedBsed(changeData, dataEntity);
                break;
            case "sinsurstd":
                // With a snapshot, the change is confirmed under the historical callback id;
                // without one, under the plain id.
                propertyChangedSinSurStd(changeData, getPageCache().get(ORIGINAL_DATA) == null ? CHANGE_SIN_SUR_STD : HIS_CHANGE_SIN_SUR_STD);
                break;
            case "insured":
                insuredPropertyChanged(changeData, dataEntity.getDynamicObject("sinsurfile"));
                break;
            default:
                break;
        }
        // 初始化状态下还原的值不触发值改变，标记在此清除
        getPageCache().remove(PROPERTY_CHANGE);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        boolean yes = MessageBoxResult.Yes.equals(event.getResult());
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CHANGE_SIN_SUR_STD:
            case HIS_CHANGE_SIN_SUR_STD:
                // Declining restores the old standard passed as the custom value; the flag is set
                // first so that the restore does not ask again.
                if (!yes) {
                    getPageCache().put(PROPERTY_CHANGE, "false");
                    getModel().setValue("sinsurstd", event.getCustomVaule());
                } else if (CHANGE_SIN_SUR_STD.equals(callBackId)) {
                    // Accepting builds entries from the new standard when there is no snapshot,
                    // and history entries when there is one.
                    createEntryData(getModel().getDataEntity().getDynamicObject("sinsurstd"));
                } else {
                    createHisEntryData();
                }
                break;
            case DELETE_SIN_SUR_STD:
                deleteSinSurStd(event);
                break;
            case "save":
            case "saveafteraudit":
                if (yes) {
                    // The flag is set before the same operation is invoked again, and
                    // beforeDoOperation then uses it to skip validate.
                    getPageCache().put(CONFIRMED, "true");
                    getView().invokeOperation(callBackId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (!"save".equals(operateKey) && !"saveafteraudit".equals(operateKey)) {
            return;
        }
        // The flag is read and removed before anything else, so one confirmation covers exactly
        // one save; the next save validates again.
        boolean confirmed = getPageCache().get(CONFIRMED) != null;
        getPageCache().remove(CONFIRMED);
        // A true result from validate cancels this run of the operation, and nothing is rounded or
        // passed on.
        if (!confirmed && validate(args)) {
            args.setCancel(true);
            return;
        }
        roundContribution(args);
        // Only keys present in the cache become option variables of the save operation.
        for (String key : new String[]{ORIGINAL_DATA, "sinsurstdchange"}) {
            if (getPageCache().get(key) != null) {
                formOperate.getOption().setVariableValue(key, getPageCache().get(key));
            }
        }
    }

    /**
     * 原始数据：参保标准及各福利类别当前的参保基数
     */
    private FileSinSurStdVo createOriginalData(DynamicObject fileSinSurStd) {
        FileSinSurStdVo fileSinSurStdVo = new FileSinSurStdVo();
        fileSinSurStdVo.setSinSurStdId(fileSinSurStd.getLong("sinsurstd.id"));
        fileSinSurStdVo.setBsed(fileSinSurStd.getDate("bsed"));
        fileSinSurStdVo.setBsled(fileSinSurStd.getDate("bsled"));
        for (DynamicObject row : fileSinSurStd.getDynamicObjectCollection("entryentity")) {
            long welfareTypeId = row.getLong("welfaretypeid");
            // The file's base is looked up per welfare type; a type with no stored base is left
            // out of the map.
            DynamicObject sinSurBase = SinSurFileStdImportServiceHelper.querySinSurFileBase(welfareTypeId, fileSinSurStd.getDynamicObject("sinsurfile"));
            if (sinSurBase == null) {
                continue;
            }
            FileSinSurBaseVo fileSinSurBaseVo = new FileSinSurBaseVo();
            fileSinSurBaseVo.setPkValue(sinSurBase.getLong("id"));
            fileSinSurBaseVo.setSinSurStdId(sinSurBase.getLong("sinsurstd.id"));
            fileSinSurBaseVo.setInsured(sinSurBase.getBoolean("insured"));
            fileSinSurBaseVo.setDescription(sinSurBase.getString("description"));
            fileSinSurBaseVo.setBsed(sinSurBase.getDate("bsed"));
            fileSinSurBaseVo.setBsled(sinSurBase.getDate("bsled"));
            for (DynamicObject entry : sinSurBase.getDynamicObjectCollection("entryentity")) {
                // Each property's value is kept as the string that is stored.
                fileSinSurBaseVo.getSinSurBases().add(new SinSurBaseVo(entry.getLong("insuranceprop.id"), entry.getString("numvalue")));
            }
            // Keyed by welfare type id, so a type repeated in entryentity keeps only its last row.
            fileSinSurStdVo.getFileSinSurBaseVos().put(welfareTypeId, fileSinSurBaseVo);
        }
        return fileSinSurStdVo;
    }
}
