package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's id service: ids come from the in-memory store.
 */
public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
