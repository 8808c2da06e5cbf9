// Stand-in for the host platform: transactions over the in-memory store. The outermost handle
// takes a snapshot and restores it on close when any handle inside was marked for rollback.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.Store;

public class TX {
    private static int depth;
    private static boolean rollback;
    private static Map<String, Map<Object, DynamicObject>> snapshot;

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle notSupported() {
        return begin();
    }

    public static TXHandle required(String name) {
        return begin();
    }

    private static synchronized TXHandle begin() {
        if (depth++ == 0) {
            snapshot = Store.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (--depth == 0 && rollback) {
            Store.restore(snapshot);
        }
    }
}
