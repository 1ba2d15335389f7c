// Stand-in for the platform's message helpers.
package kd.bos.message.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MessageUtils {
    public static String getExceptionStacktrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Null, "", an empty collection, map or array; a multi-language text is empty without a text. */
    public static boolean isEmpty(Object value) {
        if (value instanceof Map) {
            for (Object text : ((Map<?, ?>) value).values()) {
                if (!ObjectUtils.isEmpty(text)) {
                    return false;
                }
            }
            return true;
        }
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** Attachments over the setting "msg.attachment.maxsize" bytes in all (50 MB). */
    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        long size = 0;
        for (byte[] attachment : attachments) {
            size += attachment == null ? 0 : attachment.length;
        }
        return size > Long.getLong("msg.attachment.maxsize", 50L * 1024 * 1024);
    }

    /** The msg_type row of the in-memory store with that number, as a map; empty when none. */
    public static Map<String, Object> getMessageTypeInfo(String type) {
        Map<String, Object> info = new HashMap<>();
        for (DynamicObject row : ORM.select("msg_type", null, new QFilter[]{new QFilter("number", "=", type)}, false)) {
            info.putAll(row.getValues());
        }
        return info;
    }
}
