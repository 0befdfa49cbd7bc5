package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's save service over the in-memory store: a new object gets an id and
 * is inserted; an existing one has the values it holds written over the stored record.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MemoryStore.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject obj) {
        update(new DynamicObject[]{obj});
    }

    /** Writes the values of records that exist; others are left alone. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (MemoryStore.exists(obj.getDynamicObjectType().getName(), obj.getPkValue())) {
                MemoryStore.save(obj);
            }
        }
    }
}
