// Stand-in for the platform's SMS provider numbers of the new SMS channel.
package kd.bos.message.utils;

public class NewSMSProvider {
    public static final String ALIYUN = "aliyun";

    public static boolean isAliyun(String provider) {
        return ALIYUN.equalsIgnoreCase(provider);
    }
}
