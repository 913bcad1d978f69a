/*
 * Audits or unaudits calculation details on the social calculation thread pool. The details are
 * split into batches of 500, and each batch runs as a SocialTaskAuditOrUnauditThread that shares
 * the failure map, a lock object and a countdown latch with this service. After waiting on the
 * latch, the service returns a copy of the failures, grouped by message, taken under the same lock
 * the workers use to merge their results.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.SITListUtil;

/**
 * 批量审核，反审核service
 */
public class SocialTaskAuditOrUnauditService {
    private static final Log logger = LogFactory.getLog(SocialTaskAuditOrUnauditService.class);
    private String recordId;
    private String opKey;
    /**
     * Batch size of the split: 1,200 details give batches of 500, 500 and 200, so three workers
     * run.
     */
    private static final int batchSize = 500;
    private List<DynamicObject> detailDys;
    /**
     * Failure message to file numbers, filled by the workers while they hold the shared lock.
     */
    private Map<String, List<String>> failFileNumbers;
    private static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";

    public SocialTaskAuditOrUnauditService(List<DynamicObject> detailDys, String recordId, String opKey) {
        this.detailDys = detailDys;
        this.recordId = recordId;
        this.opKey = opKey;
        failFileNumbers = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * 多线程进行审核或者反审核每一条的计算明细
     *
     * @return 失败的档案编号
     */
    public Map<String, List<String>> auditOrUnauditDetailByMultiThread() {
        List<List<DynamicObject>> detailDysSplits = SITListUtil.split(detailDys, batchSize);
        // 同步计数器
        CountDownLatch countDownLatch  = new CountDownLatch(detailDysSplits.size());
        // Taken on the calling thread and handed to each worker.
        RequestContext requestContext  = RequestContext.get();
        // 用于同步写共享结果的lock
        Object lock = new Object();
        detailDysSplits.forEach(detailSplit -> {
            SocialTaskAuditOrUnauditThread socialTaskAuditOrUnauditThread = new SocialTaskAuditOrUnauditThread(requestContext,
                    countDownLatch, detailSplit, recordId, opKey, failFileNumbers, lock);
            SITThreadPoolFactory.getSocialCalThreadPool().execute(socialTaskAuditOrUnauditThread);
        });
        try {
            // The wait grows with the batch count, 5 seconds per batch (3 batches wait up to 15
            // s). With no batches the latch starts at zero and returns at once. On timeout a copy of
            // the map as it stands is returned.
            boolean success = countDownLatch.await(5 * detailDysSplits.size(), TimeUnit.SECONDS);
            logger.info("SocialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread, opKey is {}, result is {}", opKey, success);
        }
        catch (InterruptedException e) {
            logger.error("Details audit error:", opKey, e);
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // The copy is made under the lock and copies each list too, so workers still merging after
        // a timeout cannot change the returned map.
        synchronized (lock) {
            Map<String, List<String>> snapshot = Maps.newHashMapWithExpectedSize(failFileNumbers.size());
            failFileNumbers.forEach((key, value) -> snapshot.put(key, new ArrayList<>(value)));
            return snapshot;
        }
    }
}
