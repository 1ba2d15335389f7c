// Stand-in for the platform's SMS provider numbers of the old SMS channel.
package kd.bos.message.utils;

public class SMSProvider {
    public static final String WEIGOUTONG = "weigoutong";
    public static final String CLOUDPLAT = "cloudplat";

    public static boolean isWeiGouTong(String provider) {
        return WEIGOUTONG.equalsIgnoreCase(provider);
    }

    public static boolean isCloudPlat(String provider) {
        return CLOUDPLAT.equalsIgnoreCase(provider);
    }
}
