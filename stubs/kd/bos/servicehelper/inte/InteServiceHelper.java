// Stand-in for the platform's language settings: "lang.default" (zh_CN) and "lang.enabled"
// (zh_CN,en_US).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {
    public static String getDefaultLangNumber() {
        return System.getProperty("lang.default", "zh_CN");
    }

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String number : System.getProperty("lang.enabled", "zh_CN,en_US").split(",")) {
            langs.add(new EnabledLang(number.trim()));
        }
        return langs;
    }
}
