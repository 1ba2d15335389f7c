// Stand-in for the platform's queue publisher: publishing puts the message on its in-memory
// queue and logs it.
package kd.bos.mq;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePublisher {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessagePublisher.class);
    private final String name;
    private final Queue<Object> queue;

    MessagePublisher(String name, Queue<Object> queue) {
        this.name = name;
        this.queue = queue;
    }

    public void publish(Object message) {
        queue.add(message);
        LOGGER.info("published to {}: {}", name, message);
    }

    public void close() {
    }
}
