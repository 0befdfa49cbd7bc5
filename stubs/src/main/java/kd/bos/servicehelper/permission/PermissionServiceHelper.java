package kd.bos.servicehelper.permission;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's permission service: the super users are the perm_superuser records
 * of the store, and a user holds a permission item on an entity of an application when a
 * perm_userperm record says so.
 */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return !MemoryStore.select("perm_superuser", new QFilter[]{new QFilter("user", "=", userId)}).isEmpty();
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !MemoryStore.select("perm_userperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNumber),
                new QFilter("permitem", "=", permItemId)}).isEmpty();
    }
}
