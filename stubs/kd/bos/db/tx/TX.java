// Stand-in for the platform's transactions over the in-memory store behind ORM.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
