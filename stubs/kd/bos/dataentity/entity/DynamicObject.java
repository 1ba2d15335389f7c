// Stand-in for the platform's data row: the values of one entity row by property name, where
// names match whatever their case.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public boolean containsProperty(String property) {
        return values.containsKey(property);
    }

    public String getString(String property) {
        Object value = get(property);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public ILocaleString getLocaleString(String property) {
        Object value = get(property);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }
}
