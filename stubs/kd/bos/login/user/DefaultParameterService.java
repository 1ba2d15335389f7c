// Stand-in for the platform's default parameters: the parameter KEY is the setting
// "param.KEY", null when not set.
package kd.bos.login.user;

public class DefaultParameterService {
    public static String getDefaultValueByKey(String key) {
        return System.getProperty("param." + key);
    }
}
