// Stand-in for the platform's reverse-proxy URL helper.
package kd.bos.util;

public class RevProxyUtil {
    public static String addSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
