// Stand-in for the host platform's transaction handle, for running here: rollback restores the store's snapshot.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.close();
    }
}
