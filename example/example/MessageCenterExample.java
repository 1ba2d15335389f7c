// Example: plays the message center's part. It points the channel settings at a channel file,
// sets the request context, builds the message that the channel's handler takes, calls the
// handler and prints the map that comes back, one key=value a line.
//
// Arguments: <channel file> <channel number> <receiver> <title> <content>
// The channel number picks the handler: sms, newsms, email, dingding, weixinqy; any other number
// is the public WeCom channel. For newsms the title is the template code and the content the
// template variables (JSON).
package example;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.service.handler.DingdingHandler;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.message.service.handler.WeixinqyPublicHandler;

public class MessageCenterExample {
    public static void main(String[] args) {
        if (args.length != 5) {
            System.err.println("usage: <channel file> <channel number> <receiver> <title> <content>");
            System.exit(2);
        }
        System.setProperty("msg.channel.file", args[0]);
        RequestContext.get().setTenantCode("example");
        String channel = args[1];
        String receiver = args[2];
        String title = args[3];
        String content = args[4];
        Map<String, Object> result;
        switch (channel) {
            case "sms":
            case "newsms":
                ShortMessageInfo sms = new ShortMessageInfo();
                sms.setPhone(Collections.singletonList(receiver));
                sms.setMessage(content);
                sms.setSmsTplCode(title);
                sms.setSmsTplVariable(content);
                sms.setUseridAndPhone(Collections.emptyMap());
                result = "sms".equals(channel) ? MessageHandler.sendShortMessage(sms, null, channel)
                        : MessageHandler.sendNewShortMessage(sms, null, channel);
                break;
            case "email":
                EmailInfo email = new EmailInfo();
                email.setReceiver(Collections.singletonList(receiver));
                email.setTitle(title);
                email.setContent(content);
                result = EmailHandler.sendEmail(email, false, channel);
                break;
            case "dingding":
                DingdingMessageInfo dingding = new DingdingMessageInfo();
                dingding.setUserIds(receiver);
                dingding.setTitle(title);
                dingding.setContent(content);
                result = DingdingHandler.sendMessage(dingding);
                break;
            default:
                WeixinqyMessageInfo weixinqy = new WeixinqyMessageInfo();
                weixinqy.setMsgId(System.currentTimeMillis());
                weixinqy.setUserIds(receiver);
                weixinqy.setTitle(title);
                weixinqy.setContent(content);
                result = "weixinqy".equals(channel) ? WeixinqyHandler.sendMessage(weixinqy)
                        : WeixinqyPublicHandler.sendMessage(weixinqy);
        }
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            System.out.println(entry.getKey() + "=" + entry.getValue());
        }
    }
}
