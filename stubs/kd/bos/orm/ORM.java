// Stand-in for the platform's ORM and the database behind it: an in-memory store of rows of any
// entity, keyed by id, with no schema. Reads hand out copies; a save merges the given properties
// into the stored row. Multi-language values come back as ILocaleString when multi-language
// loading is on, else as the current language's text.
package kd.bos.orm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {
    private static Map<String, Map<Long, DynamicObject>> store = new HashMap<>();

    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public Hint hint() {
        return hint;
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return select(entity, fields, filters, hint.loadMultiLang);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Copies of the matching rows; fields "*" or null give every property. */
    public static synchronized DynamicObjectCollection select(String entity, String fields, QFilter[] filters,
            boolean multiLang) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : table(entity).values()) {
            if (matches(row, filters)) {
                result.add(copy(row, fields, multiLang));
            }
        }
        return result;
    }

    /** Inserts rows, or merges their properties into the stored rows with the same id. */
    public static synchronized void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0L) {
                row.set("id", DBServiceHelper.genGlobalLongId());
            }
            DynamicObject stored = table(row.getEntityName()).computeIfAbsent(row.getLong("id"),
                    id -> new DynamicObject(row.getEntityName()));
            stored.getValues().putAll(copy(row, null, true).getValues());
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int before = table(entity).size();
        table(entity).values().removeIf(row -> matches(row, filters));
        return before - table(entity).size();
    }

    /** A copy of the whole store, for a transaction to roll back to. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : store.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            table.getValue().forEach((id, row) -> rows.put(id, copy(row, null, true)));
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        store = snapshot;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return store.computeIfAbsent(entity.toLowerCase(), e -> new LinkedHashMap<>());
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static DynamicObject copy(DynamicObject row, String fields, boolean multiLang) {
        DynamicObject copy = new DynamicObject(row.getEntityName());
        Iterable<String> names = fields == null || "*".equals(fields.trim()) ? row.getValues().keySet()
                : java.util.Arrays.asList(fields.split(","));
        for (String name : names) {
            Object value = row.get(name.trim());
            if (value instanceof ILocaleString) {
                value = multiLang ? new LocaleString((ILocaleString) value) : ((ILocaleString) value).getLocaleValue();
            }
            copy.set(name.trim(), value);
        }
        return copy;
    }

    public static class Hint {
        private boolean loadMultiLang;

        public void setLoadMultiLang(boolean loadMultiLang) {
            this.loadMultiLang = loadMultiLang;
        }
    }
}
