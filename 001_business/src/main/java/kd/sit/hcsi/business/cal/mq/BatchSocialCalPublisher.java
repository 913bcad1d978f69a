/*
 * Publishes one message per batch to the queue named by REGION and QUEUE. The parameter map is
 * sent unchanged, and the log line reads only its recordId and batchId keys.
 */
package kd.sit.hcsi.business.cal.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 社保计算批次消息发布：每个批次一条消息 {recordId, batchId}，
 * 消费者从 SITAppCache(recordId) 中按 batchId 取出该批次的档案并计算
 */
public class BatchSocialCalPublisher {

    private static final Log LOG = LogFactory.getLog(BatchSocialCalPublisher.class);

    public static final String REGION = "sit";

    public static final String QUEUE = "hcsi_batchsocialcal_queue";

    private BatchSocialCalPublisher() {
    }

    public static void publishBatchCalMsg(Map<String, Object> param) {
        LOG.info("BatchSocialCalPublisher.publishBatchCalMsg recordId:{}, batchId:{}", param.get("recordId"), param.get("batchId"));
        // A new publisher is created for every call and closed in the finally block. It is
        // released even when publish throws, and nothing is held between calls.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(param);
        } finally {
            publisher.close();
        }
    }
}
