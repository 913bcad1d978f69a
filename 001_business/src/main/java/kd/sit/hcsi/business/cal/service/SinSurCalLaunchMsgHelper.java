/*
 * Collects messages per recordId during calculation launch and shows them in an operation result
 * form. Each recordId has one list in the "hcsi" app cache. Writers append under a distributed
 * lock on that recordId, readers use findMessage, showMessage or hasMessage, and clearMessage
 * removes the list.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;

@SuppressWarnings("all")
public class SinSurCalLaunchMsgHelper {

    /**
     * 添加信息
     *
     * @param recordId 联系Key
     * @param msg      枚举
     * @param param    参数
     */
    public void addMessage(String recordId, CalApiResultErrInfoEnum msg, Object... param) {

        // The enum formats its own text from the arguments. The result then goes through the
        // String overload, which does the locking.
        String msgStr = msg.getErrInfo(param);

        addMessage(recordId, msgStr);

    }

    /**
     * 添加信息
     *
     * @param recordId 联系Key
     * @param msg      消息
     */
    public void addMessage(String recordId, String msg) {

        // The cached list is read, changed and written back. Without this lock, two writers for
        // one recordId could both read the old list and one message would be lost. The lock is
        // closed at the end of the block.
        try (DLock dLock = DLock.create(lockKey(recordId))) {

            dLock.lock();
            String cacheKey = cacheKey(recordId);
            IAppCache cache = cache();

            List<String> msgList = cache.get(cacheKey, List.class);
            // A null list means no message has been stored yet, so a new one-element list is
            // created.
            if (msgList == null) {
                msgList = Lists.newArrayList(msg);
            } else {
                msgList.add(msg);
            }

            // The list is put back after every change so the cache holds the appended entry.
            cache.put(cacheKey, msgList);

        }

    }

    /**
     * 展示消息
     *
     * @param recordId          联系Key
     * @param operateName       操作名
     * @param title             标题
     * @param formView
     */
    public void showMessage(String recordId, String operateName, String title, IFormView formView) {

        List<String> messageList = findMessage(recordId);

        // No form is shown when the record has no list or an empty one.
        if (CollectionUtils.isEmpty(messageList)) {
            return;
        }

        FormShowParameter formShowParameter = SITShowFormServiceHelper.getOperationResultParameter(operateName, title, messageList);
        formShowParameter.setCustomParam("head", HCSIErrInfoEnum.CAL_TASK_PRE_CAL_CHECK_TITLE.getErrInfo());

        formView.showForm(formShowParameter);

    }

    /**
     * 是否含有消息
     * @param recordId  联系Key
     * @return
     */
    public boolean hasMessage(String recordId){

        // True for any cached list, even an empty one, whereas showMessage skips empty lists.
        return findMessage(recordId) != null;

    }

    /**
     * 查找消息
     * @param recordId  联系Key
     * @return
     */
    public List<String> findMessage(String recordId){

        return cache().get(cacheKey(recordId), List.class);

    }

    /**
     * 缓存key
     * @param recordId
     * @return
     */
    private String cacheKey(String recordId) {
        return "SinSurCalLaunchMsgHelper_CK_" + recordId;
    }

    /**
     * 分布式锁Key
     * @param recordId
     * @return
     */
    private String lockKey(String recordId) {
        return "SinSurCalLaunchMsgHelper_DL_" + recordId;
    }

    private static IAppCache cache() {
        return AppCache.get("hcsi");
    }

    public void clearMessage(String recordId){
        cache().remove(this.cacheKey(recordId));
    }
}
