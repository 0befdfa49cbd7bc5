package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the platform's result of an entity operation: the ids of the objects it handled.
 */
public class OperationResult {

    /**
     * Only success ids here; the platform's result also reports success and errors.
     */
    private final List<Object> successPkIds = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
