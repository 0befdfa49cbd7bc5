package kd.bos.db.tx;

/**
 * Stand-in of the platform's transaction handle: closing the outermost handle ends the
 * transaction, undoing what it saved and deleted when any handle marked a rollback.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end();
    }
}
