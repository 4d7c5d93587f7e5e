// Stand-in of the host platform: a transaction handle; markRollback is recorded, no real
// transaction is kept.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
        TX.rollbacks++;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
    }
}
