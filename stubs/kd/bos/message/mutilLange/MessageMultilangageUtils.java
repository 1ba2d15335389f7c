// Stand-in for the platform's multi-language helpers, over the enabled languages.
package kd.bos.message.mutilLange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class MessageMultilangageUtils {
    /** Cuts each language's text to at most maxLength characters. */
    public static void clipLocaleString(ILocaleString value, int maxLength) {
        if (value == null) {
            return;
        }
        for (Map.Entry<String, String> entry : value.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > maxLength) {
                entry.setValue(entry.getValue().substring(0, maxLength));
            }
        }
    }

    public static List<Lang> getSupportLangs() {
        List<Lang> langs = new ArrayList<>();
        for (EnabledLang lang : InteServiceHelper.getEnabledLang()) {
            langs.add(Lang.valueOf(lang.getNumber()));
        }
        return langs;
    }
}
