// Stand-in for the platform's multi-language text: a map of language number to text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    /** The text of the current request language. */
    String getLocaleValue();

    /** The text of the default language. */
    String getDefaultItem();

    String getItem(String lang);

    void setItem(String lang, String value);
}
