// Stand-in for the platform's text resources: the text given is the text used, with its
// arguments formatted in when there are any.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static ILocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
