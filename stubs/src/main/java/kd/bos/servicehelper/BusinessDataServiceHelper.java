/*
 * Loads records from the in-memory store as copies that hold only the id and the fields named.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's business-data service: whole records of the in-memory store, or the
 * named fields of them, as DynamicObjects that a save writes back.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject found = MemoryStore.find(type.getName(), pk);
            if (found != null) {
                list.add(MemoryStore.copy(found, type));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(MemoryStore.select(entity, filters).toArray(), type(entity, fields));
    }

    /**
     * Returns the stored object itself, not a copy, so changing it changes the store without a
     * save. The platform instead loads a fresh object.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject[] found = load(new Object[]{pk}, type(entity, fields));
        return found.length == 0 ? null : found[0];
    }

    /** The entity's type holding the id and the named fields (their first path segment). */
    private static DynamicObjectType type(String entity, String fields) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(entity);
        Set<String> names = new LinkedHashSet<>();
        for (String field : fields.split(",")) {
            String name = field.trim().split("\\.")[0];
            if (full.getProperty(name) != null && !"id".equals(name)) {
                names.add(name);
            }
        }
        return EntityMetadataCache.getSubDataEntityType(entity, names);
    }
}
