package kd.sit.hcsi.business.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.hcsi.business.push.CalResultPushHelper;

/**
 * 社保计算结果推送算薪 / 撤回 SDK
 */
public class KDSocInsuranceSdkHelper {

    /**
     * "1" 推送，"2" 撤回
     */
    public static final Set<String> PUSH_AND_RECALL_TYPE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("1", "2")));

    private KDSocInsuranceSdkHelper() {
    }

    /**
     * 生成推送日志、更新明细推送状态并发送推送消息，再记录操作日志。
     * 异常（如编码规则异常）直接抛给调用方。
     *
     * @param taskIds      本次推送的社保计算任务
     * @param calPersonDys 可推送的社保明细
     * @param pushType     "1" 推送，"2" 撤回
     * @param entityNumber 明细实体编码，如 hcsi_calperson
     * @param withholdtype 代扣类型
     * @param withholddate 代扣日期 yyyy-MM，可为空
     */
    public static void pushSocInsuranceToSalary(List<Long> taskIds, DynamicObject[] calPersonDys, String pushType,
                                                String entityNumber, String withholdtype, String withholddate) {
        CalResultPushHelper.generatePushRecordAndUpdatePersons(pushType, calPersonDys, taskIds, withholdtype, withholddate);
        CalResultPushHelper.addPushOperateLog(pushType, entityNumber);
    }
}
