// Stand-in for the platform's message queue: one in-memory queue per region and queue name. A
// consumer takes the messages off with poll.
package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {
    private static final MQFactory FACTORY = new MQFactory();
    private final Map<String, Queue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region + "/" + queue, queue(region, queue));
    }

    /** The next message on the queue, or null when it is empty. */
    public Object poll(String region, String queue) {
        return queue(region, queue).poll();
    }

    private Queue<Object> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, q -> new ConcurrentLinkedQueue<>());
    }
}
