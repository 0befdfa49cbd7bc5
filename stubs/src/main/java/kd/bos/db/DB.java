package kd.bos.db;

import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's database access: ids come from the in-memory store.
 */
public class DB {

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }
}
