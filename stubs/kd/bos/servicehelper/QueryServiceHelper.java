// Stand-in for the platform's query service, over the in-memory store behind ORM. Multi-language
// values come back as the current language's text.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.select(entity, fields, filters, false);
    }
}
