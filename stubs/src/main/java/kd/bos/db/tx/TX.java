package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's transactions over the in-memory store, one per thread; nested
 * handles join the outer one.
 */
public class TX {

    private static final ThreadLocal<TX> CURRENT = new ThreadLocal<>();

    private int depth;
    private boolean rollback;
    private final List<Object[]> journal = new ArrayList<>();

    public static TXHandle required() {
        TX tx = CURRENT.get();
        if (tx == null) {
            tx = new TX();
            CURRENT.set(tx);
        }
        tx.depth++;
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Notes a record's state before a change, so that a rollback can put it back. */
    public static void record(String entity, Object key, DynamicObject before) {
        TX tx = CURRENT.get();
        if (tx != null) {
            tx.journal.add(new Object[]{entity, key, before});
        }
    }

    static void markRollback() {
        TX tx = CURRENT.get();
        if (tx != null) {
            tx.rollback = true;
        }
    }

    static void end() {
        TX tx = CURRENT.get();
        if (tx == null || --tx.depth > 0) {
            return;
        }
        CURRENT.remove();
        if (tx.rollback) {
            for (int i = tx.journal.size() - 1; i >= 0; i--) {
                Object[] change = tx.journal.get(i);
                MemoryStore.restore((String) change[0], change[1], (DynamicObject) change[2]);
            }
        }
    }
}
