/*
 * Guards social-insurance calculation operations on list views with per-task mutex locks and
 * reports lock conflicts together with operation errors. Before an operation runs,
 * beforeDoOperation asks the subclass hook for the operation enum and collects task ids from the
 * calling form. It checks each task against the mutex service and drops the locked ones, then
 * stores the surviving ids and the conflict messages base64-serialized in the operate option.
 * afterDoOperation reads those option variables back, merges them with the operation's own errors,
 * releases the locks and shows a notification or a result form. The other helpers seed and read a
 * UUID-keyed app cache for the calculation check wait page and progress display, and write
 * operation logs.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public abstract class AbstractCalOperationList extends AbstractListPlugin implements SITBaseConstants,
        SITEntityConstants {

    /**
     * Option variable that carries the lock-conflict messages from beforeDoOperation to
     * afterDoOperation.
     */
    public static final String OP_LOCK_ERROR = "opLockError";
    /**
     * Option variable that carries the ids of tasks that passed the lock check, so
     * afterDoOperation can release their locks.
     */
    public static final String TASK_IDS = "taskIds";
    /**
     * Input variable through which forms other than the task list and the person list pass the
     * target task ids.
     */
    public static final String TO_OP_TASK_IDS = "toOpTaskIds";
    /**
     * Set to "1" whenever the lock check ran for the operation.
     */
    public static final String IS_MUTEX_OP = "isMutexOp";

    /**
     * 操作锁定并且不需要释放锁
     */
    protected Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        // Empty by default, so subclasses override it. Operations in this set acquire a lock in
        // addSocialTaskMutexLock. Unless the key is donothing_delete, afterDoOperation returns
        // before releasing their locks.
        return new HashSet<Enum<? extends ISocialOperationEnum>>(16);
    }

    /**
     * 操作需要锁的操作
     */
    protected Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        // Empty by default; only operations in this set go through the lock check in
        // beforeDoOperation.
        return new HashSet<Enum<? extends ISocialOperationEnum>>(16);
    }


    protected Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        // Null by default. Without an override, the lock check in beforeDoOperation never matches
        // and afterDoOperation returns at once.
        return null;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        String formId = ((IListView) this.getView()).getBillFormId();
        List<Long> taskIds = new ArrayList<Long>(10);
        List<String> msg = new ArrayList<String>(10);
        Enum<? extends ISocialOperationEnum> socOperationEnum = this.getISocialOperationEnum(operateKey);
        // When the operation is not in the set, msg and taskIds stay empty and are still written
        // to the option below.
        if (beforeOperationGetLockKey().contains(socOperationEnum)) {
            ISocialOperationEnum operationEnum = (ISocialOperationEnum) socOperationEnum;
            Map<Long, String> result= new HashMap<>(16);
            int totalNum = 0;
            // The person list works on a single task, whose id comes from the custom parameter
            // "taskId".
            if ("hcsi_calperson".equals(formId)) {
                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
                taskIds.add(taskId);
                // Once the batch option reports completion, no lock check runs. The task id stays
                // in the list, so the operation is not cancelled, and totalNum stays 0.
                boolean isBatchOpCompleted = SocialInsuranceCalHelper.isBatchOpCompleted(option);
                if (!isBatchOpCompleted) {
                    result= addSocialTaskMutexLock(taskIds, socOperationEnum, false);
                    totalNum = 1;
                }
            } else if ("hcsi_sinsurtask".equals(formId)) {
                ListSelectedRowCollection listSelectedData = getSelectedRows();
                if (listSelectedData.isEmpty()) {
                    return;
                }
                // On the task list, the ids are the primary keys of the selected rows.
                taskIds =(List<Long>) listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
                totalNum = taskIds.size();
                // addSocialTaskMutexLock removes locked ids from taskIds itself, so idSet below
                // holds only unlocked tasks.
                result = addSocialTaskMutexLock(taskIds, socOperationEnum, true);
                // Drops selected rows whose task was locked, so the operation runs only on the
                // rest. For example, if tasks 1, 2 and 3 are selected and task 2 is locked, idSet
                // is {1, 3}, row 2 is removed and totalNum stays 3.
                Iterator<ListSelectedRow> iterator = listSelectedData.iterator();
                Set<Long> idSet = new HashSet<>(taskIds);
                while (iterator.hasNext()) {
                    ListSelectedRow row = iterator.next();
                    if (idSet.contains(row.getPrimaryKeyValue())) {
                        continue;
                    }
                    iterator.remove();
                }
                formOperate.setListSelectedData(listSelectedData);
            } else {
                // Any other form must supply TO_OP_TASK_IDS as a base64-serialized list of ids.
                List<Long> curOpTaskIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue(TO_OP_TASK_IDS));
                taskIds.addAll(curOpTaskIds);
                result = addSocialTaskMutexLock(taskIds, socOperationEnum, false);
                totalNum = curOpTaskIds.size();
            }
            Set<Map.Entry<Long, String>> entries = result.entrySet();
            msg =entries.stream().map(Map.Entry :: getValue).collect(Collectors.toCollection(() -> new ArrayList<String>(10)));
            // Every task was locked, so the operation is cancelled and the conflicts are shown
            // with zero successes. A single locked task on the person list gives totalNum 1 and
            // one message, so it is shown as a notification.
            if (CollectionUtils.isEmpty(taskIds)){
                args.setCancel(true);
                showErrorMsg(msg, totalNum, 0,operationEnum.getOperationName());
            }
            option.setVariableValue(IS_MUTEX_OP, "1");
        }
        // Written for every operation, so afterDoOperation can always deserialize both variables.
        option.setVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(msg));
        option.setVariableValue(TASK_IDS, SerializationUtils.serializeToBase64(taskIds));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        Enum<? extends ISocialOperationEnum> iSocialOperationEnum = this.getISocialOperationEnum(operateKey);
        if (iSocialOperationEnum == null) {
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        // Returns early for operations that keep their lock (except donothing_delete) and whenever
        // no result is available.
        if (!"donothing_delete".equals(args.getOperateKey()) && this.operationMutexLockKey().contains(iSocialOperationEnum) || operationResult == null) {
            return;
        }
        ISocialOperationEnum operationEnum = (ISocialOperationEnum) iSocialOperationEnum;
        OperateOption option = formOperate.getOption();
        List<Long> taskIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue(TASK_IDS));
        List<String> msg= SerializationUtils.deSerializeFromBase64(option.getVariableValue(OP_LOCK_ERROR));
        // A single lock conflict marks the whole result as failed, even if the operation itself
        // succeeded.
        operationResult.setSuccess(operationResult.isSuccess() && msg.isEmpty());
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info :errorInfoList)
            msg.add(info.getMessage());
        // The success count is taken from the operation result before the locks are released.
        int successNum = operationResult.getSuccessPkIds().size();
        // Releases every task that survived the lock check, using the form's operate key as the
        // lock key.
        this.releaseSocialTaskMutexLock(taskIds, operateKey);
        if (msg.isEmpty()) {
            return;
        }
        // Hides the platform's own message, because the merged messages are shown below instead.
        operationResult.setShowMessage(false);
        showErrorMsg(msg,  operationResult.getBillCount(),successNum,operationEnum.getOperationName());
    }

    /**
     * 添加锁
     */
    protected Map<Long, String> addSocialTaskMutexLock(List<Long> taskIdList, Enum<? extends ISocialOperationEnum> operationEnum, boolean isTaskForm) {
        // The enum's operation key is the key that is checked and locked on the task entity.
        String opKey =((ISocialOperationEnum) operationEnum).getOperationKey();
        Map<Long, String> result = new HashMap<Long, String>(16);
        // The iterator removes locked ids from the caller's list; beforeDoOperation relies on this
        // change.
        Iterator<Long> iterator = taskIdList.iterator();
        // Task numbers are fetched in one query and used only to build the task-list messages.
        Map<Long, String> idNumberMap = queryInsuranceTaskById(taskIdList);
        while (iterator.hasNext()) {
            Long taskId = iterator.next();
            BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            Set<String> allLockKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_sinsurtask");
            // When a lock is found, it counts as a conflict only if its operation key is one of
            // the task entity's network-controlled operations. Otherwise the task is kept, and no
            // lock is acquired for it.
            if (lockInfo.isSuccess()) {
                if (!allLockKeys.contains(lockInfo.getData().getOpKey())) {
                    continue;
                }
                String lockedOpName = getOperateName(lockInfo.getData().getOpKey());
                String currOpName = getOperateName(opKey);
                // On the task list, the message names the task number; on other forms, it names
                // only the locked and current operations.
                String errorMessage = isTaskForm ? HCSIErrInfoEnum.CAL_TASK_LOCKED.getErrInfo(idNumberMap.get(taskId), lockedOpName, currOpName) :
                        HCSIErrInfoEnum.CAL_PERSON_TASK_LOCKED.getErrInfo(lockedOpName, currOpName);
                result.put(taskId, errorMessage);
                iterator.remove();
                continue;
            }

            // When no lock is found, only operations in operationMutexLockKey acquire one here.
            if (operationMutexLockKey().contains(operationEnum)) {
                MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            }
        }
        return result;
    }


    /**
     * 释放锁
     */
    protected boolean releaseSocialTaskMutexLock(List<Long> taskIdList, String opKey) {
        // Returns true only if every release succeeded, and true for an empty list. The loop does
        // not stop at a failure, so every task is attempted.
        boolean isRelease = true;
        for (Long taskId : taskIdList) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    private void showErrorMsg(List<String> msg, int totalNum, int successNum, String opName) {
        // A single task with a single message gets a plain notification; any other case opens the
        // operation result form.
        if (totalNum == 1 && msg.size() == 1) {
            this.getView().showErrorNotification(msg.get(0));
            return;
        }
        String format = ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "AbstractCalOperationList_2", "sit-hcsi-formplugin", new Object[0]);
        // The title is filled with the total, the operation name, the success count and the total
        // minus successes. For example, 5 tasks with 3 successes report 2 failures.
        String title = MessageFormat.format(format, totalNum, opName, successNum, totalNum - successNum);
        this.getView().showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, msg));
    }


    private static Map<Long, String> queryInsuranceTaskById(List<Long> taskIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", taskIdList);
        DynamicObjectCollection collection = helper.queryOriginalCollection("id,number", new QFilter[]{filter});
        // Maps task id to task number; ids with no matching row are absent, so a lookup for them
        // returns null.
        return collection.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("number")));
    }

    protected void recordSuccessfulOpLog(SocialOperationEnum opEnum) {
        // Logs under module "hcsi", with this list's form id and the operation name as the logged
        // operation.
        SITLogServiceHelper.addLog("hcsi", ((IListView) (this.getView())).getBillFormId(), opEnum.getOperationName(), HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opEnum.getOperationName()));
    }

    protected void recordFailedOpLog(SocialOperationEnum opEnum) {
        SITLogServiceHelper.addLog("hcsi", ((IListView) (this.getView())).getBillFormId(), opEnum.getOperationName(), HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opEnum.getOperationName()));
    }


    protected void initWaitCheckPageCache(String cacheUUID,int totalCount)  {
        // 设置待校验页面的缓存信息
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        appCache.put("totalCount", totalCount);
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
        appCache.put("hasCheckCert", Boolean.FALSE);
        appCache.put("pageId", this.getView().getPageId());
    }

    protected void openCalCheckWaitPage(String cacheUUID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id equals the wait page's form id, so a close handler can tell this
        // page apart.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        this.getView().showForm(showParameter);
    }

    protected void showMessageAndCalProgress(String cacheUUID) {
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        Boolean isCheckCertFail = appCache.get("isCheckCertFail", Boolean.class);
        String calType = appCache.get("calType", String.class);

        // calType "2" requests the added-calculation progress form and, below, the launch
        // operation key.
        boolean isAdd = "2".equals(calType);
        // Certificate-check messages are shown first; when the check failed, nothing else follows.
        this.showCheckCertInfo(appCache);

        if (Boolean.TRUE.equals(isCheckCertFail)) {
            return;
        }

        // With no tasks to calculate, only the launch message is shown. calType picks the entity
        // and key for the operation name: "2" uses launch, "5" uses person recalculation, and
        // anything else uses update.
        List<Long> calTaskIdList = appCache.get("calTaskIdList", List.class);
        if (CollectionUtils.isEmpty(calTaskIdList)) {
            String entityNumber = "hcsi_sinsurtask";
            String opKey = "donothing_updatecal";
            if ("2".equals(calType)) {
                opKey = "donothing_launchcal";
            } else if ("5".equals(calType)) {
                entityNumber = "hcsi_calperson";
                opKey = SocialOperationEnum.OP_CAL_PERSON_RECAL.getOperationKey();
            }
            String operateName = MutexServiceHelper.getOperateName(entityNumber, opKey);
            new SinSurCalLaunchMsgHelper().showMessage(cacheUUID, operateName, operateName, this.getView());
            return;
        }

        FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLoadingCalProgressForm(cacheUUID, isAdd);
        this.getView().showForm(formShowParameter);
    }

    private void showCheckCertInfo(IHRAppCache appCache) {
        Map<String, Object> resultMap = appCache.get("resultMap", Map.class);
        // Nothing is shown when the cache holds no result map or the map has no messages.
        if (resultMap == null) {
            return;
        }
        String showMessageType = (String) resultMap.get("showMessageType");
        List<String> messageList = (List<String>) resultMap.get("messageList");
        if (CollectionUtils.isEmpty(messageList)) {
            return;
        }
        // Several messages go into a result form; a single one is an error notification when
        // showMessageType is "1", and otherwise a tip.
        if (messageList.size() > 1) {
            FormShowParameter parameters = SITShowFormServiceHelper.getOperationResultParameter(HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo(), "", messageList);
            this.getView().showForm(parameters);
        } else {
            if ("1".equals(showMessageType)) {
                this.getView().showErrorNotification(messageList.get(0));
            } else {
                this.getView().showTipNotification(messageList.get(0));
            }
        }
    }

    protected String getOperateName(String opKey) {
        // Operation names are always looked up on the task entity, including for the person list.
        return MutexServiceHelper.getOperateName("hcsi_sinsurtask", opKey);
    }
}
