// Stand-in for the platform's message settings: "qywx.newstype.enable" (false) sends WeCom link
// messages as news.
package kd.bos.message.utils;

public class MessageConfigurationUtil {
    public static boolean isEnableQywxNewsType() {
        return Boolean.getBoolean("qywx.newstype.enable");
    }
}
