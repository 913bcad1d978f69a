// Stand-in for the host platform: a queue's consumer, registered in consumers.properties
// (queue = class); it gets each message of its queue after the publishing transaction.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId);
}
