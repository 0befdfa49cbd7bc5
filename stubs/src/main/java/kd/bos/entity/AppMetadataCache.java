package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's application cache: the applications are the bos_app records of the
 * store; null for an application that is not there.
 */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : MemoryStore.query("bos_app", "id,number", new QFilter[]{new QFilter("number", "=", appNumber)}, null, 1)) {
            return new AppInfo(app.getString("id"));
        }
        return null;
    }
}
