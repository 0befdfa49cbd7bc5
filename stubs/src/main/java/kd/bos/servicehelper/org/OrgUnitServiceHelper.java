package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's organisation service: the root is the bos_org record without a parent.
 */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        for (DynamicObject org : MemoryStore.query("bos_org", "id", new QFilter[]{new QFilter("parent", "=", null)}, "id", 1)) {
            return org.getLong("id");
        }
        return 0L;
    }
}
