// Stand-in for the host platform: a transaction handle on the thread's connection.
package kd.bos.db.tx;

import stubs.platform.Db;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
        Db.begin();
    }

    public void markRollback() {
        Db.markRollback();
    }

    public void commit() {
        Db.commit();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Db.end();
        }
    }
}
