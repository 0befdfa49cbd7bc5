package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's operation service. It knows the "save" operation only: the objects
 * are saved to the named entity in the in-memory store (inserted, or written over the stored
 * records), and the result lists their ids. An entity that does not exist fails.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        EntityMetadataCache.getDataEntityType(entityNumber);
        if (!"save".equals(operationKey)) {
            throw new KDBizException(String.format("The stand-in has no operation %s.", operationKey));
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            if (!entityNumber.equals(obj.getDynamicObjectType().getName())) {
                throw new KDBizException(String.format("The object is a %s, not a %s.", obj.getDynamicObjectType().getName(), entityNumber));
            }
            MemoryStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
