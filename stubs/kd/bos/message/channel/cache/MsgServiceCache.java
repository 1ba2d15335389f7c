// Stand-in for the platform's message-channel settings: read from the JSON file that the setting
// "msg.channel.file" names, an object keyed by channel number (e.g. "email", "sms", "dingding",
// "weixinqy"). A nested object or list in a channel, such as its config, stands for its JSON text.
// The file is read on every call; a channel it lacks is not configured (null).
package kd.bos.message.channel.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.channel.model.MsgChannelInfo;

public class MsgServiceCache {
    public static MsgChannelInfo getMsgChannel(String number) {
        String file = System.getProperty("msg.channel.file");
        if (file == null) {
            return null;
        }
        JSONObject channels;
        try {
            channels = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONObject channel = channels.getJSONObject(number);
        if (channel == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : channel.entrySet()) {
            if (!(entry.getValue() instanceof String) && entry.getValue() != null) {
                entry.setValue(JSON.toJSONString(entry.getValue()));
            }
        }
        return channel.toJavaObject(MsgChannelInfo.class);
    }
}
