/*
 * Handles the declaration-person list's export, mark-declare, undeclare and update-person
 * operations around the platform's operation events. beforeDoOperation reads the current
 * declaration record from the page's custom parameters through getDclPersonCacheDTO and branches
 * on the operation key. Marking with no selected rows takes two passes: the first asks for
 * confirmation and cancels, and confirmCallBack re-invokes the operation with IS_CONFIRM_DECLARE
 * set, so the second pass batches every row matching the list filters. afterDoOperation refreshes
 * the list after a successful mark or undeclare and regenerates the record after an update-person.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.formplugin.web.declare.dclrecord.AbsDclRecordOpList;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.formplugin.web.SITOpBatchExecutePlugin;

public class DclPersonOpList extends AbsDclRecordOpList {
    /**
     * 是否确认标记申报
     */
    private static final String IS_CONFIRM_DECLARE = "isConfirmDeclare";

    /**
     * Links the showConfirm call in beforeDoOperation to the matching case in confirmCallBack, so
     * both places must use the same value or the confirmation will never re-launch the mark
     * operation.
     */
    private static final String CONFIRM_CALBACKID_DECLARE = "confirm_calbackid_declare";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();
        Long dclRecordId = dclPersonCacheDTO.getDclRecordId();
        // These ids come Base64-serialized in the operation option and are used here only to
        // release the mutex lock on the paths that cancel the operation.
        List<Long> dclRecordIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("dclRecordIds"));
        // The option defaults to "0" when it is absent, so only an explicit "1" together with an
        // empty id list skips every case below.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        //互斥操作且未传入申报记录时直接返回
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(dclRecordIds)) {
            return;
        }
        switch (operateKey) {
            case "donothing_export_person":
                ListSelectedRowCollection listSelectedData = this.getSelectedRows();
                // Each primary key is cast to Long; an empty selection gives an empty list, which
                // exportDclPerson reads as "export everything the list filter matches".
                List<Long> socialDetailIds = listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
                this.exportDclPerson(socialDetailIds);
                break;
            case "donothing_mark_declare":
                //标记申报
                formOperate.getOption().setVariableValue("dclRecordId", String.valueOf(dclRecordId));
                if (!this.getSelectedRows().isEmpty()) {
                    //有选中数据时，执行选中的数据
                    ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
                    args.setListSelectedData(listSelectedRows);
                    // The return skips the confirmation branch, so selected rows are marked at
                    // once without a prompt.
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                    return;
                }
                // When the helper reports from the option that the batch has already completed,
                // this pass does nothing more, so rows are not gathered and no prompt is shown
                // again.
                boolean batchOpCompleted = SocialInsuranceCalHelper.isBatchOpCompleted(formOperate.getOption());
                if(batchOpCompleted) return;
                // Only the presence of the variable is checked, not its value; the first
                // invocation lacks it and falls to the prompt, and the call from confirmCallBack
                // carries it and reaches this branch.
                if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DECLARE, new RefObject<>())) {
                    //当前页数据需要找到符合批量操作的数据
                    ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                    Map<Object, String> pkIdAndFileNumberMap = this.queryCurrentPageData();
                    // An empty map means no row matches the record and the list filters, so the
                    // operation is cancelled with a tip instead of running an empty batch.
                    if (pkIdAndFileNumberMap.size() == 0) {
                        getView().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_NOTHING_NEED_MARK_DCL_LABEL.getErrInfo());
                        //执行不成功需要释放锁
                        this.releaseDclRecordMutexLock(dclRecordIds,operateKey);
                        args.setCancel(true);
                        return;
                    }
                    // Each queried row becomes a selected row whose bill number is the billno
                    // column, in the query's order.
                    pkIdAndFileNumberMap.forEach((pkId, billNo) -> {
                        ListSelectedRow selectedRow = new ListSelectedRow(pkId, true);
                        selectedRow.setBillNo(billNo);
                        selectedRows.add(selectedRow);
                    });
                    //没有选中数据时，需要对当前页的数据执行
                    args.setListSelectedData(selectedRows);
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                } else {
                    //提示确认标记申报
                    getView().showConfirm(HCSIErrInfoEnum.DCL_PERSON_MARK_DCL_LABEL.getErrInfo(), MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CONFIRM_CALBACKID_DECLARE));
                    //执行不成功需要释放锁
                    this.releaseDclRecordMutexLock(dclRecordIds,operateKey);
                    args.setCancel(true);
                }
                break;
            case "donothing_undeclare":
                //撤销申报
                formOperate.getOption().setVariableValue("dclRecordId", String.valueOf(dclRecordId));
                // Undeclare has no fallback to the page data; it batches whatever selection the
                // list passed in.
                SITOpBatchExecutePlugin.invokeBatchOp(args);
                break;
            case "donothing_update_person":
                // When the cached record's status is "D", update-person is cancelled with a tip
                // and never reaches afterDoOperation's regeneration.
                if("D".equals(dclPersonCacheDTO.getDclStatus())){
                    getView().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_IS_LOCKED_OR_ABANDONMENT.getErrInfo());
                    args.setCancel(true);
                }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "donothing_mark_declare":
            case "donothing_undeclare":
                // The refresh runs only when at least one primary key succeeded; a null or empty
                // success list leaves the view as it is.
                if (args.getOperationResult().getSuccessPkIds() != null && args.getOperationResult().getSuccessPkIds().size() > 0) {
                    getView().invokeOperation("refresh");
                }
                break;
            case "donothing_update_person":
                DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();
                //更新后重新生成申报记录
                Optional<IDclRecordType> iDclRecordTypeOp = DclRecordService.getDclPersonListView(this.getView().getPageId(), dclPersonCacheDTO);
                iDclRecordTypeOp.ifPresent(IDclRecordType::generateRecord);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALBACKID_DECLARE:
                //重新发起标记批量申报
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption declareOp = OperateOption.create();
                    // A fresh option is built, so only the confirmation flag is carried into the
                    // second pass of beforeDoOperation.
                    declareOp.setVariableValue(IS_CONFIRM_DECLARE, Boolean.TRUE.toString());
                    getView().invokeOperation("donothing_mark_declare", declareOp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Set<String> getNetCtrlOpKeys() {
        // Removes update-person from the keys the parent class returns, so the parent's handling
        // of these keys no longer covers that operation.
        Set<String> netCtrlOpKeys = super.getNetCtrlOpKeys();
        netCtrlOpKeys.remove("donothing_update_person");
        return netCtrlOpKeys;
    }

    private void exportDclPerson(List<Long> dclPersonIds) {
        DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();
        // Holds the single current record id mapped to its getDclDisplayScmVId value; its key set
        // also serves as the id collection for releasing the lock.
        Map<Long, Long> recordIdAndScmIdMap = new LinkedHashMap<>(1);
        recordIdAndScmIdMap.put(dclPersonCacheDTO.getDclRecordId(),dclPersonCacheDTO.getDclDisplayScmVId());
        DclPersonDownLoadTask task = new DclPersonDownLoadTask(recordIdAndScmIdMap, this.getView());
        boolean hasData = !CollectionUtils.isEmpty(dclPersonIds);
        if (hasData) {
            // Selected ids are added directly under the record id as a string key.
            task.addData(String.valueOf(dclPersonCacheDTO.getDclRecordId()), 100, dclPersonIds, 1);
        }else{
            //没有选中数据时，按列表过滤条件查询数据
            QFilter filter = new QFilter("dclrecord","=",dclPersonCacheDTO.getDclRecordId());
            this.addListQFilter(filter);
            List<DynamicObject> dclPersons = DclRecordHelper.queryDclPersonsByQFilter("id", filter, "sinsurfilev.number asc");
            if (!CollectionUtils.isEmpty(dclPersons)) {
                hasData = true;
                task.addData(String.valueOf(dclPersonCacheDTO.getDclRecordId()), 100, dclPersons.stream().map(data->data.getLong("id")).collect(Collectors.toList()), 1);
            }
        }

        // With nothing to export, the lock held for the export is released, a tip is shown and a
        // failed operation log is written, and the task is never executed.
        if(!hasData){
            //导出无数据
            this.releaseDclRecordMutexLock(recordIdAndScmIdMap.keySet(),"donothing_export_person");
            this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
            this.recordFailedOpLog("donothing_export_person");
            return;
        }
        // Runs the task on the export prepare and handle-data thread pools and gathers the outcome
        // into one BatchResult, which decides between the failed and successful log.
        BatchResult<Map<String, Object>> execute = MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        if (!execute.isSuccess()) {
            this.showErrorMsg(execute, HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(""));
            this.recordFailedOpLog("donothing_export_person");
        } else {
            this.recordSuccessfulOpLog("donothing_export_person");
        }
    }

    private void showErrorMsg(BatchResult<?> result, String opString) {
        // The batch message is written to the operation log under opString and also shown to the
        // user as a tip.
        SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    private Map<Object, String> queryCurrentPageData() {
        Long dclRecordId = this.getDclPersonCacheDTO().getDclRecordId();
        // The filter starts from the current record and is then combined with each filter of the
        // list control, if the list returns any.
        QFilter idFilter = new QFilter("dclrecord", "=", dclRecordId);
        //合并列表控件当前的过滤条件
        Optional.ofNullable(((BillList) this.getView().getControl("billlistap")).generalFilterParameter().getQFilters()).ifPresent(qFilters -> {
            qFilters.forEach(idFilter::and);
        });
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclperson");
        // No paging is applied here, so every row matching the combined filter is returned with
        // only its id and billno.
        DynamicObject[] dclPersonDys = helper.queryOriginalArray("id,billno", idFilter.toArray());
        // A null or empty query result leaves the immutable empty map, which the caller detects by
        // its zero size.
        Map<Object, String> pkIdAndFileNumberMap = Collections.emptyMap();
        if (dclPersonDys != null && dclPersonDys.length > 0) {
            // A LinkedHashMap keeps the query order, and sizing it to the result length avoids
            // rehashing while filling.
            pkIdAndFileNumberMap = new LinkedHashMap<>(dclPersonDys.length);
            for (DynamicObject dclPersonDy : dclPersonDys) {
                pkIdAndFileNumberMap.put(dclPersonDy.get("id"), dclPersonDy.getString("billno"));
            }
        }
        return pkIdAndFileNumberMap;
    }
    /**
     * 当前页面的申报记录缓存信息
     * @return DclPersonCacheDTO
     */
    private DclPersonCacheDTO getDclPersonCacheDTO(){
        // The cache DTO is rebuilt from the form's custom parameters on every call, so each caller
        // sees the values the page was opened with.
        return InsuranceStandardService.getDclPersonCacheDTO(this.getView().getFormShowParameter().getCustomParams());
    }
}
