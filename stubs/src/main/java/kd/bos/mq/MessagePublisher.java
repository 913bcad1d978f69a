// Stand-in for the host platform: publishes messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    /** The in-memory queue holds no connection, so there is nothing to release. */
    default void close() {
    }
}
