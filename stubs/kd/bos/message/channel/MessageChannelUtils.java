// Stand-in for the platform's message-channel helpers, over the channel file of MsgServiceCache.
package kd.bos.message.channel;

import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

public class MessageChannelUtils {
    public static boolean isEmailChannel(String number, MsgChannelInfo channel) {
        return "email".equals(number) || channel != null && "email".equals(channel.getCategory());
    }

    public static MsgChannelInfo getChannelConfig(String number) {
        return MsgServiceCache.getMsgChannel(number);
    }
}
