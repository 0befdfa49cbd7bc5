/*
 * Decides whether the current request user may query a given entity. Super users pass at once.
 * Otherwise the entity's metadata supplies its app id, and the platform permission service checks
 * that app id, the entity and the query permission item. Any exception during the check is logged
 * and counted as a denial.
 */
package kd.data.idi.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * IDI 模块权限校验
 *
 */
public class IDIPermissionHelper {

    private static final Log logger = LogFactory.getLog(IDIPermissionHelper.class);

    /**
     * Permission item id passed to checkPermission for query access.
     */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    private IDIPermissionHelper() {
    }

    public static boolean hasQueryPermission(String entityNumber) {
        try {
            long userId = RequestContext.get().getCurrUserId();
            if (PermissionServiceHelper.isSuperUser(userId)) {
                return true;
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // An entity number with no metadata cannot be checked, so access is denied.
            if (mainType == null) {
                return false;
            }
            String appId = mainType.getAppId();
            return PermissionServiceHelper.checkPermission(userId, appId, entityNumber,
                    PERM_ITEM_QUERY);
        } catch (Exception ex) {
            logger.error("Query permission check failed for entity [{}], deny access.",
                    entityNumber, ex);
            return false;
        }
    }
}
