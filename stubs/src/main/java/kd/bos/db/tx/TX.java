// Stand-in for the host platform's transactions, for running here: the outermost one snapshots the in-memory store, inner ones join it.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.MemoryStore;

public class TX {

    private static int depth;

    private static Object snapshot;

    private static boolean rollback;

    public static synchronized TXHandle required(String name) {
        if (depth++ == 0) {
            snapshot = MemoryStore.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void close() {
        if (--depth == 0) {
            if (rollback) {
                MemoryStore.restore(snapshot);
            }
            snapshot = null;
        }
    }
}
