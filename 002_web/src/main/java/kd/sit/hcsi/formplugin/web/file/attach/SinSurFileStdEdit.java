/*
 * Drives an abstract editing page for one social-insurance file's contribution bases. The page has
 * a header with start date "bsed", end date "bsled", the chosen standard "sinsurstd" and the
 * owning file "sinsurfile", plus an "entryentity" grid with one row per welfare type. Picking a
 * standard rebuilds the rows through createEntryData or createHisEntryData. Date and standard
 * changes go through confirm dialogs whose answers come back in confirmCallBack or
 * deleteSinSurStd. validate and roundContribution run before an operation, and afterDoOperation
 * refreshes the limits after saving or editing. The steps coordinate through page-cache keys:
 * "propertyChange", "propertyChangedConfirm", CHANGE_BSED and "originalData".
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * @Description： 编辑参保档案-参保基数
 */
public abstract class SinSurFileStdEdit extends HRDataBaseEdit implements SITBaseConstants, BeforeF7SelectListener {

    public static final String CALL_BACK = "callBack";
    /**
     * Callback id for the "start date changed" confirm, matched in confirmCallBack. The same
     * string is also a page-cache key meaning the user accepted the date change, which
     * propertyChangedSinSurStd reads and then removes.
     */
    public static final String CHANGE_BSED = "changeBsed";
    /**
     * Action id that makes propertyChangedSinSurStd build fresh rows with createEntryData when a
     * standard is first picked.
     */
    public static final String CHANGE_SIN_SUR_STD = "changeSinSurStd";
    /**
     * Action id that makes propertyChangedSinSurStd rebuild the rows with createHisEntryData,
     * which carries over the values stored in the cached original data.
     */
    public static final String HIS_CHANGE_SIN_SUR_STD = "hisChangeSinSurStd";
    /**
     * Callback id of the confirm shown when the standard is cleared; the customValue sent with it
     * is the old standard's id, which deleteSinSurStd restores if the user declines.
     */
    public static final String DELETE_SIN_SUR_STD = "deleteSinSurStd";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the before-F7 listener of the standard lookup, so the event
        // fires here before the selection list opens.
        BasedataEdit sinSurStdControl = this.getControl("sinsurstd");
        sinSurStdControl.addBeforeF7SelectListener(this);
    }

    /**
     * 在数据绑定到页面前，将表头的关联档案id赋值
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The opener passes the file id as a Long custom parameter named "sinsur_file_id". If the
        // parameter is absent, the header field is set to null.
        Long fileId = (Long) getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        this.getModel().setValue("sinsurfile", fileId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both save operations enter this branch, but the inner check below reacts only to a
        // successful plain "save". A "saveafteraudit" result does nothing here.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveafteraudit")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess() && HRStringUtils.equals(operateKey, "save")) {
                //关联档案id存入到父页面参数中，新增页签时、获取基础数据后面的关联档案id
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    // The parent page must already hold a "relateFileIds" map in its show
                    // parameter. The first saved primary key is stored under "hcsi_sinsurfilestd"
                    // so that tabs added later in the parent can find the saved record.
                    Map<String, String> relateFileIds = (Map<String, String>) parentView.getFormShowParameter().getCustomParam("relateFileIds");
                    relateFileIds.put("hcsi_sinsurfilestd", String.valueOf(operationResult.getSuccessPkIds().get(0)));
                    this.getView().getParentView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                    // Re-caches the parent's show parameter so the updated map survives into later
                    // requests. The same map is then copied into this page's own parameter.
                    this.getView().getParentView().cacheFormShowParameter();
                    this.getView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                }
                // Reloads the saved record so the page shows what was actually persisted.
                this.getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(operateKey, "modifyafteraudit") || HRStringUtils.equals(operateKey, "edit")) {
            //获取 档案信息
            DynamicObject fileSinSurStd = getModel().getDataEntity();
            //参保档案
            DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");
            //参保地
            Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
            // The rows are changed through set on the row objects, not through model.setValue.
            // This raises no property-change events, which is why the grid is refreshed by hand at
            // the end.
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            //人员id
            long personId = sinSurFile.getLong("person.id");
            //标准
            DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
            // The standard must be set here: sinSurStd.getLong would fail on a null standard. The
            // parsed map must also contain each row's welfare type.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                //福利类别
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                List<Long> welfareTypeIds = new ArrayList<>(10);
                welfareTypeIds.add(welfareTypeId);
                //生效日期
                Date entryBsed = dynamicObject.getDate("entrybsed");
                //1.取版本
                DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(entryBsed, sinSurStd.getLong("id"));
                //2.标准参数化
                Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper.parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion, personId, placeOfWelfareId, entryBsed);
                // parseSinSurStd returns welfare type id → (system value id → limit text).
                // SYSTEM_WELFARE_TYPE_MAP turns a field name such as "personalupperlimit" into
                // that system value id, so the lookup is map[type][systemId(field)].
                dynamicObject.set("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")));
                dynamicObject.set("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")));
                dynamicObject.set("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")));
                dynamicObject.set("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")));
            }
            // Needed because the loop above wrote to the entity directly, so the client would
            // otherwise keep showing the old limits.
            getView().updateView("entryentity");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        // Only the CHANGE_BSED callback is handled here. Other ids pass through to the superclass
        // handling above.
        switch (callBackId) {
            case CHANGE_BSED:
                // Yes: the page-cache marker is written before clearData. When clearData nulls the
                // standard, propertyChangedSinSurStd then takes its CHANGE_BSED branch instead of
                // asking to confirm a deletion. No: the previous date travels as customValue and
                // is written back.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    getPageCache().put(CHANGE_BSED, CHANGE_BSED);
                    clearData();
                } else {
                    setTimeFieldOldValue(customValue);
                }
                // Clears the one-shot flag set in propertyChangedBsed in both outcomes, so the
                // next lookup on the standard is no longer cancelled by beforeSinSurStdSelect.
                getPageCache().remove("propertyChangedConfirm");
                break;
            default:
                break;
        }
    }

    public void clearData() {
        // This setValue runs outside beginInit, so clearing the standard raises a normal change.
        // Only the row deletion below is done silently inside the init block.
        this.getModel().setValue("sinsurstd", null);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getView().updateView("sinsurstd");
        // Removes every grid row. endInit and the updateView that follows then push the emptied
        // grid to the client.
        model.deleteEntryData("entryentity");
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 将生效日期时间控件值还原老值
     */
    private void setTimeFieldOldValue(String customValue) {
        // An empty customValue means the previous date was null (propertyChangedBsed then sends
        // ""), so there is nothing to restore.
        if (HRStringUtils.isEmpty(customValue)) {
            return;
        }
        this.getModel().beginInit();
        // customValue holds epoch milliseconds as text, for example "1700000000000". It is written
        // inside beginInit/endInit so that restoring the date does not start another date-change
        // round.
        this.getModel().setValue("bsed", new Date(Long.parseLong(customValue)));
        this.getModel().endInit();
        this.getView().updateView("bsed");
    }

    /**
     * 福利类别同一时间段内只能存在一人份参保档案中的福利类别
     */
    public void validateOtherFileInsured(DynamicObject sinSurFile, DynamicObject dynamicObject, int index, List<String> errorMessage) {
        // Looks for another file of the same person index that insures this welfare type within
        // the row's start and end dates, excluding this file by id. A hit adds one message naming
        // the welfare type and that file's number. The index parameter is not read.
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        DynamicObject welfareTypeInsuredFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId,
                dynamicObject.getLong("welfaretypeid"), dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
        if (welfareTypeInsuredFile != null) {
            errorMessage.add(MessageFormat.format(ResManager.loadKDString("\u540c\u65f6\u95f4\u6bb5\u5185\uff0c{0}\u5728\u4eba\u5458\u793e\u4fdd\u6863\u6848\uff1a{1}\u4e2d\u5df2\u53c2\u4fdd\uff0c\u8bf7\u5c06\u53c2\u4fdd\u5f00\u5173\u5173\u95ed\u3002", "SinSurFileStdEdit_1", "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype"), welfareTypeInsuredFile.getString("number")));
        }
    }

    /**
     * 根据选择的日期，加载对应的标准，并且获取标准维度的值及上下限
     *
     * @param newBesd
     * @param currentIndex
     */
    public void setEntryUpperLowerLimit(Date newBesd, int currentIndex) {
        // A negative currentIndex means "all rows" and is used when the header date changes. A row
        // index means only that row. Unlike afterDoOperation, the standard version is chosen once
        // from newBesd and applied to every affected row.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        long personId = sinSurFile.getLong("person.id");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        List<Long> welfareTypeIds = new ArrayList<>(10);
        // Requires a selected standard, because its id picks the version valid on newBesd.
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(newBesd, sinSurStd.getLong("id"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (currentIndex < 0) {
            for (DynamicObject dynamicObject : entryEntity) {
                welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
            }
        } else {
            // Single-row case: the list holds exactly one id. For example, currentIndex 2 gives
            // [id of row 2], so welfareTypeIds.get(0) below is that row's type.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentIndex);
            welfareTypeIds.add(entryRowEntity.getLong("welfaretypeid"));
        }
        Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper.parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion, personId, placeOfWelfareId, newBesd);

        //当生效日期改变时，重新赋值上下限;当前行赋值时，也重新赋值上下限
        if (currentIndex < 0) {
            // A manual counter kept in step with the for-each, because model.setValue needs the
            // row position. The first row is 0, the second 1, and so on.
            int index = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                // Values are set through the model outside any init block, so each of the four
                // assignments can raise its own change event.
                getModel().setValue("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), index);
                getModel().setValue("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), index);
                getModel().setValue("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), index);
                getModel().setValue("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")), index);
                index++;
            }
            // Refreshes only the four limit columns rather than the whole grid.
            this.getView().updateView("entryentity.personalupperlimit");
            this.getView().updateView("entryentity.personallowerlimit");
            this.getView().updateView("entryentity.companyupperlimit");
            this.getView().updateView("entryentity.companylowerlimit");
        } else {
            // Same lookup as the loop, keyed by the single welfare type gathered above, written to
            // the given row only.
            getModel().setValue("personalupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), currentIndex);
            getModel().setValue("personallowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), currentIndex);
            getModel().setValue("companyupperlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), currentIndex);
            getModel().setValue("companylowerlimit", welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeIds.get(0)).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")), currentIndex);

            this.getView().updateView("entryentity.personalupperlimit", currentIndex);
            this.getView().updateView("entryentity.personallowerlimit", currentIndex);
            this.getView().updateView("entryentity.companyupperlimit", currentIndex);
            this.getView().updateView("entryentity.companylowerlimit", currentIndex);
        }
    }

    /**
     * 根据选择的生效日期、查询对应的基数分录，然后获取失效日期
     *
     * @param newEntryBesd
     * @param currentRowIndex
     */
    public void setEntryBsled(Date newEntryBesd, int currentRowIndex) {
        // Takes the welfare type from the row at currentRowIndex and asks for that type's base
        // version in this file that is valid on newEntryBesd.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        //查询
        DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper.querySinSurFileBases(newEntryBesd, entryRowEntity.getLong("welfaretypeid"), sinSurFile);
        //赋值失效日期
        if (sinSurFileBaseVersion != null) {
            // When no base version matches, the row's existing end date is kept. The column is
            // refreshed either way.
            getModel().setValue("entrybsled", sinSurFileBaseVersion.getDate("bsled"), currentRowIndex);
        }
        getView().updateView("entryentity.entrybsled", currentRowIndex);
    }


    /**
     * 参保开关值改变
     *
     * @param changeData
     * @param sinSurFile
     */
    public void insuredPropertyChanged(ChangeData changeData, DynamicObject sinSurFile) {
        // The new switch value is unboxed by the if below, so the change must carry a non-null
        // Boolean.
        Boolean insured = (Boolean) changeData.getNewValue();
        // The row under edit is taken from the client's grid selection, not from the change event.
        int currentRowIndex = getCurrentRowIndex();
        // Turning the switch on first checks for a conflicting file over the row's date range.
        // Only when there is none are the contribution fields enabled according to configuration.
        if (insured) {
            //福利类别同一时间段内只能存在一份参保档案中的福利类别
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long welfareTypeId = dynamicObject.getLong("welfaretypeid");
            DynamicObject insuredSinSurFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"), welfareTypeId, dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
            if (insuredSinSurFile != null) {
                // Marks in the page cache that this change is being reverted. The reverting write
                // below happens inside init, so no second change event fires.
                getPageCache().put("propertyChange", "false");
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("\u540c\u65f6\u95f4\u6bb5\u5185\uff0c\u8be5\u9669\u79cd\u5728\u4eba\u5458\u793e\u4fdd\u6863\u6848\uff1a%s\u4e2d\u5df2\u53c2\u4fdd\uff0c\u4e0d\u53ef\u91cd\u590d\u53c2\u4fdd\u3002", "SinSurFileStdEdit_5", "sit-hcsi-formplugin"), insuredSinSurFile.getString("number")));
                //参保开关需变为false
                this.getModel().beginInit();
                this.getModel().setValue("insured", false, currentRowIndex);
                this.getModel().endInit();
                this.getView().updateView("insured", currentRowIndex);
                return;
            }
            List<Long> welfareTypeIds = new ArrayList<>(10);
            welfareTypeIds.add(welfareTypeId);
            //勾选时，从配置中获取对应字段是否能录入缴费基数
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
            setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap, currentRowIndex, welfareTypeId);
        } else {
            //关闭时，将缴费基数清空，并且让其不可编辑
            this.getModel().setValue("personalcontribution", null, currentRowIndex);
            this.getModel().setValue("companycontribution", null, currentRowIndex);
            getView().setEnable(false, currentRowIndex, "personalcontribution", "companycontribution");
        }
    }

    /**
     * 清空上下缴费基数，主要是指标准更新时，加载了新的标准时候
     *
     * @param currentRowIndex
     */
    public void clearUpperLowerLimit(int currentRowIndex) {
        // Clears the four limits inside an init block so the clearing raises no change events. The
        // row is then refreshed by plain field key.
        getModel().beginInit();
        getModel().setValue("personalupperlimit", null, currentRowIndex);
        getModel().setValue("personallowerlimit", null, currentRowIndex);
        getModel().setValue("companyupperlimit", null, currentRowIndex);
        getModel().setValue("companylowerlimit", null, currentRowIndex);
        getModel().endInit();
        this.getView().updateView("personalupperlimit", currentRowIndex);
        this.getView().updateView("personallowerlimit", currentRowIndex);
        this.getView().updateView("companyupperlimit", currentRowIndex);
        this.getView().updateView("companylowerlimit", currentRowIndex);
    }

    //设置旧值
    public void setOldValue(String filedKey, ChangeData changeData, int index) {
        // The marker is written first because the reverting setValue below is not inside beginInit
        // and can raise its own change. A negative index means a header field; otherwise it is a
        // grid cell in that row.
        getPageCache().put("propertyChange", "false");
        if (index < 0) {
            getModel().setValue(filedKey, changeData.getOldValue());
            this.getView().updateView(filedKey);
        } else {
            getModel().setValue(filedKey, changeData.getOldValue(), index);
            this.getView().updateView(filedKey, index);
        }
    }

    public int getCurrentRowIndex() {
        //获取当前行索引
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Only the first selected row counts: a selection of [3, 5] returns 3. An empty selection
        // returns -1.
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }
        return rowIndexs[0];
    }

    /**
     * 缴费基数舍位操作，注意：会校验长度不可超过11位
     *
     * @param args
     */
    public void roundContribution(BeforeDoOperationEventArgs args) {
        // Runs before an operation. For every insured row and every enabled contribution field
        // that has a rounding rule, the value is rounded in place. The operation is cancelled,
        // with a tip, when a rule cannot be resolved or a rounded value has more than 11 integer
        // digits.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        //分录可能有多行
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        //因为福利类别、开始日期不同，所以可能会需要多次请求标准
        Map<Date, DynamicObject> sinSurStdVersionMap = new HashMap<>(dynamicObjectCollection.size());
        //福利类别
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        //分录的福利类别
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        //需要查询福利配置
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        //查询险种项目维度
        Map<Long, Map<Long, DynamicObject>> insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        // Set when at least one value is rounded, so a single summary tip is shown at the end.
        boolean flag = false;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (!dynamicObject.getBoolean("insured")) {
                continue;
            }
            DynamicObject sinSurStdVersion = getSinSurStdVersion(sinSurStd, sinSurStdVersionMap, dynamicObject);
            if (sinSurStdVersion == null) {
                continue;
            }
            // The person-side version valid on the row's start date. Together with the standard
            // version, it is used when the rounding rule depends on person dimensions.
            DynamicObject sinSurPersonVersion = SinSurFileStdServiceHelper.querySinSurPersonVersion(dynamicObject.getDate("entrybsed"), sinSurFile.getLong("person.id"), placeOfWelfareId);
            long welfareTypeId = dynamicObject.getLong("welfaretypeid");
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                Long insuranceTypeId = mapEntry.getValue();
                // A field is handled only if configuration enables it for this welfare type and an
                // insurance item exists for that type and attribute. The configuration map must
                // have an entry for every row's type and attribute, because the Boolean is
                // unboxed.
                if (welfareTypeInsuranceTypeAttrMap.get(welfareTypeId).get(insuranceTypeId) && insuranceItemMap.get(welfareTypeId) != null && insuranceItemMap.get(welfareTypeId).get(insuranceTypeId) != null) {
                    long insuranceItemId = insuranceItemMap.get(welfareTypeId).get(insuranceTypeId).getLong("id");
                    // Skips fields for which this standard version defines no rounding for the
                    // item.
                    if (SinSurFileStdServiceHelper.isContainsTruncation(sinSurStdVersion, welfareTypeId, insuranceItemId)) {
                        String truncationCode;
                        // When the standard is dimension-based, the rule must come from the person
                        // dimension. An empty code there is a hard failure: the operation is
                        // cancelled and the whole method stops.
                        if (SinSurFileStdServiceHelper.isStdDim(sinSurStdVersion, welfareTypeId)) {
                            //标准维度的舍位规则取个人维度
                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, true, welfareTypeId, insuranceItemId);
                            //如果返回值为空
                            if (HRStringUtils.isEmpty(truncationCode)) {
                                args.setCancel(true);
                                this.getView().showTipNotification(dynamicObject.getString("welfaretype") + "\uff1a" + ResManager.loadKDString("\u65e0\u6cd5\u5339\u914d\u5230\u552f\u4e00\u7684\u53c2\u4fdd\u6807\u51c6\u6570\u636e\uff0c\u53ef\u80fd\u7684\u539f\u56e0\u662f\uff1a1.\u6863\u6848\u7684\u793e\u4fdd\u4eba\u5458\u4fe1\u606f\u4e2d\u672a\u51c6\u786e\u7ef4\u62a4\u53c2\u4fdd\u6807\u51c6\u4e2d\u542f\u7528\u7684\u6807\u51c6\u7ef4\u5ea6\u5b57\u6bb5\u503c  2.\u793e\u4fdd\u4eba\u5458\u4fe1\u606f\u7684\u751f\u6548\u65e5\u671f\u665a\u4e8e\u8be5\u9669\u79cd\u57fa\u6570\u5206\u5f55\u4e2d\u7684\u751f\u6548\u65e5\u671f", "SinSurFileStdEdit_9", "sit-hcsi-formplugin"));
                                return;
                            }
                        } else {
                            // For standards that are not dimension-based, an empty code is not an
                            // error; the field is simply left unrounded.
                            truncationCode = SinSurFileStdServiceHelper.getTruncationCode(sinSurPersonVersion, sinSurStdVersion, false, welfareTypeId, insuranceItemId);
                        }
                        if (HRStringUtils.isNotEmpty(truncationCode)) {
                            flag = true;
                            //将值进行舍位
                            BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(dynamicObject.getBigDecimal(mapEntry.getKey()), truncationCode);
                            //进行长度校验
                            String[] split = bigDecimalValue.toString().split("\\.");
                            if (split[0].length() > 11) {
                                args.setCancel(true);
                                String insuranceTypeName;
                                // An insurance type id of 1010 picks the resource label
                                // SinSurFileStdEdit_11. Any other id picks SinSurFileStdEdit_12.
                                if (insuranceTypeId == 1010L) {
                                    insuranceTypeName = ResManager.loadKDString("\u4e2a\u4eba\u7f34\u8d39\u57fa\u6570", "SinSurFileStdEdit_11", "sit-hcsi-formplugin");
                                } else {
                                    insuranceTypeName = ResManager.loadKDString("\u5355\u4f4d\u7f34\u8d39\u57fa\u6570", "SinSurFileStdEdit_12", "sit-hcsi-formplugin");
                                }
                                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("{0}\u7684{1}\u8d85\u51fa\u7cfb\u7edf\u9650\u5236\u6700\u5927\u957f\u5ea611\u4f4d\uff0c\u8f93\u5165\u5931\u8d25\u3002", "SinSurFileStdEdit_10", "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype"), insuranceTypeName));
                                // Rows already rounded earlier in this call stay rounded in the
                                // model even though the operation is cancelled here.
                                return;
                            }
                            // Writes the rounded value straight into the row entity without a
                            // change event.
                            dynamicObject.set(mapEntry.getKey(), bigDecimalValue);
                        }
                    }
                }
            }
        }
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u6839\u636e\u53c2\u4fdd\u6807\u51c6\u4e2d\u8bbe\u7f6e\u7684\u820d\u4f4d\u65b9\u5f0f\u5904\u7406\u5404\u9669\u79cd\u57fa\u6570\u3002", "SinSurFileStdEdit_6", "sit-hcsi-formplugin"));
        }
    }

    /**
     * 根据生效日期获取参保标准
     *
     * @param sinSurStd
     * @param sinSurStdVersionMap
     * @param dynamicObject
     * @return
     */
    private DynamicObject getSinSurStdVersion(DynamicObject sinSurStd, Map<Date, DynamicObject> sinSurStdVersionMap, DynamicObject dynamicObject) {
        // Cache keyed by start date. A null version is stored too, but a later get still returns
        // null, so that date is queried again.
        DynamicObject sinSurStdVersion = sinSurStdVersionMap.get(dynamicObject.getDate("entrybsed"));
        if (sinSurStdVersion == null) {
            sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(dynamicObject.getDate("entrybsed"), sinSurStd.getLong("id"));
            sinSurStdVersionMap.put(dynamicObject.getDate("entrybsed"), sinSurStdVersion);
        }
        return sinSurStdVersion;
    }

    /**
     * 校验操作
     *
     * @param args
     */
    public boolean validate(BeforeDoOperationEventArgs args) {
        //获取当前页面数据
        DynamicObject dataEntity = getModel().getDataEntity();
        // Returns true when the operation must stop, either because of blocking errors or because
        // a "continue?" confirm was opened. It returns false only when every check passes.
        Date bsled = dataEntity.getDate("bsled");
        // A start date after a set end date blocks the operation at once. The start date must be
        // present whenever an end date is.
        if (bsled != null && dataEntity.getDate("bsed").after(bsled)) {
            //生效时间 大于失效时间，操作无效
            this.getView().showTipNotification(ResManager.loadKDString("\u751f\u6548\u65f6\u95f4\u4e0d\u80fd\u5927\u4e8e\u5931\u6548\u65f6\u95f4\u3002", "SinSurFileStdEdit_8", "sit-sitbs-formplugin"));
            return true;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        //分录可能有多行
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        //福利类别
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        //分录的福利类别
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        //从配置中获取对应字段是否能录入缴费基数
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        //错误信息
        List<String> errorMessage = new ArrayList<>(10);
        // Must-input is checked only on insured rows. The cross-file check runs only if
        // validateMustInput reports no errors. Because that method reports on the whole shared
        // list, once any earlier row fails, later rows skip their cross-file check.
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            //必填校验通过后，校验福利类别是否已经存在其余档案中
            if (dynamicObject.getBoolean("insured") && !validateMustInput(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage)) {
                validateOtherFileInsured(sinSurFile, dynamicObject, index, errorMessage);
            }
        }
        if (errorMessage.size() > 0) {
            // Several errors open the operation-result form listing them all. A single error is
            // shown as a tip instead.
            if (errorMessage.size() > 1) {
                FormOperate formOperate = ((FormOperate) args.getSource());
                FormShowParameter operationResultsParameter = SITShowFormServiceHelper.getOperationResultParameter(formOperate.getOperateName().getLocaleValue(), ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\uff1a", "SinSurFileStdEdit_4", "sit-sitbs-formplugin"), errorMessage);
                getView().showForm(operationResultsParameter);
            } else {
                this.getView().showTipNotification(errorMessage.get(0));
            }
            //校验不通过时，重新设置分录字段的可编辑状态
            for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(index);
                setWelfareTypeInsuranceTypeAttrEnable(dynamicObject.getBoolean("insured"), welfareTypeInsuranceTypeAttrMap, index, dynamicObject.getLong("welfaretypeid"));
                //生效时间不可编辑。
                getView().setEnable(false, index, "entrybsed");
            }
            getView().updateView("entryentity");
            // Always true at this point, since the enclosing branch runs only when errors exist.
            return errorMessage.size() > 0;
        }
        //缴费基数不可超过上下限
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (!dynamicObject.getBoolean("insured")) {
                continue;
            }
            validateCompliance(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage);
        }
        if (errorMessage.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String msg : errorMessage) {
                stringBuilder.append(msg).append('\n');
            }
            stringBuilder.append(ResManager.loadKDString("\u662f\u5426\u7ee7\u7eed\uff1f", "SinSurFileStdEdit_3", "sit-hcsi-formplugin"));
            FormOperate formOperate = ((FormOperate) args.getSource());
            String operateKey = formOperate.getOperateKey();
            // The limit violations are non-blocking. The operation key is used as the callback id
            // so the confirm answer can be tied back to the operation that raised it.
            getView().showConfirm("", stringBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(operateKey, this));
        }
        return errorMessage.size() > 0;
    }

    /**
     * 校验是否合规,判断输入值是否超出上下限
     *
     * @param welfareTypeInsuranceTypeAttrMap
     * @param dynamicObject
     * @param errorMessage
     */
    private void validateCompliance(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject, List<String> errorMessage) {
        // For each contribution field that configuration enables, the value is compared with its
        // row's upper and lower limits. For example, upper "20000" and a value of 25000 gives
        // compareTo > 0, which adds an "exceeds upper" message.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                String key = mapEntry.getKey();
                // Keys other than the two contribution fields leave both limits empty, so they are
                // never compared.
                String ppperLimit = "";
                String lowerLimit = "";
                String typeName = "";
                BigDecimal source = dynamicObject.getBigDecimal(key);
                if (HRStringUtils.equals(key, "personalcontribution")) {
                    ppperLimit = dynamicObject.getString("personalupperlimit");
                    lowerLimit = dynamicObject.getString("personallowerlimit");
                    typeName = ResManager.loadKDString("\u4e2a\u4eba", "SinSurFileStdEdit_14", "sit-hcsi-formplugin");
                } else if (HRStringUtils.equals(key, "companycontribution")) {
                    ppperLimit = dynamicObject.getString("companyupperlimit");
                    lowerLimit = dynamicObject.getString("companylowerlimit");
                    typeName = ResManager.loadKDString("\u5355\u4f4d", "SinSurFileStdEdit_13", "sit-hcsi-formplugin");
                }
                // An empty limit means no bound on that side. Limits are stored as text and parsed
                // into BigDecimal only when present.
                if (HRStringUtils.isNotEmpty(ppperLimit) && (source.compareTo(new BigDecimal(ppperLimit)) > 0)) {
                    //缴费基数不可超过上限
                    IDataEntityProperty iDataEntityProperty = properties.get(key);
                    // The first placeholder is the welfare type name joined with the field's
                    // display name. The second is the personal or company label chosen above.
                    errorMessage.add(MessageFormat.format(ResManager.loadKDString("\u201c{0}\u201d\u8d85\u51fa{1}\u7f34\u8d39\u57fa\u6570\u4e0a\u9650\u3002", "SinSurFileStdEdit_2", "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype") + iDataEntityProperty.getDisplayName().getLocaleValue(), typeName));
                }
                if (HRStringUtils.isNotEmpty(lowerLimit) && (source.compareTo(new BigDecimal(lowerLimit)) < 0)) {
                    //缴费基数不可小于下限
                    IDataEntityProperty iDataEntityProperty = properties.get(key);
                    errorMessage.add(MessageFormat.format(ResManager.loadKDString("\u201c{0}\u201d\u4f4e\u4e8e{1}\u7f34\u8d39\u57fa\u6570\u4e0b\u9650\u3002", "SinSurFileStdEdit_7", "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype") + iDataEntityProperty.getDisplayName().getLocaleValue(), typeName));
                }
            }
        }
    }

    /**
     * 校验是否为空
     *
     * @param welfareTypeInsuranceTypeAttrMap
     * @param dynamicObject
     * @param errorMessage
     * @return
     */
    private boolean validateMustInput(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject, List<String> errorMessage) {
        // Adds one message for each enabled contribution field that is empty. The return value
        // reflects the whole shared list, not just this row.
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        DataEntityPropertyCollection entityProperties = dynamicObject.getDynamicObjectType().getProperties();
        //可编辑但值为空时
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            // Enabled means the Boolean configured for this welfare type and attribute. Disabled
            // fields may stay empty.
            if (insuranceTypeAttrMap.get(mapEntry.getValue()) && dynamicObject.getBigDecimal(mapEntry.getKey()) == null) {
                errorMessage.add(MessageFormat.format(ResManager.loadKDString("{0}\u7684{1}\u672a\u586b\u5199\u3002", "SinSurFileStdEdit_0", "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype"), entityProperties.get(mapEntry.getKey()).getDisplayName().getLocaleValue()));
            }
        }
        return errorMessage.size() > 0;
    }


    /**
     * 参保档案-添加一页基数签(默认的标准数据)
     *
     * @param sinSurStd
     */
    public void createEntryData(DynamicObject sinSurStd) {
        // Without a standard, only a tip is shown and the grid is left unchanged.
        if(sinSurStd == null){
            this.getView().showTipNotification(ResManager.loadKDString("\u6b64\u6863\u6848\u5728\u8be5\u751f\u6548\u65e5\u671f\u65e0\u53ef\u7528\u7684\u53c2\u4fdd\u6807\u51c6\uff0c\u8bf7\u5148\u7ef4\u62a4\u53c2\u4fdd\u5355\u4f4d\u5173\u8054\u7684\u53c2\u4fdd\u6807\u51c6\u3002", "FileSinSurStdAddNewEdit_1", "sit-hcsi-formplugin"));
            return;
       }
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        // Every new row starts on the header start date, and the standard version is the one valid
        // on that date.
        Date entryDate = dataEntity.getDate("bsed");
        //获取参保标准版本
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(entryDate, sinSurStd.getLong("id"));

        //批量填充列表
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are rebuilt inside an init block: existing rows are deleted and new ones are added
        // in a single batch, so no per-cell change events fire.
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = getTableValueSetter();

        //福利类别信息
        List<DynamicObject> welfareTypes = new ArrayList<>(stdentryentity.size());
        //福利类别ids
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        // Row order follows the standard's own entry order. So each row's position equals this
        // loop's index, which the enable calls below rely on before the rows exist.
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            welfareTypes.add(welfareType);
            welfareTypeIds.add(welfareType.getLong("id"));
        }
        //人员信息
        long personId = sinSurFile.getLong("person.id");
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        //从配置中获取对应字段是否能录入缴费基数
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        //标准参数化
        Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = SinSurFileStdServiceHelper.parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion, personId, placeOfWelfareId, entryDate);
        int index = 0;
        for (DynamicObject welfareType : welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");
            //确认是否同一时间段内只能存在一人份参保档案中的福利类别
            boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId, welfareTypeId, entryDate, null) == null;
            //福利类别名称、福利类别ID、生效日期、失效日期、参保开关、个人缴费、单位缴费、说明、缴费基数上下限
            entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId, entryDate, SinSurFileStdServiceHelper.generateBsledDate(), insured, null, null, null, welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit"))});

            //设置未参保福利类别。缴费基数、分摊设置不可选。
            this.setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            // The per-row start date is never editable on the grid; it always follows the header
            // date.
            this.getView().setEnable(false, index, "entrybsed");
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * 基数分录批量填充的字段
     *
     * @return
     */
    public TableValueSetter getTableValueSetter() {
        // The order of the addField calls fixes the order of each addRow array. createHisEntryData
        // appends "entryboid" and "entrypkvalue" as the 13th and 14th columns.
        TableValueSetter entry = new TableValueSetter();
        //福利类别名称、福利类别ID、生效日期、失效日期、参保开关、个人缴费、单位缴费、说明、缴费基数上下限
        entry.addField("welfaretype");
        entry.addField("welfaretypeid");
        entry.addField("entrybsed");
        entry.addField("entrybsled");
        entry.addField("insured");
        entry.addField("personalcontribution");
        entry.addField("companycontribution");
        entry.addField("entrydescription");
        entry.addField("personalupperlimit");
        entry.addField("personallowerlimit");
        entry.addField("companyupperlimit");
        entry.addField("companylowerlimit");
        return entry;
    }

    /**
     * 根据参保开关、福利类别参数化 缴费基数和分摊 是否启用
     * 如果参保开关为关则缴费基数、分摊不可选
     *
     * @param insured  参保开关
     * @param index    分录索引
     * @param welfareTypeId 福利类别id
     */
    public void setWelfareTypeInsuranceTypeAttrEnable(boolean insured, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, int index, long welfareTypeId) {
        // When insured, each contribution cell takes its configured Boolean. When not insured,
        // every cell is disabled. The configuration map must contain this welfare type.
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {

            if (insured) {
                this.getView().setEnable(insuranceTypeAttrMap.get(mapEntry.getValue()), index, new String[]{mapEntry.getKey()});
            } else {
                this.getView().setEnable(false, index, new String[]{mapEntry.getKey()});
            }
        }
    }

    /**
     * 参保档案-基数分录新增一页签(新版)
     */
    public void createHisEntryData() {
        // Rebuilds the rows for the current standard while keeping the values saved earlier. The
        // cached "originalData" must be present, because it is read without a null check.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        // Records in the page cache that the standard was changed on this page.
        getPageCache().put("sinsurstdchange", "true");

        IDataModel dataModel = getModel();
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        //获取原始数据
        FileSinSurStdVo originalData = getOriginalData();
        Date entryBsedDate = dataEntity.getDate("bsed");
        Date entryBsledDate = dataEntity.getDate("bsled");
        Boolean isHisPage = (Boolean) getView().getFormShowParameter().getCustomParam("ishispage");
        //历史页面中参保标准变更时，失效日期重新计算
        if (!originalData.getSinSurStdId().equals(sinSurStd.getLong("id")) && isHisPage != null && isHisPage) {
            //设置失效时间
            entryBsledDate = genEntryBsledDate(sinSurFile, sinSurStd, entryBsedDate, originalData);
            setBsled(entryBsledDate);
        }

        //批量填充列表
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = getTableValueSetter();
        // These extra columns are filled only for rows carried over from the original data, both
        // with the saved base's primary key. New rows supply just the first 12 values.
        entry.addField("entryboid");
        entry.addField("entrypkvalue");
        //基数分录id
        Map<Long, FileSinSurBaseVo> fileSinSurBaseMap = originalData.getFileSinSurBaseVos();
        //福利类别id
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        //分录的福利类别
        for (DynamicObject dynamicObject : stdentryentity) {
            welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }
        Long placeOfWelfareId = SinSurFileStdServiceHelper.queryPlaceOfWelfareId(sinSurFile.getLong("welfarepayer.id"));
        //从配置中获取对应字段是否能录入缴费基数
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        int index = 0;
        for (DynamicObject dynamicObject : stdentryentity) {
            //福利类别
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            long welfareTypeId = welfareType.getLong("id");
            //标准参数化
            Map<Long, Map<Long, String>> welfareTypeInsuranceTypeSystemValueMap = getWelfareTypeInsuranceTypeSystemValue(sinSurStd, dataEntity, welfareTypeId, sinSurFile.getLong("person.id"), placeOfWelfareId);
            FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseMap.get(welfareTypeId);
            if (fileSinSurBaseVo != null) {
                // Carried-over contributions come as text from the saved base, and an empty string
                // becomes null.
                Map<String, String> insuranceTypeAttrValueMap = getInsuranceTypeAttrValue(fileSinSurBaseVo);
                //参保开关
                boolean insured = fileSinSurBaseVo.getInsured();
                //同时间段内福利类别已被其余档案参保时，参保开关为未参保
                if (insured) {
                    // A saved row stays insured only if no other file now covers this type from
                    // the start date. Losing insured status also drops its contributions and
                    // description.
                    insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"), welfareTypeId, entryBsedDate, null) == null;
                }
                //福利类别名称、福利类别ID、生效日期、失效日期、参保开关、个人缴费、单位缴费、说明、缴费基数上下限、基数分录id
                entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId, entryBsedDate, entryBsledDate, insured, insured ? (HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("personalcontribution")) ? null : insuranceTypeAttrValueMap.get("personalcontribution")) : null, insured ? (HRStringUtils.isEmpty(insuranceTypeAttrValueMap.get("companycontribution")) ? null : insuranceTypeAttrValueMap.get("companycontribution")) : null, insured ? fileSinSurBaseVo.getDescription() : null, welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit")), fileSinSurBaseVo.getPkValue(), fileSinSurBaseVo.getPkValue()});
                //后续附加事件
                SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent = new SinSurFileBaseAddPageAttributeEvent(entry, HRDynamicObjectUtils.convertDynamicObjectToMap(SinSurFileStdImportServiceHelper.querySinSurFileBase(welfareTypeId, sinSurFile)), index);
                SinSurFileStdServiceHelper.tableValueSetterAddAttribute(sinSurFileBaseAddPageAttributeEvent);
                if (insured) {
                    this.setWelfareTypeInsuranceTypeAttrEnable(true, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
                } else {
                    // Same effect as setWelfareTypeInsuranceTypeAttrEnable with insured false:
                    // every contribution cell on the row is locked.
                    for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                        this.getView().setEnable(false, index, new String[]{mapEntry.getKey()});
                    }
                }
            } else {
                //确认是否同一时间段内只能存在一人份参保档案中的福利类别
                boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"), welfareTypeId, entryBsedDate, null) == null;
                //福利类别名称、福利类别ID、生效日期、失效日期、参保开关、个人缴费、单位缴费、说明、缴费基数上下限
                entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId, entryBsedDate, entryBsledDate, insured, null, null, null, welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personalupperlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("personallowerlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companyupperlimit")), welfareTypeInsuranceTypeSystemValueMap.get(welfareTypeId).get(SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.get("companylowerlimit"))});
                this.setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap, index, welfareTypeId);
            }
            this.getView().setEnable(false, index, "entrybsed");
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        getView().updateView("entryentity");
        IPageCache pageCache = this.getPageCache();
        // Stores the original data back so a later call or getOriginalData finds it unchanged.
        pageCache.put("originalData", SerializationUtils.toJsonString(originalData));
    }

    /**
     * 标准参数化
     *
     * @param sinSurStd
     * @param dataEntity
     * @param welfareTypeId
     * @param personId
     * @param placeOfWelfareId
     * @return
     */
    public Map<Long, Map<Long, String>> getWelfareTypeInsuranceTypeSystemValue(DynamicObject sinSurStd, DynamicObject dataEntity, long welfareTypeId, long personId, Long placeOfWelfareId) {
        List<Long> welfareTypeIds = new ArrayList<>(10);
        welfareTypeIds.add(welfareTypeId);
        Date bsed;
        // In view status the standard is evaluated as of now. Otherwise it is evaluated on the
        // header start date.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            bsed = new Date();
        } else {
            bsed = dataEntity.getDate("bsed");
        }
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(bsed, sinSurStd.getLong("id"));
        return SinSurFileStdServiceHelper.parseSinSurStd(welfareTypeIds, SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP, sinSurStdVersion, personId, placeOfWelfareId, bsed);
    }

    /**
     * 获取变更参保日期的原始数据
     *
     * @return
     */
    public FileSinSurStdVo getOriginalData() {
        IPageCache pageCache = this.getPageCache();
        String originalData = pageCache.get("originalData");
        // Returns null when nothing was cached under "originalData".
        if (HRStringUtils.isEmpty(originalData)) {
            return null;
        }
        return SerializationUtils.fromJsonString(originalData, FileSinSurStdVo.class);
    }

    /**
     * 设置变更后的失效时间
     *
     * @return
     */
    public Date genEntryBsledDate(DynamicObject sinSurFile, DynamicObject sinsurstd, Date newBesd, FileSinSurStdVo originalData) {
        // Example: the stored version starts on day 10 and the new start is day 5. With a
        // different standard the end becomes day 9; with the same standard the stored end is kept.
        // With no stored version the end is one day before the original start.
        Date entryBsledDate;
        DynamicObject dbSinSurFileStdVersion = getSourceVersion(sinSurFile, newBesd);
        if (dbSinSurFileStdVersion != null) {
            // Only a new start strictly before the stored version's start can shorten the end
            // date. A start on or after it keeps the stored end.
            if (newBesd.compareTo(dbSinSurFileStdVersion.getDate("bsed")) < 0) {
                //更新前后的参保标准相同，则失效时间取原参保失效时间，若不同，取原参保开始时间-1天
                if (sinsurstd != null && sinsurstd.getLong("id") != dbSinSurFileStdVersion.getLong("sinsurstd.id")) {
                    entryBsledDate = SITDateTimeUtils.addDay(dbSinSurFileStdVersion.getDate("bsed"), -1L);
                } else {
                    entryBsledDate = dbSinSurFileStdVersion.getDate("bsled");
                }
            } else {
                entryBsledDate = dbSinSurFileStdVersion.getDate("bsled");
            }
        } else {
            entryBsledDate = SITDateTimeUtils.addDay(originalData.getBsed(), -1L);
        }
        return entryBsledDate;
    }

    /**
     * 获取源数据库版本记录
     *
     * @param sinSurFile
     * @param newBesd
     * @return
     */
    public DynamicObject getSourceVersion(DynamicObject sinSurFile, Date newBesd) {
        // Loads all base-standard records of the file and lets the service pick the one that
        // applies to newBesd. Returns null when the query itself gives null.
        List<DynamicObject> sinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFile);
        if (sinSurFileStds != null) {
            return SinSurFileStdServiceHelper.getSourceVersion(newBesd, sinSurFileStds);
        }
        return null;
    }

    /**
     * 为失效时间赋值
     *
     * @param bsled 失效时间
     */
    public void setBsled(Date bsled) {
        //失效时间 不设为脏数据，影响保存
        getModel().beginInit();
        this.getModel().setValue("bsled", bsled);
        getView().updateView("bsled");
        getModel().endInit();
        getModel().setDataChanged(false);
    }

    /**
     * 险种项目：险种类别 个人 单位分摊
     *
     * @param dynamicObject
     * @return
     */
    public Map<String, String> getInsuranceTypeAttrValue(DynamicObject dynamicObject) {

        // Walks the record's "entryentity" rows and keeps "numvalue" for each row whose
        // "insuranceprop" id matches a configured attribute. If two rows match the same field, the
        // later one wins.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.size());
        for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                if (mapEntry.getValue().equals(entryDynamicObject.getDynamicObject("insuranceprop").getLong("id"))) {
                    insuranceTypeAttrValueMap.put(mapEntry.getKey(), entryDynamicObject.getString("numvalue"));
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * 险种项目：险种类别 个人 单位分摊
     *
     * @param fileSinSurBaseVo
     * @return
     */
    public Map<String, String> getInsuranceTypeAttrValue(FileSinSurBaseVo fileSinSurBaseVo) {
        // Same mapping as the overload above, but read from the cached value objects instead of a
        // data entity.
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.size());
        List<SinSurBaseVo> sinSurBases = fileSinSurBaseVo.getSinSurBases();
        for (SinSurBaseVo sinSurBase : sinSurBases) {
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                if (mapEntry.getValue().equals(sinSurBase.getInsurancePropId())) {
                    insuranceTypeAttrValueMap.put(mapEntry.getKey(), sinSurBase.getNumValue());
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * 参保标准查询时前过滤
     *
     * @param beforeF7SelectEvent
     */
    public void beforeSinSurStdSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // One-shot skip: right after a date-change confirm has been opened, the next lookup is
        // cancelled and the flag is consumed.
        if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChangedConfirm"))) {
            getPageCache().remove("propertyChangedConfirm");
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        //生效时间
        Date bsed = dataEntity.getDate("bsed");
        // No standards can be offered without a start date, because availability is checked on
        // that date.
        if (bsed == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7ef4\u62a4\u751f\u6548\u65e5\u671f\u3002", "SinSurFileStdEdit_15", ""));
            beforeF7SelectEvent.setCancel(true);
        } else {
            //按参保单位、生效日期、组织过滤出可用的参保标准
            DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
            IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
            // Limits the standards to those the file's organisation may use, and then to the
            // file's payer and the start date.
            QFilter orgQFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", sinSurFile.getLong("org.id"));
            List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper.querySinSurStd(bsed, sinSurFile.getLong("welfarepayer.id"), orgQFilter);
            // Only a null result is treated as "no standard available". Any non-null list, even an
            // empty one, is turned into an id filter.
            if (sinSurStds == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6b64\u6863\u6848\u5728\u8be5\u751f\u6548\u65e5\u671f\u65e0\u53ef\u7528\u7684\u53c2\u4fdd\u6807\u51c6\uff0c\u8bf7\u5148\u7ef4\u62a4\u53c2\u4fdd\u5355\u4f4d\u5173\u8054\u7684\u53c2\u4fdd\u6807\u51c6\u3002", "SinSurFileStdEdit_16", ""));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> sinSurStdIds = new ArrayList<>(sinSurStds.size());
            for (DynamicObject sinSurStd : sinSurStds) {
                sinSurStdIds.add(sinSurStd.getLong("id"));
            }
            QFilter sinSurStdIdsFilter = new QFilter("id", "in", sinSurStdIds);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Restricts the lookup list to exactly the ids found.
            listShowParameter.getListFilterParameter().setFilter(sinSurStdIdsFilter);
        }
    }

    /**
     * 显示确认框
     *
     * @param actionId
     * @param title
     * @param messages
     * @param customValue
     */
    public void showConfirm(String actionId, String title, String messages, String customValue) {
        // With an empty customValue the confirm carries no custom value. Otherwise the value
        // travels with the dialog and returns through getCustomVaule in the callback.
        if (HRStringUtils.isEmpty(customValue)) {
            getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(actionId, this));
        } else {
            getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(actionId, this), new HashMap(2), customValue);
        }
    }


    /**
     * 生效日期改变
     *
     * @param changeData
     * @param dataEntity
     */
    public void propertyChangedBsed(ChangeData changeData, DynamicObject dataEntity) {
        // Handles a change of the header start date. A cleared date is reverted. With a standard
        // already chosen, a confirm is asked for. Otherwise a matching standard may be filled in
        // automatically.
        Date newBsed = (Date) changeData.getNewValue();
        Date oldBsed = (Date) changeData.getOldValue();
        // Clearing the start date is not allowed. The old value is put back outside init after the
        // "propertyChange" marker is set.
        if (newBsed == null) {
            getPageCache().put("propertyChange", "false");
            //值变为空时还原旧值
            this.getModel().setValue("bsed", oldBsed);
            getView().updateView("bsed");
            return;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        //修改生效日期，若参保标准已维护，需确认后清空界面分录信息
        if (sinSurStd != null) {
            // The old date goes into the confirm as epoch milliseconds so setTimeFieldOldValue can
            // restore it if the user cancels. A null old date sends "", and then nothing is
            // restored.
            String oldBsedTime = oldBsed != null ? oldBsed.getTime() + "" : "";
            //弹出确认框，取消时还原旧的生效日期
            showConfirm(CHANGE_BSED, ResManager.loadKDString("\u53d8\u66f4\u751f\u6548\u65e5\u671f\uff0c\u9700\u91cd\u65b0\u9009\u62e9\u53c2\u4fdd\u6807\u51c6\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SinSurFileStdAddNewEdit_1", "sit-hcsi-formplugin"), "", oldBsedTime);
            // Set right after the dialog opens, so beforeSinSurStdSelect cancels the one lookup
            // that could open at the same time. confirmCallBack clears it.
            getPageCache().put("propertyChangedConfirm", "true");
        } else {
            Boolean isHisPage = (Boolean) getView().getFormShowParameter().getCustomParam("ishispage");
            //历史数据在此处修改不自动填充标准
            if (isHisPage == null || !isHisPage) {
                IBaseDataService baseDataService = (IBaseDataService) getModel().getService(IBaseDataService.class);
                QFilter orgQFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", sinSurFile.getLong("org.id"));
                List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper.querySinSurStd(newBsed, sinSurFile.getLong("welfarepayer.id"), orgQFilter);
                if (sinSurStds != null && sinSurStds.size() == 1) {
                    getModel().setValue("sinsurstd", sinSurStds.get(0));
                    getView().updateView("sinsurstd");
                }
            }
        }
    }

    /**
     * 标准改变
     *
     * @param changeData
     * @param actionId
     * @return true 表示事件不需要拦截、false 拦截事件
     */
    public boolean propertyChangedSinSurStd(ChangeData changeData, String actionId) {
        // Returns true when the change may stand and false when a confirm now decides it. New
        // standard with an old one: confirm. New standard without an old one: build the rows.
        // Cleared after an accepted date change: clear. Cleared otherwise: confirm the deletion.
        DynamicObject oldSinSurStd = (DynamicObject) changeData.getOldValue();
        DynamicObject selectSinSurStd = (DynamicObject) changeData.getNewValue();
        if (selectSinSurStd != null) {
            //有旧值时需确认，无旧值时直接生成分录
            if (oldSinSurStd != null) {
                //切换参保标准会刷新福利类别、险种类别，所以需要确认
                showConfirm(actionId, ResManager.loadKDString("\u5207\u6362\u53c2\u4fdd\u6807\u51c6\uff0c\u4f1a\u5237\u65b0\u9669\u79cd\u7ed3\u6784\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SinSurFileStdAddNewEdit_2", "sit-hcsi-formplugin"), "", oldSinSurStd.getString("id"));
                return false;
            } else {
                //标准页面 切换
                if (HRStringUtils.equals(actionId, HIS_CHANGE_SIN_SUR_STD)) {
                    createHisEntryData();
                } else if (HRStringUtils.equals(actionId, CHANGE_SIN_SUR_STD)) {
                    createEntryData(selectSinSurStd);
                }
                return true;
            }
        } else if (HRStringUtils.isNotEmpty(getPageCache().get(CHANGE_BSED))) {
            //生效日期变更已确认，清空页面数据
            getPageCache().remove(CHANGE_BSED);
            clearData();
            return true;
        } else if (oldSinSurStd != null) {
            //删除参保标准时需确认，取消时还原原始值
            showConfirm(DELETE_SIN_SUR_STD, ResManager.loadKDString("\u5220\u9664\u53c2\u4fdd\u6807\u51c6\uff0c\u4f1a\u6e05\u7a7a\u9669\u79cd\u57fa\u6570\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "SinSurFileStdAddNewEdit_3", "sit-hcsi-formplugin"), "", oldSinSurStd.getString("id"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 清除参保标准
     *
     * @param messageBoxClosedEvent
     */
    public void deleteSinSurStd(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes empties the standard and the grid. Otherwise the "propertyChange" marker is set and
        // the standard is restored from the id carried as the dialog's custom value.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            clearData();
        } else {
            //未确认删除，将标准还原为历史值
            getPageCache().put("propertyChange", "false");
            this.getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
            getView().updateView("sinsurstd");
        }
    }
}
