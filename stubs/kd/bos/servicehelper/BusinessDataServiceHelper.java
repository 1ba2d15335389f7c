// Stand-in for the platform's business data service, over the in-memory store behind ORM. Loads
// return whole rows, with multi-language values.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Nothing is cached: loadSingleFromCache reads the in-memory store like load does, returning the
 * first matching row.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObjectCollection rows = ORM.select(entity, null, new QFilter[]{new QFilter("id", "=", pk)}, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.select(entity, fields, filters, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.select(entity, fields, filters, true).toArray(new DynamicObject[0]);
    }
}
