package kd.bos.message.service;

/**
 * 消息服务配置 <br>
 * Settings of the message service, read from system properties.
 */
public class MessageServiceProperties {

    /**
     * DingTalk open API domain, without a trailing slash: the setting "dd.domain", or DingTalk's
     * public API domain.
     */
    public static String getDdDomain() {
        return System.getProperty("dd.domain", "https://oapi.dingtalk.com");
    }
}
