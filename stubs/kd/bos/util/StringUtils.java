// Stand-in for the platform's string helper.
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }
}
