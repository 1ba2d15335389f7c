// Stand-in for the platform's id generator: ids rise from the start time in milliseconds.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genGlobalLongId(), 36);
    }
}
