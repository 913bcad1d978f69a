/*
 * Wraps the declaration-record list's network-controlled operations in per-record mutex locks:
 * beforeDoOperation collects the affected record ids, locks the free ones, drops those locked
 * elsewhere from the selection and stores the remaining ids in the operation option;
 * afterDoOperation reads them back and releases the locks. The ids come from the list selection
 * or, on the person list (hcsi_dclperson), from the dclRecordId custom parameter. Subclasses also
 * get helpers to log success or failure and to merge the list's current filters into a query.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;

/**
 * 申报记录操作列表基类：网控操作执行前检查并锁定申报记录（hcsi_dclrecord），执行后释放
 */
public abstract class AbsDclRecordOpList extends AbstractListPlugin {

    /**
     * Option variable carrying the base64 id list from beforeDoOperation to afterDoOperation.
     */
    public static final String DCL_RECORD_IDS = "dclRecordIds";
    /**
     * Set to '1' on the option when the operation is network-controlled.
     */
    public static final String IS_MUTEX_OP = "isMutexOp";

    /**
     * 申报记录的网控操作
     */
    protected Set<String> getNetCtrlOpKeys() {
        // A fresh set on each call; subclasses may override it to change which operations are
        // locked.
        return new HashSet<>(MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        List<Long> dclRecordIds = new ArrayList<>(10);
        // Other operations skip locking but still get an empty id list stored below.
        if (this.getNetCtrlOpKeys().contains(operateKey)) {
            boolean isPersonForm = "hcsi_dclperson".equals(((IListView) this.getView()).getBillFormId());
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (isPersonForm) {
                Object dclRecordId = this.getView().getFormShowParameter().getCustomParam("dclRecordId");
                // The person list works on one record, its id parsed from the parameter's text so
                // any number type converts.
                dclRecordIds.add(Long.valueOf(String.valueOf(dclRecordId)));
            } else {
                if (selectedRows.isEmpty()) {
                    // Nothing selected: returns before any option variable is set.
                    return;
                }
                selectedRows.forEach(row -> dclRecordIds.add((Long) row.getPrimaryKeyValue()));
            }
            // Counted before locking, since addDclRecordMutexLock removes refused ids from the
            // list in place.
            int totalNum = dclRecordIds.size();
            List<String> msg = new ArrayList<>(10);
            // 分批操作完成后再次进入时已持有锁，不再检查
            if (!(isPersonForm && SocialInsuranceCalHelper.isBatchOpCompleted(option))) {
                msg = this.addDclRecordMutexLock(dclRecordIds, operateKey, isPersonForm);
            }
            if (!isPersonForm) {
                Set<Long> idSet = new HashSet<>(dclRecordIds);
                // Shrinks the operation's selection to the ids that got their lock, so it runs
                // only on those.
                selectedRows.removeIf(row -> !idSet.contains(row.getPrimaryKeyValue()));
                formOperate.setListSelectedData(selectedRows);
            }
            // For example 3 selected and 1 locked elsewhere gives totalNum 3, unlockedNum 2 and
            // one message in a summary form.
            this.showErrorMsg(msg, totalNum, dclRecordIds.size(), MutexServiceHelper.getOperateName("hcsi_dclrecord", operateKey));
            if (dclRecordIds.isEmpty()) {
                // All records refused cancels the operation; the option still gets the empty id
                // list.
                args.setCancel(true);
            }
            option.setVariableValue(IS_MUTEX_OP, "1");
        }
        // Stored for every operation that reaches here, controlled or not.
        option.setVariableValue(DCL_RECORD_IDS, SerializationUtils.serializeToBase64(dclRecordIds));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Uses the same key set as beforeDoOperation, so only controlled operations release.
        if (!this.getNetCtrlOpKeys().contains(operateKey)) {
            return;
        }
        OperateOption option = ((FormOperate) args.getSource()).getOption();
        // Releases only the ids kept in beforeDoOperation, not the ones refused there.
        List<Long> dclRecordIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue(DCL_RECORD_IDS, null));
        if (dclRecordIds != null) {
            this.releaseDclRecordMutexLock(dclRecordIds, operateKey);
        }
    }

    /**
     * 检查并锁定申报记录：被其他操作锁定的记录从列表中移除，返回其提示信息
     */
    private List<String> addDclRecordMutexLock(List<Long> dclRecordIds, String opKey, boolean isPersonForm) {
        List<String> msg = new ArrayList<>(10);
        // Record numbers for the lock messages, read in one query.
        Map<Long, String> idNumberMap = new HRBaseServiceHelper("hcsi_dclrecord")
                .queryOriginalCollection("id,number", new QFilter("id", "in", dclRecordIds).toArray()).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("number")));
        Iterator<Long> iterator = dclRecordIds.iterator();
        while (iterator.hasNext()) {
            Long dclRecordId = iterator.next();
            // A non-null lock info means the record is held elsewhere; it is reported and removed.
            String lockInfo = DclRecordHelper.getLockInfo(dclRecordId, idNumberMap.get(dclRecordId), opKey, isPersonForm);
            if (lockInfo != null) {
                msg.add(lockInfo);
                iterator.remove();
                continue;
            }
            // Locks each free record as it goes; a later refusal does not undo earlier locks.
            DclRecordHelper.mutexLockOperateKey(dclRecordId, opKey);
        }
        return msg;
    }

    protected void releaseDclRecordMutexLock(Collection<Long> dclRecordIds, String opKey) {
        for (Long dclRecordId : dclRecordIds) {
            DclRecordHelper.releaseLockOperateKey(dclRecordId, opKey);
        }
    }

    private void showErrorMsg(List<String> msg, int totalNum, int unlockedNum, String opName) {
        if (msg.isEmpty()) {
            return;
        }
        // A single record shows its message as a notification; several get a summary title with
        // total, unlocked and refused counts plus the message list.
        if (totalNum == 1) {
            this.getView().showErrorNotification(msg.get(0));
            return;
        }
        String title = HCSIErrInfoEnum.DCL_RECORD_COMMON_SUM_ERROR.getErrInfo(totalNum, opName, unlockedNum, msg.size());
        this.getView().showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, msg));
    }

    protected void recordSuccessfulOpLog(String opKey) {
        String opName = MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
        // Logged under the hcsi app and the list's form id.
        SITLogServiceHelper.addLog("hcsi", ((IListView) this.getView()).getBillFormId(), opName,
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opName));
    }

    protected void recordFailedOpLog(String opKey) {
        String opName = MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
        SITLogServiceHelper.addLog("hcsi", ((IListView) this.getView()).getBillFormId(), opName,
                HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opName));
    }

    /**
     * 将列表当前的过滤条件合并到filter中
     */
    protected void addListQFilter(QFilter filter) {
        // Takes the filters of the list control billlistap; each is and-ed into the given filter,
        // which changes in place.
        List<QFilter> qFilters = ((BillList) this.getView().getControl("billlistap")).generalFilterParameter().getQFilters();
        if (qFilters != null) {
            qFilters.forEach(filter::and);
        }
    }
}
