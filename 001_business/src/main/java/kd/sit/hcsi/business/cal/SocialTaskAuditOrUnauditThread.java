/*
 * Runs one batch of detail audit or unaudit through SocialInsuranceCalService, then merges the
 * result into state shared with the other batches. The batch failures, grouped by message, are
 * added to the shared map. The fail and success counts are added to a progress record in the app
 * cache named by recordId. Both steps run under the lock passed in by the service, and the latch
 * is counted down whether the batch succeeds or throws.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public class SocialTaskAuditOrUnauditThread implements Runnable {
    private static final Log logger = LogFactory.getLog(SocialTaskAuditOrUnauditThread.class);
    private RequestContext requestContext;
    private CountDownLatch countDownLatch;
    private List<DynamicObject> detailSplit;
    private String recordId;
    private String opKey;
    /**
     * Shared with the service and the other workers; written only inside the shared lock.
     */
    private Map<String, List<String>> failFileNumbers;
    private Object lock;
    /**
     * Formatted with the record id, so record "R1" gives the key "SocialTaskAuditProgress_R1".
     */
    public static final String KEY_SOCIAL_TASK_AUDIT_PROGRESS = "SocialTaskAuditProgress_%s";

    public SocialTaskAuditOrUnauditThread(RequestContext requestContext, CountDownLatch countDownLatch, List<DynamicObject> detailSplit, String recordId, String opKey, Map<String, List<String>> failFileNumbers, Object lock) {
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.detailSplit = detailSplit;
        this.recordId = recordId;
        this.opKey = opKey;
        this.failFileNumbers = failFileNumbers;
        this.lock = lock;
    }

    @Override
    public void run() {
        try {
            DynamicObjectCollection detailCollection = new DynamicObjectCollection();
            List<Long> batchSuccessFilevIds = Lists.newArrayListWithExpectedSize(10);
            Map<String, List<String>> batchFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
            SocialInsuranceCalService service = new SocialInsuranceCalService();
            // The service fills the batch failure map and the list of succeeded file version ids;
            // only the size of that list is used.
            service.addAuditOrUnauditFailListAndSave(opKey, detailSplit.toArray(new DynamicObject[0]), detailCollection, batchFailFileNumbers, batchSuccessFilevIds);
            mergeBatchResult(batchFailFileNumbers, batchSuccessFilevIds.size());
        } catch (Exception e) {
            logger.error("Social Task Audit/Unaudit Thread Exception:", e);
            // Nothing of the batch is saved: each of its details fails, under the error's message.
            List<String> batchFileNumbers = detailSplit.stream().map(detail -> detail.getString("sinsurfilev.number"))
                    .collect(Collectors.toCollection(ArrayList::new));
            // String.valueOf turns a null message into the key "null". The numbers are gathered
            // into an ArrayList so that a later batch with the same message can append to the list
            // once it sits in the shared map.
            mergeBatchResult(Collections.singletonMap(String.valueOf(e.getMessage()), batchFileNumbers), 0);
        } finally {
            // In finally, so the latch reaches zero even after a failure and the waiting service
            // is not held to its timeout.
            countDownLatch.countDown();
        }
    }

    /**
     * The fail count is the total of all list sizes, so {"m1": [a, b], "m2": [c]} adds 3. If no
     * progress record is cached, the counters are skipped but the failures are still merged.
     */
    private void mergeBatchResult(Map<String, List<String>> batchFailFileNumbers, int successNum) {
        synchronized (lock) {
            int failNum = 0;
            for (Map.Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
                List<String> failFileNum = entry.getValue();
                failNum += failFileNum.size();
            }
            SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = getSocialTaskAuditProgressDTO();
            if (socialTaskAuditProgressDTO != null) {
                socialTaskAuditProgressDTO.setFail(socialTaskAuditProgressDTO.getFail() + failNum);
                socialTaskAuditProgressDTO.setSuccess(socialTaskAuditProgressDTO.getSuccess() + successNum);
                writeDTOOnAppCache(socialTaskAuditProgressDTO);
            }
            addAllBatchFailFilevIds(batchFailFileNumbers);
        }
    }

    /**
     * Reads the progress record from the SITAppCache named by recordId; null when none was stored.
     */
    private SocialTaskAuditProgressDTO getSocialTaskAuditProgressDTO() {
        ISITAppCache appCache = SITAppCache.get(recordId);
        return (SocialTaskAuditProgressDTO)appCache.get(String.format(Locale.ROOT, KEY_SOCIAL_TASK_AUDIT_PROGRESS,
                recordId), SocialTaskAuditProgressDTO.class);
    }

    private void writeDTOOnAppCache(SocialTaskAuditProgressDTO socialTaskAuditProgressDTO) {
        ISITAppCache appCache = SITAppCache.get(recordId);
        appCache.put(String.format(Locale.ROOT, KEY_SOCIAL_TASK_AUDIT_PROGRESS,
                recordId), socialTaskAuditProgressDTO);
    }

    /**
     * A new message stores the batch list itself in the shared map; a known message has the batch
     * numbers appended to its existing list.
     */
    private void addAllBatchFailFilevIds(Map<String, List<String>> batchFailFileNumbers) {
        for (Map.Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            List<String> list = failFileNumbers.get(key);
            if (list == null) {
                failFileNumbers.put(key, value);
            } else {
                list.addAll(value);
                failFileNumbers.put(key, list);
            }
        }
    }
}
