/*
 * Handles the list operations on calculated social-insurance detail rows ("hcsi_calperson"):
 * adjusting and viewing adjustment data, importing and exporting it, exporting details, delete,
 * audit and unaudit, push and withdraw, switching the display scheme, and the recalculation check.
 * beforeDoOperation dispatches on the operate key and usually cancels the platform operation so it
 * can do the work itself, opening a follow-up form or running a service. Each operation in the
 * lock-key sets holds a task mutex lock. Every path that ends without a follow-up form calls
 * releaseSocialTaskMutexLock; forms opened with a close callback release or continue in
 * closedCallBack. Confirmations come back through confirmCallBack, which re-invokes the operation
 * with a flag variable so the second pass skips the prompt. Most steps read the page's "taskId"
 * custom parameter, resolved by getCalTaskId.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalPersonCheckThread;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

public class CalPersonOpList extends AbstractCalOperationList {
    private static final Log log = LogFactory.getLog(CalPersonOpList.class);
    /**
     * Operate key for opening the adjustment form; the same key names the lock released when that
     * form closes or the adjustment is refused.
     */
    private static final String DO_ADJUST_DATA_OP = "donothing_adjustdetail";
    private static final String VIEW_ADJUST_DATA_OP = "donothing_viewadjust";
    private static final String VIEW_ADJUSTDATA_OP = "donothing_viewadjustdata";
    /**
     * Serves as an operate key, as the close-callback action id and as the lock operation released
     * in couldAdjustData and closedCallBack.
     */
    private static final String IMPORT_ADJUST_DATA_OP = "import_adjustdata";
    /**
     * Serves as both the operate key and the close-callback id of the display scheme picker, so
     * closedCallBack can route the picked scheme to reloadPage.
     */
    private static final String CHANGE_DISPLAYSCHEMA = "donothing_changedisplaysch";

    /**
     * Operations that are mutually exclusive on the same calculation task.
     */
    @Override
    public Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        // Adds to the superclass set instead of replacing it, so inherited mutex entries stay in
        // force; the same nine operations are added in beforeOperationGetLockKey.
        Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey = super.operationMutexLockKey();
        operationMutexLockKey.add(SocialOperationEnum.OP_ADJUSTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
        operationMutexLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationMutexLockKey.add(SocialOperationEnum.OP_DELETE);
        operationMutexLockKey.add(SocialOperationEnum.OP_PUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNPUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_CAL_PERSON_RECAL);
        return operationMutexLockKey;
    }

    /**
     * Operations that acquire the task lock before they run.
     */
    @Override
    public Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        // queryOpTaskIdsAndAddToOp also reads this set, to decide whether the ids of the tasks to
        // lock go into the operation option.
        Set<Enum<? extends ISocialOperationEnum>> operationGetLockKey = super.beforeOperationGetLockKey();
        operationGetLockKey.add(SocialOperationEnum.OP_ADJUSTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
        operationGetLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_DELETE);
        operationGetLockKey.add(SocialOperationEnum.OP_PUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UNPUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_CAL_PERSON_RECAL);
        return operationGetLockKey;
    }

    @Override
    public Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        // Resolves operate keys against SocialOperationEnum only; a key with no match there cannot
        // be found in either lock-key set.
        return ISocialOperationEnum.getSocialOperationEnum(Collections.singletonList(SocialOperationEnum.class), operateKey);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before super.beforeDoOperation so that "toOpTaskIds" is already in the operation
        // option when the superclass handles the event.
        queryOpTaskIdsAndAddToOp(args);
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = this.getView();

        // Built from the rows the operation carries; it is empty when nothing is selected, which
        // the export_adjustdata branch treats as "the whole task".
        List<Long> detailIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());

        // tasks locked for this operation; a mutex operation without locked tasks is skipped
        List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
        // A missing "isMutexOp" variable counts as "0", so the guard below only applies when it
        // was set to "1".
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        // Returning here leaves args uncancelled, so the outcome is whatever the superclass
        // already decided.
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        // Most branches cancel the platform operation and work here. IMPORT_ADJUST_DATA_OP,
        // export_adjustdata and CHANGE_DISPLAYSCHEMA let it proceed unless a check fails, and so
        // does the confirmed second pass of donothing_delete.
        switch (operateKey) {
            case DO_ADJUST_DATA_OP:
                args.setCancel(true);
                // adjustDataInViewPage either opens the modal adjustment form, whose close
                // releases the lock, or releases the lock itself.
                this.adjustDataInViewPage(args, operateKey);
                break;
            case VIEW_ADJUST_DATA_OP:
                args.setCancel(true);
                viewAdjustedData();
                break;
            case IMPORT_ADJUST_DATA_OP:
                // couldAdjustData releases the import lock and logs the failure itself, so this
                // branch only has to cancel.
                boolean couldAdjustData = this.couldAdjustData();
                if (!couldAdjustData) {
                    args.setCancel(true);
                }
                break;
            case "export_adjustdata":
                QFilter filter;
                // With no selection the existence check covers every detail of the page's task;
                // with, say, three selected rows it covers only those three ids.
                if (detailIds.isEmpty()) {
                    filter = new QFilter("sinsurtask.id", "=", getCalTaskId());
                } else {
                    filter = new QFilter("id", "in", detailIds);
                }
                // The filter is narrowed to rows that carry adjustment data for this operate key;
                // when none exist, the export is cancelled with a tip.
                filter.and(AdjustDataHelper.getAdjustFilter(operateKey));
                boolean existedAdjustData = HRBaseServiceHelper.create("hcsi_calperson").isExists(filter);
                if (!existedAdjustData) {
                    args.setCancel(true);
                    this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
                    return;
                }
                String key = "export_adjustdatabillNum";
                // A selection count of 0 becomes the list's full row count when the list is set to
                // export all (see getBillNum); the result is kept in the page cache under
                // "export_adjustdatabillNum".
                int billNum = this.getBillNum(detailIds.size());
                this.getPageCache().put(key, String.valueOf(billNum));
                break;
            case "donothing_exportdetail":
                args.setCancel(true);
                this.exportSocialDetail(args);
                break;
            case "donothing_delete":
                // On the second pass reInvokeOperation has set a "donothing_delete" variable, so
                // the lookup succeeds and the operation runs without another prompt.
                if (formOperate.getOption().tryGetVariableValue("donothing_delete", new RefObject<>())) {
                    return;
                }
                // First pass: ask for confirmation quoting the number of selected rows, cancel,
                // and release the lock because this pass ends here.
                view.showConfirm(HCSIErrInfoEnum.CAL_PERSON_DELETE_SELECTED_DATA.getErrInfo(detailIds.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delete"));
                args.setCancel(true);
                this.releaseSocialTaskMutexLock(taskIds, "donothing_delete");
                break;
            case "donothing_audit":
                args.setCancel(true);
                SocialInsuranceCalService service = new SocialInsuranceCalService();
                // Auditing and the status update happen only when checkTaskIfShotDown returns
                // false, but the lock release, success log and refresh below run in both cases.
                boolean shotDown = service.checkTaskIfShotDown(view, taskIds, SocialOperationEnum.OP_AUDIT.getOperationName());
                if (!shotDown) {
                    service.auditOrUnauditBySelectedDetailIds(view, detailIds, operateKey);
                    // After the details change, the task's calculation status is recomputed from
                    // them.
                    SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
                }
                this.releaseSocialTaskMutexLock(taskIds, operateKey);
                this.recordSuccessfulOpLog(SocialOperationEnum.OP_AUDIT);
                getView().invokeOperation("refresh");
                break;
            case "donothing_unaudit":
                args.setCancel(true);
                SocialInsuranceCalService service1 = new SocialInsuranceCalService();
                boolean taskIfShotDown = service1.checkTaskIfShotDown(view, taskIds, SocialOperationEnum.OP_UNAUDIT.getOperationName());
                if (!taskIfShotDown) {
                    // Same flow as audit; operateKey is passed on so the service can tell unaudit
                    // from audit.
                    service1.auditOrUnauditBySelectedDetailIds(view, detailIds, operateKey);
                    SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
                }
                this.releaseSocialTaskMutexLock(taskIds, operateKey);
                this.recordSuccessfulOpLog(SocialOperationEnum.OP_UNAUDIT);
                getView().invokeOperation("refresh");
                break;
            case "donothing_viewcalreport":
                args.setCancel(true);
                SocialInsuranceCalHelper.viewCalReport(view);
                break;
            case "donothing_push":
                args.setCancel(true);
                // Ids come from the list's current selection, not from the rows the operation
                // carries.
                List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(getSelectedRows());
                List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
                // Pushable rows are added to couldPushPersonDys, and the messages for the other
                // rows come back under "errInfo" in the result's JSON data; "1" selects push.
                ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, "1", couldPushPersonDys, "hcsi_calperson");
                List<String> errorList = (List<String>) ((JSONObject) apiResult.getData()).get("errInfo");
                // pushable rows open the push start form; the push runs when it closes
                if (couldPushPersonDys.size() > 0) {
                    // The lock stays held while the push start form is open; closedCallBack with
                    // "hcsi_pushstart" either runs doPush or releases the lock if the form returns
                    // nothing.
                    FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(ids);
                    pushStartForm.setCloseCallBack(new CloseCallBack(this, "hcsi_pushstart"));
                    pushStartForm.setCustomParam("taskIds", JSON.toJSONString(Collections.singletonList(this.getCalTaskId())));
                    this.getView().showForm(pushStartForm);
                } else {
                    // Nothing is pushable, so the lock is released at once. A single selected row
                    // shows its own error; otherwise the result page shows counts, e.g. 5
                    // selected, 0 pushed, 5 errors.
                    this.releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
                    if (ids.size() == 1 && errorList.size() > 0) {
                        getView().showErrorNotification(errorList.get(0));
                    } else {
                        this.showPushResultPage("1", ids, errorList, couldPushPersonDys.size());
                    }
                }
                ((IListView) getView()).refresh();
                break;
            case "donothing_unpush":
                args.setCancel(true);
                // Withdraw runs directly with no withhold type or date; doPush releases the lock
                // when nothing can be withdrawn or the call fails.
                this.doPush("2", operateKey, null, null);
                ((IListView) getView()).refresh();
                break;
            case "donothing_viewpushlog":
                args.setCancel(true);
                ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();
                getView().showForm(pushLogListForm);
                break;
            case CHANGE_DISPLAYSCHEMA:
                // changeDisplaySchema cancels only when it refuses; otherwise it opens the scheme
                // picker and the choice arrives in closedCallBack.
                this.changeDisplaySchema(args);
                break;
            case VIEW_ADJUSTDATA_OP:
                args.setCancel(true);
                // The item map is cached under this page's id before the view page opens; that
                // page receives the id as "personPageId".
                AdjustDataHelper.assembleAndCacheItemMap(getCalTaskId(), getView().getPageId());
                this.openViewAdjustData();
                break;
            case "donothing_calpersonrecal":
                args.setCancel(true);
                if (!CollectionUtils.isEmpty(taskIds)) {
                    // A random UUID keys the progress cache that is shared by the cache set-up,
                    // the background check thread and the wait page, with 100 as the value passed
                    // for initialisation.
                    String cacheUUID = String.valueOf(UUID.randomUUID());
                    this.initWaitCheckPageCache(cacheUUID, 100);
                    // check runs in the background; the wait page polls its progress
                    ThreadPools.executeOnce("sit-socialupdatecalpersoncheck",
                            new SocialInsuranceCalPersonCheckThread(cacheUUID, taskIds.get(0), detailIds, RequestContext.get()));
                    this.openCalCheckWaitPage(cacheUUID);
                }
                break;
            default:
        }
    }

    /**
     * Opens the "hcsi_sinsuradjrec" list in a new main tab, filtered to the page's task.
     */
    private void viewAdjustedData() {
        ListShowParameter listShowParameter = new ListShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        Long taskId = this.getCalTaskId();
        // getCalTaskId returns 0 both when the parameter is missing and when it is 0, so both take
        // the else branch.
        if (!taskId.equals(0L)) {
            QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
            qFilters.add(filter);
        } else {
            // no task: show nothing
            qFilters.add(new QFilter("1", "!=", 1));
        }
        listShowParameter.setCustomParam("taskId", taskId);
        // The filter list is taken from the new parameter's default filter object and then wrapped
        // in a fresh ListFilterParameter with no order clause.
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_sinsuradjrec");
        getView().showForm(listShowParameter);
    }

    private void adjustDataInViewPage(BeforeDoOperationEventArgs args, String operateKey) {
        // Collects the primary keys of the selected rows; a null or empty selection gives an empty
        // list.
        List<Object> selectCalPersonIds = Optional.ofNullable(args.getListSelectedData())
                .filter(listSelectedData -> !CollectionUtils.isEmpty(listSelectedData))
                .map(selectedRows ->
                        selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
        // Every refusal path in this method releases the page task's adjust lock, records a failed
        // log and shows a tip, because no form will be opened to release it later.
        if (selectCalPersonIds.isEmpty()) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), DO_ADJUST_DATA_OP);
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            getView().showTipNotification(HCSIErrInfoEnum.CLEAR_ADJUST_DATA.getErrInfo());
            return;
        }

        // Only the rows this user may adjust for the operate key are kept; the size limit below
        // applies to this reduced list.
        List<Object> authorizedPersonIdList = AdjustDataHelper.getCalPersonIdsWithAdjustAuthor(
                selectCalPersonIds, operateKey);
        // More than 1000 authorised rows are refused. For example, 1200 selected with 900
        // authorised proceeds, while 1200 authorised is refused.
        if (authorizedPersonIdList.size() > 1000) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), DO_ADJUST_DATA_OP);
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG.getErrInfo());
            return;
        } else {
            AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(
                    authorizedPersonIdList, getCalTaskId(), false);
            // The form opens only when the DTO exists and has both searched detail ids and dynamic
            // fields; otherwise control falls through to the status error below.
            if (adjustDataDTO != null && !adjustDataDTO.getSearchedCalPersonIdLinkedSet().isEmpty() && !adjustDataDTO.getDynamicFieldIdAndAttrMap().isEmpty()) {
                AdjustDataHelper.assembleAndCacheItemMap(getCalTaskId(), getView().getPageId());
                // The DTO is passed as a Base64 string under a key that includes this page's id,
                // next to the plain list of authorised ids.
                String adjustDataDTOStr = SerializationUtils.serializeToBase64(adjustDataDTO);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("hcsi_sinsurresultadj" + getView().getPageId(), adjustDataDTOStr);
                showParameter.setCustomParam("personIdList", authorizedPersonIdList);
                showParameter.setFormId("hcsi_sinsurresultadj");
                // The adjust lock stays held until this form closes, when closedCallBack releases
                // it and refreshes the list.
                showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_sinsurresultadj"));
                getView().showForm(showParameter);
                this.recordSuccessfulOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
                return;
            }
        }
        // Reached when the DTO is null or has no detail ids or no dynamic fields.
        this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), DO_ADJUST_DATA_OP);
        getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_STATUS_ERROR.getErrInfo());
        this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
    }

    /**
     * Number of rows to export; with no selection and "export all" enabled, the list's row count.
     */
    private int getBillNum(int billNum) {
        // Any non-zero count is returned unchanged, e.g. 4 gives 4; 0 stays 0 unless the list's
        // user option enables export-all.
        if (billNum == 0) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            ListUserOption listOption = formShowParameter.getListUserOption();
            // A missing user option is replaced by a default one, so the export-all check below
            // never reads null.
            if (listOption == null) {
                listOption = new ListUserOption();
            }
            if (listOption.isDefaultExportListAll()) {
                FormConfig config = this.getView().getFormShowParameter().getFormConfig();
                BillList billList = (BillList) this.getControl("billlistap");
                // For the "list" model type the count is read from the list model after the query;
                // for other model types the query's return value is used.
                if ("list".equalsIgnoreCase(config.getModelType())) {
                    billList.queryBillDataCount();
                    billNum = billList.getListModel().getRealCount();
                } else {
                    billNum = billList.queryBillDataCount();
                }
            }
        }
        return billNum;
    }

    private void openViewAdjustData() {
        FormShowParameter showParameter = new FormShowParameter();
        Long taskId = this.getCalTaskId();
        // The page id is built from this page's id and the task id, so the same list page and task
        // always give the same id.
        showParameter.setPageId("viewadjustdata" + getView().getPageId() + taskId);
        showParameter.setFormId("hcsi_viewadjustdata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        showParameter.setCustomParam("taskId", taskId);
        this.getView().showForm(showParameter);
    }

    /**
     * Puts the ids of the tasks to lock into the operation option when the list is not the calperson list.
     */
    private void queryOpTaskIdsAndAddToOp(BeforeDoOperationEventArgs args) {
        // Reads the bill form id of the list view, not of the form.
        String formId = ((IListView) this.getView()).getBillFormId();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Set<Enum<? extends ISocialOperationEnum>> needMutxOps = this.beforeOperationGetLockKey();
        Enum<? extends ISocialOperationEnum> socOperationEnum = this.getISocialOperationEnum(operateKey);
        // Nothing is added when the list is "hcsi_calperson" itself or when the operation takes no
        // lock.
        if (!"hcsi_calperson".equals(formId) && needMutxOps.contains(socOperationEnum)) {
            formOperate.getOption().setVariableValue("toOpTaskIds", SerializationUtils.serializeToBase64(this.getOpCalTaskIds()));
        }
    }

    /**
     * @return the task id passed to this page, or 0 when none
     */
    private Long getCalTaskId() {
        // The cast expects a Long parameter; null and 0 both give 0, which callers use to mean "no
        // task".
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId == null || taskId.equals(0L)) {
            return 0L;
        }
        return taskId;
    }

    private List<Long> getOpCalTaskIds() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        // The filter is built from the selected primary keys, then replaced by the data-rule
        // filter with an empty argument when nothing is selected.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        if (selectedRows.isEmpty()) {
            filter = SocialInsuranceCalHelper.getDataRuleQFilter("");
        }
        DynamicObject[] calPersonDys = helper.queryOriginalArray("sinsurtask.id", filter.toArray());
        // A set removes duplicates. Rows from tasks 10, 10 and 11 plus page task 10 give the two
        // ids 10 and 11, in no fixed order.
        Set<Long> taskIds = new HashSet<>(16);
        for (DynamicObject calPersonDy : calPersonDys) {
            taskIds.add(calPersonDy.getLong("sinsurtask.id"));
        }
        Long calTaskId = getCalTaskId();
        // The page's own task is added even when no queried row belongs to it, so its lock is
        // covered too.
        if (calTaskId.longValue() != 0) {
            taskIds.add(calTaskId);
        }
        return new ArrayList<>(taskIds);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // "donothing_updatecal" shares this branch; all four cases end in the empty default.
        switch (args.getOperateKey()) {
            case "donothing_delete":
            case "donothing_audit":
            case "donothing_unaudit":
            case "donothing_updatecal":
                // A refresh is invoked when the operation result and its list of success primary
                // keys are both present.
                Optional.ofNullable(args.getOperationResult()).map(AbstractOperationResult::getSuccessPkIds)
                        .map(pkIds -> !SITListUtil.isEmpty(pkIds))
                        .ifPresent(key -> getView().invokeOperation("refresh"));
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // A fresh option per callback carries only the confirmation flag that reInvokeOperation
        // sets.
        OperateOption option = OperateOption.create();
        switch (callBackId) {
            case "donothing_delete":
                this.reInvokeOperation(event, option);
                break;
            case "donothing_exportdetail":
                this.reInvokeOperation(event, option);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Fetched before the switch, but only the adjustment case uses it.
        BillList billlist = (BillList) getView().getControl("billlistap");
        switch (closedCallBackEvent.getActionId()) {
            case "hcsi_sinsurresultadj":
                // Matches the lock kept open by adjustDataInViewPage when it showed the adjustment
                // form.
                this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), DO_ADJUST_DATA_OP);
                billlist.refresh();
                break;
            case "hcsi_pushstart":
                // The push start form returns the withhold type and date, which doPush forwards to
                // the push service.
                Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                // No return data (cancelled) starts no push and lets the push lock go.
                if (returnData != null) {
                    String withholddate = returnData.get("withholddate");
                    String withholdtype = returnData.get("withholdtype");
                    this.doPush("1", "donothing_push", withholdtype, withholddate);
                } else {
                    this.releaseSocialTaskMutexLock(this.getOpCalTaskIds(), "donothing_push");
                }
                break;
            case IMPORT_ADJUST_DATA_OP:
                // an import still running keeps the lock until it completes; otherwise it goes now
                ISITAppCache importAdjustDataCache = SITAppCache.get(getView().getPageId() + AdjustDataConstants.IS_IMPORTING_ADJUST_DATA);
                // Boolean.TRUE.equals treats a missing cache entry as "not importing", which
                // releases the lock at once.
                if (Boolean.TRUE.equals(importAdjustDataCache.get(AdjustDataConstants.IS_IMPORTING_ADJUST_DATA, Boolean.class))) {
                    importAdjustDataCache.put(AdjustDataConstants.IMPORT_TASK_RUN_BACK, Boolean.TRUE);
                } else {
                    this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), IMPORT_ADJUST_DATA_OP);
                }
                break;
            case CHANGE_DISPLAYSCHEMA:
                // The picker's return value is expected to be the selected-row collection; null or
                // empty is ignored by reloadPage.
                this.reloadPage((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
                break;
            case "hcsi_calcheckwait":
                Map<String, String> waitReturnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                // Progress is shown only when the wait page returns its cache UUID; the list
                // refreshes either way.
                if (waitReturnData != null) {
                    String cacheUUID = waitReturnData.get("cacheUUID");
                    this.showMessageAndCalProgress(cacheUUID);
                }
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Reopens the list in the current form with the chosen display scheme.
     */
    private void reloadPage(ListSelectedRowCollection selectedRows) {
        // A cancelled picker returns null or no rows, which leaves the current list as it is.
        if (selectedRows==null||selectedRows.size() == 0) {
            return;
        }
        // The picker is single-select, so only the first row's key is used as the scheme id.
        Long displaySchId = (Long) selectedRows.get(0).getPrimaryKeyValue();

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hcsi_calpersonlist");
        showParameter.setBillFormId("hcsi_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

        showParameter.setCustomParam("taskId", getCalTaskId());
        showParameter.setCustomParam("displaySchId", displaySchId);

        // The task's number, period and welfare payer are re-read so that the reopened list gets
        // the same header parameters.
        DynamicObject sinSurTaskDy = new HRBaseServiceHelper("hcsi_sinsurtask").queryOne("number,sinsurperiod,welfarepayer",
                new QFilter[]{new QFilter("id", "=", this.getCalTaskId())});
        showParameter.setCustomParam("welfarename", sinSurTaskDy.getString("welfarepayer.name"));
        showParameter.setCustomParam("welfareid", sinSurTaskDy.getString("welfarepayer.id"));
        showParameter.setCustomParam("periodname", sinSurTaskDy.getString("sinsurperiod.name"));
        showParameter.setCustomParam("periodid", sinSurTaskDy.getString("sinsurperiod.id"));
        showParameter.setCustomParam("tasknumber", sinSurTaskDy.getString("number"));

        SITPageCache pageCache = new SITPageCache(getView());
        // The cached data for the chosen scheme is cleared before the list reopens, so the new
        // page builds it again.
        DisplaySchemeService.clearPageCache(pageCache,displaySchId);

        // The InCurrentForm show type replaces this list in place with the same task and the new
        // scheme id.
        this.getView().showForm(showParameter);
    }

    private void changeDisplaySchema(BeforeDoOperationEventArgs args) {
        Long taskId = this.getCalTaskId();
        DynamicObject taskObj = DisplaySchemeService.getSinsurTask(taskId);
        // A task that can no longer be found cancels the operation with an error instead of
        // opening the picker.
        if (taskObj == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u793e\u4fdd\u8ba1\u7b97\u4efb\u52a1\u5df2\u88ab\u5220\u9664\u3002", "CalPersonOpList_15", "sit-hcsi-formplugin"));
            return;
        }
        // enabled, audited display schemes of the task's welfare payer
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", taskObj.getLong("welfarepayer.id"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // When the payer has no matching scheme, the picker is not opened and the operation is
        // cancelled with a tip.
        int count = DisplaySchemeService.count(filter);
        if (count == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u53c2\u4fdd\u5355\u4f4d\u672a\u914d\u7f6e\u663e\u793a\u65b9\u6848\uff0c\u8bf7\u914d\u7f6e\u5b8c\u6210\u540e\u91cd\u65b0\u64cd\u4f5c\u3002","CalPersonOpList_2","sit-hcsi-formplugin"));
            return;
        }
        // The same filter used for the count restricts the picker, so the count and the picker
        // always show the same schemes.
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_displayscheme");

        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);


        // Opened as a single-select lookup; the picked row comes back through the
        // CHANGE_DISPLAYSCHEMA close callback.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_DISPLAYSCHEMA));
        // preselect the scheme currently in use
        Long displaySchId = (Long) getView().getFormShowParameter().getCustomParam("displaySchId");
        if(displaySchId!=null){
            showParameter.setSelectedRow(displaySchId);
        }
        getView().showForm(showParameter);
    }

    /**
     * Exports the selected details, or after confirmation all details of the task.
     */
    private void exportSocialDetail(BeforeDoOperationEventArgs args) {
        // The export always covers the page's single task, and the lock releases below use this
        // list.
        List<Long> calTaskIds = new ArrayList<>(10);
        Long calTaskId = getCalTaskId();
        calTaskIds.add(calTaskId);

        RefObject<Boolean> confirmRefObj = new RefObject<>();
        // True only on the pass re-invoked after the user confirmed "export all".
        boolean confirmSelectAll = ((FormOperate) args.getSource()).getOption().tryGetVariableValue("donothing_exportdetail", confirmRefObj);

        List<Long> socialDetailIds = this.getSelectedRows().stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
        boolean isEmpty = CollectionUtils.isEmpty(socialDetailIds);

        Map<String, Long> socialTaskDisSchRelMap = new HashMap<>(1);

        Long displaySchId = (Long) getView().getFormShowParameter().getCustomParam("displaySchId");

        // The whole task is queried when the user has confirmed or nothing is selected; a plain
        // selection skips this block and exports the selected ids.
        if (confirmSelectAll || isEmpty) {
            String orderBy = "sinsurfilev.number asc";
            String selectFields = "id";


            // order as defined by the display scheme
            if (displaySchId != null) {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, getView());
                String order = (String) resultMap.get("orderBy");
                if (SITStringUtils.isNotEmpty(order)) {
                    orderBy = order;
                }
                Set<String> orderByFieldSet = (Set<String>) resultMap.get("orderByFieldSet");
                if (orderByFieldSet != null && orderByFieldSet.size() > 0) {
                    // The scheme's order fields are added to the query, e.g. "id" with fields a
                    // and b gives "id,a,b".
                    selectFields += ',' + SITListUtil.join(orderByFieldSet, ",");
                }
            }

            HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
            QFilter idFilter = new QFilter("sinsurtask", "in", calTaskIds);
            // The list's current filters are ANDed in, so "export all" covers the rows the list
            // currently shows.
            addCalPersonListQFilter(idFilter);

            DynamicObjectCollection calPersonDys = calPersonHelper.queryOriginalCollection(selectFields, idFilter.toArray(), orderBy);
            if (!CollectionUtils.isEmpty(calPersonDys)) {
                // First pass with no selection: ask for confirmation with the row count, release
                // the lock, log a failure and stop; confirming re-invokes the operation with the
                // flag set.
                if (!confirmSelectAll) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("donothing_exportdetail", this);
                    String confirmMsg = HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM.getErrInfo(calPersonDys.size(), getModel().getDataEntityType().getDisplayName().getLocaleValue());
                    getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, confirmCallBackListener);
                    this.releaseSocialTaskMutexLock(calTaskIds, "donothing_exportdetail");
                    this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
                    return;
                } else {
                    // Confirmed pass: every queried row is exported, in the order used by the
                    // query.
                    isEmpty = false;
                    socialDetailIds = calPersonDys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
                }
            }
        }
        // Reached when nothing was selected and the query found no rows.
        if (isEmpty) {
            this.releaseSocialTaskMutexLock(calTaskIds, "donothing_exportdetail");
            getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u6570\u636e\u53ef\u4ee5\u5f15\u51fa\u3002", "SocialInsuranceTaskList_0", "sit-hcsi-formplugin"));
            this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        } else {
            if (displaySchId != null) {
                // The scheme id is keyed by the task id as a string, so the export task can apply
                // the scheme to that task.
                socialTaskDisSchRelMap.put(String.valueOf(calTaskId), displaySchId);
            }
        }


        SocialDetailDownLoadTask exportTask = new SocialDetailDownLoadTask(calTaskIds, this.getView(), socialTaskDisSchRelMap);
        exportTask.addData(String.valueOf(calTaskId), 100, socialDetailIds, 1);
        // Runs the export with separate thread pools for preparing and handling the data, and
        // collects the outcome in a BatchResult.
        BatchResult<Map<String, Object>> execute = MultiThreadTaskExecutor.execute(exportTask, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());

        if (!execute.isSuccess()) {
            showErrorMsg(execute, ResManager.loadKDString("\u5f15\u51fa\u793e\u4fdd\u660e\u7ec6", "SocialInsuranceTaskList_1", "sit-hcsi-formplugin"));
            recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
        } else {
            recordSuccessfulOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
        }
    }

    private void showErrorMsg(BatchResult<?> result, String opString) {
        // The batch message is both written to the operation log under opString and shown to the
        // user.
        SITLogServiceHelper.addLog(getView(), opString, result.getMessage());
        getView().showTipNotification(result.getMessage());
    }

    /**
     * Checks whether the list has rows whose adjustment data can be imported.
     */
    private boolean couldAdjustData() {
        BillList billList = (BillList) this.getControl("billlistap");
        // An empty list refuses the import: the lock is released, a tip is shown and a failure is
        // logged, as in the status check below.
        if (billList.queryBillDataCount() == 0) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), IMPORT_ADJUST_DATA_OP);
            getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_IS_EMPTY.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        }
        // Queries only the ids that pass the adjustment filter for the page's task, given an empty
        // id list; no match means no row is in a state that allows importing.
        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo(
                "id",
                AdjustDataHelper.getCalPersonFilter(new ArrayList<>(0), getCalTaskId(), false));
        if (calPeronInfoList.isEmpty()) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), IMPORT_ADJUST_DATA_OP);
            getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        }
        return true;
    }

    /**
     * @param pushType     "1" push, "2" withdraw
     * @param operateKey   the operate key
     * @param withholdtype the withholdtype
     * @param withholddate the withholddate
     */
    private void doPush(String pushType, String operateKey, String withholdtype, String withholddate) {
        // The same pushability check as the push branch, with pushType choosing push ("1") or
        // withdraw ("2").
        List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(getSelectedRows());
        List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
        ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, pushType, couldPushPersonDys, "hcsi_calperson");
        List<String> errorList = (List<String>) ((JSONObject) apiResult.getData()).get("errInfo");
        if (couldPushPersonDys.size() > 0) {
            try {
                // On success the lock is not released here.
                KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(this.getOpCalTaskIds(), couldPushPersonDys.toArray(new DynamicObject[0]),
                        pushType, "hcsi_calperson", withholdtype, withholddate);
            } catch (Exception exception) {
                // On failure the lock is released first. A code-rule exception is shown as an
                // error notification; any other exception is rethrown.
                this.releaseSocialTaskMutexLock(this.getOpCalTaskIds(), operateKey);
                String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
                if (codeRuleInfo != null) {
                    getView().showErrorNotification(codeRuleInfo);
                    return;
                } else {
                    throw exception;
                }
            }
        } else {
            this.releaseSocialTaskMutexLock(this.getOpCalTaskIds(), operateKey);
        }
        // A single row shows its error or a success notice; several rows show the result page with
        // counts.
        if (ids.size() == 1 && errorList.size() > 0) {
            getView().showErrorNotification(errorList.get(0));
        } else if (ids.size() == 1) {
            if (SITStringUtils.equals(pushType, "1")) {
                getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u6210\u529f\u53d1\u8d77\u63a8\u9001\u3002", "CalPersonOpList_7", "sit-hcsi-formplugin"));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u6210\u529f\u53d1\u8d77\u64a4\u56de\u3002", "CalPersonOpList_8", "sit-hcsi-formplugin"));
            }
        } else {
            this.showPushResultPage(pushType, ids, errorList, couldPushPersonDys.size());
        }
    }

    /**
     * @param type          "1" push, otherwise withdraw
     * @param ids           selected detail ids
     * @param errorList     messages of the rows that could not be processed
     * @param couldPushSize number of rows processed
     */
    private void showPushResultPage(String type, List<Long> ids, List<String> errorList, int couldPushSize) {
        String operateName;
        String title;
        // The title placeholders take the total, processed and error counts, e.g. 10 ids, 7
        // processed and 3 errors fill {0}=10, {1}=7, {2}=3.
        if (SITStringUtils.equals(type, "1")) {
            operateName = ResManager.loadKDString("\u63a8\u9001", "CalPersonOpList_3", "sit-hcsi-formplugin");
            title = ResManager.loadKDString("\u5171{0}\u6761\u660e\u7ec6\uff0c\u5df2\u53d1\u8d77\u63a8\u9001{1}\u6761\uff0c\u4e0d\u53ef\u63a8\u9001{2}\u6761", "CalPersonOpList_4", "sit-hcsi-formplugin",
                    ids.size(), couldPushSize, errorList.size());
        } else {
            operateName = ResManager.loadKDString("\u64a4\u9500", "CalPersonOpList_5", "sit-hcsi-formplugin");
            title = ResManager.loadKDString("\u5171{0}\u6761\u660e\u7ec6\uff0c\u5df2\u53d1\u8d77\u64a4\u56de{1}\u6761\uff0c\u4e0d\u53ef\u64a4\u56de{2}\u6761", "CalPersonOpList_6", "sit-hcsi-formplugin",
                    ids.size(), couldPushSize, errorList.size());
        }
        FormShowParameter resultParameter = SITShowFormServiceHelper.getOperationResultParameter(operateName,
                title, errorList);
        getView().showForm(resultParameter);
    }

    /**
     * Re-runs the confirmed operation with the confirmation flag set.
     */
    private void reInvokeOperation(MessageBoxClosedEvent event, OperateOption option) {
        String callBackId = event.getCallBackId();
        // Only a Yes answer re-invokes; any other answer leaves the operation stopped, with its
        // lock already released.
        if (MessageBoxResult.Yes == event.getResult()) {
            // When checkCancelDataAndFunctionRight returns true, no re-invocation happens.
            if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                return;
            }
            // The variable is named after the callback id, which is the operate key that
            // beforeDoOperation and exportSocialDetail look up on the second pass.
            option.setVariableValue(callBackId, Boolean.TRUE.toString());
            getView().invokeOperation(callBackId, option);
        }
    }

    /**
     * Adds the list's current filters to the given filter.
     */
    private void addCalPersonListQFilter(QFilter idFilter) {
        // Mutates idFilter by ANDing in each filter of the list's general filter parameter; a null
        // filter list leaves it unchanged.
        Optional.ofNullable(((BillList) getView().getControl("billlistap")).generalFilterParameter().getQFilters())
                .ifPresent(qFilters -> qFilters.forEach(idFilter::and));
    }

}
