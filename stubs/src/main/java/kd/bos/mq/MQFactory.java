// Stand-in for the host platform: the message queue, in memory. Each message published is kept
// on its queue as JSON and shown to the user as "mq QUEUE: JSON".
package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import stubs.platform.Output;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, Queue<String>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        Queue<String> messages = queues.computeIfAbsent(queue, k -> new ConcurrentLinkedQueue<>());
        return message -> {
            String json = JSON.toJSONString(message, SerializerFeature.MapSortField);
            messages.add(json);
            Output.add("mq " + queue + ": " + json);
        };
    }

    /** The next message of the queue, or null (for a consumer). */
    public String poll(String queue) {
        Queue<String> messages = queues.get(queue);
        return messages == null ? null : messages.poll();
    }
}
