// Stand-in for the platform's message-service cache entries, kept in the MESSAGE_SERVICE cache
// region: the public WeCom token, and the marks of failed messages being handled (5 minutes).
package kd.bos.message.channel.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class MsgServiceCacheHelper {
    private static final String WXQY_PUBLIC_TOKEN = "wxqyPublicToken";
    private static final int DEAL_MESSAGE_TIMEOUT = 300;

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MESSAGE_SERVICE",
                new DistributeCacheHAPolicy());
    }

    public static String getWxqyPublicToken() {
        return (String) cache().get(WXQY_PUBLIC_TOKEN);
    }

    public static void putWxqyPublicTokenCache(String token, Integer expireIn) {
        cache().put(WXQY_PUBLIC_TOKEN, token, expireIn);
    }

    public static String getDealMessageKey(String messageId, String userIds, String channel) {
        return "dealMessage." + messageId + "." + userIds + "." + channel;
    }

    public static Object getCache(String key) {
        return cache().get(key);
    }

    public static void putDealMessageCache(String key, String value) {
        cache().put(key, value, DEAL_MESSAGE_TIMEOUT);
    }

    public static void deleteCache(String[] keys) {
        cache().remove(keys);
    }
}
