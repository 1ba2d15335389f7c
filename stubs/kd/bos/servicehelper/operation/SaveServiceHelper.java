// Stand-in for the platform's save operation, over the in-memory store behind ORM. A row without
// an id gets a new one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] rows) {
        ORM.save(rows);
        return rows;
    }
}
