/*
 * Deletes matching or listed records from the in-memory store and returns the store's count.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's delete service over the in-memory store.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, MemoryStore.select(entity, filters));
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return MemoryStore.delete(type.getName(), Arrays.asList(pks));
    }
}
