package kd.bos.ext.data.idi.sdk;

import java.util.Map;

/**
 * Stand-in of the platform SDK's auto-approve condition plug-in: a customer's class, named in the
 * auto-approve settings, that decides whether a scene's condition holds for an audit result.
 */
public interface IAutoApproveConditionPlugin {

    boolean executeMatch(String entityNumber, String billId, String taskType, long taskId, String schemaNumber,
                         String schemaResultJson, Map<String, String> params);
}
