// Stand-in for the host platform: one open transaction scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    public void markRollback() {
        TX.markRollback();
    }

    /** Ends the scope; what was marked for rollback is still rolled back. */
    public void commit() {
        close();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end();
        }
    }
}
