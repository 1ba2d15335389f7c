// Stand-in for the platform's query filter: "=" and "in" on one property. Numbers match by
// value, anything else by its text.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Any operator other than these two throws UnsupportedOperationException here, whereas the
 * platform's filter also accepts comparisons such as > and like.
 */
public class QFilter {
    private final String property;
    private final String operator;
    private final Object value;

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator.trim().toLowerCase();
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if ("=".equals(operator)) {
            return same(actual, value);
        }
        if ("in".equals(operator)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object candidate : values) {
                if (same(actual, candidate)) {
                    return true;
                }
            }
            return false;
        }
        throw new UnsupportedOperationException("QFilter operator " + operator);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.toString().equals(b.toString());
    }
}
