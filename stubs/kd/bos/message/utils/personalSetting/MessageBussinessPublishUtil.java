// Stand-in for the platform's business-message publisher: the message goes on the queue
// workflow/message_business.
package kd.bos.message.utils.personalSetting;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class MessageBussinessPublishUtil {
    public static void publishBizMessage(MessageBussinessInfo info) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", "message_business");
        publisher.publish(info);
        publisher.close();
    }
}
