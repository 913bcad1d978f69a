/*
 * Publishes one message per batch to the fixed queue in the "sit" region, sending the caller's map
 * unchanged as the message body; the class holds only static members and cannot be instantiated.
 */
package kd.sit.hcsi.business.declare.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * <p>申报名单记录分批生成消息发布：每批一条消息，消费者从 SITAppCache.get(cacheKey) 读取批次数据</p>
 */
public class BatchDclRecordPublisher {
    private static final Log LOG = LogFactory.getLog(BatchDclRecordPublisher.class);

    /**
     * 消息区域
     */
    public static final String MQ_REGION = "sit";

    /**
     * 申报名单记录生成队列
     */
    public static final String MQ_QUEUE = "hcsi_batchdclrecord_queue";

    private BatchDclRecordPublisher() {
    }

    /**
     * 发布一批申报名单记录生成消息
     *
     * @param param {cacheKey, batchId, dclRecordId}
     */
    public static void publishBatchDclRecordMsg(Map<String, Object> param) {
        LOG.info("BatchDclRecordPublisher.publishBatchDclRecordMsg: cacheKey is {}, batchId is {}, dclRecordId is {}",
                param.get("cacheKey"), param.get("batchId"), param.get("dclRecordId"));
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE);
        try {
            publisher.publish(param);
        } finally {
            // Closing in finally releases this call's publisher even when publish throws, and no
            // publisher is reused across calls.
            publisher.close();
        }
    }
}
