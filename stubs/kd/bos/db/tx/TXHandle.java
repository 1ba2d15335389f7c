// Stand-in for the platform's transaction handle: the store is copied when it opens, and put
// back on close after markRollback.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class TXHandle {
    private final Map<String, Map<Long, DynamicObject>> snapshot = ORM.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            ORM.restore(snapshot);
        }
    }
}
