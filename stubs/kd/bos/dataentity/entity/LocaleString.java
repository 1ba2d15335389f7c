// Stand-in for the platform's multi-language text: a map of language number to text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    /** The text of the current request language. */
    public LocaleString(String value) {
        setItem(currentLang(), value);
    }

    public LocaleString(Map<String, String> values) {
        super(values);
    }

    private static String currentLang() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public String getLocaleValue() {
        return get(currentLang());
    }

    @Override
    public String getDefaultItem() {
        return get(InteServiceHelper.getDefaultLangNumber());
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }
}
