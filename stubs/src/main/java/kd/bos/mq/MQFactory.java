// Stand-in for the host platform: the message queue, in memory. Each message published is kept
// on its queue as JSON and shown to the user as "mq QUEUE: JSON"; after the publishing transaction
// it goes to the consumer registered for its queue in consumers.properties, one at a time a queue.
package kd.bos.mq;

import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import stubs.platform.Db;
import stubs.platform.Output;
import stubs.platform.Registry;
import stubs.platform.Threads;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, Queue<String>> queues = new ConcurrentHashMap<>();
    private final Map<String, ExecutorService> deliveries = new ConcurrentHashMap<>();
    private final Properties consumers = Registry.load("consumers.properties");

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        Queue<String> messages = queues.computeIfAbsent(queue, k -> new ConcurrentLinkedQueue<>());
        return message -> {
            String json = JSON.toJSONString(message, SerializerFeature.MapSortField);
            messages.add(json);
            Output.add("mq " + queue + ": " + json);
            String consumer = consumers.getProperty(queue);
            if (consumer != null) {
                Db.afterCommit(() -> deliveries.computeIfAbsent(queue, k -> Executors.newSingleThreadExecutor(r -> {
                    Thread thread = new Thread(r, "mq-" + queue);
                    thread.setDaemon(true);
                    return thread;
                })).execute(Threads.track(() -> deliver(queue, consumer))));
            }
        };
    }

    private void deliver(String queue, String consumer) {
        String json = poll(queue);
        if (json == null) {
            return;
        }
        try {
            MessageConsumer instance = (MessageConsumer) Class.forName(consumer).getDeclaredConstructor().newInstance();
            instance.onMessage(JSON.parse(json), UUID.randomUUID().toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next message of the queue, or null (for a consumer). */
    public String poll(String queue) {
        Queue<String> messages = queues.get(queue);
        return messages == null ? null : messages.poll();
    }
}
