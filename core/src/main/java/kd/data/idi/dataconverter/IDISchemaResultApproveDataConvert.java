/*
 * Turns a schema result into an auto-approval decision map. The raw status is first reduced to a
 * set of effective status codes. Then the config's scene items are checked in list order, and the
 * first enabled one whose condition matches is taken. A condition can be absent, a list of status
 * codes (type "1") or a plugin class loaded by reflection (type "2"). The chosen scene supplies
 * the operation, decision item and opinion; with no match the operation is "artificial" when no
 * scene is enabled and "suspend" otherwise.
 */
package kd.data.idi.dataconverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.sdk.IAutoApproveConditionPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.approve.AuditApproveItem;
import kd.data.idi.data.approve.AutoApproveConfig;
import kd.data.idi.data.approve.ConditionSetting;
import kd.data.idi.data.approve.SceneEnum;
import kd.data.idi.data.mserviceparam.AuditTaskParam;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @description 转换引擎返回结果为自动审批实体数据
 */
public class IDISchemaResultApproveDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, AutoApproveConfig> {
    private static final Log log = LogFactory.getLog(IDISchemaResultApproveDataConvert.class);
    /**
     * Maps raw statuses to condition codes; "failed" and "exception" cross over to "hasexception"
     * and "failed". Statuses mapped to "other", and statuses missing from the map, are both
     * resolved from the decision results instead.
     */
    private static final Map<String, String> statusMap = new HashMap<String, String>(10) {{
        put("failed", "hasexception");
        put("exception", "failed");
        put("nolicense", "nolicense");
        put("nostart", "nostart");
        put("disable", "other");
        put("empty", "other");
        put("running", "other");
        put("succeed", "other");
        put("prefailed", "preauditretrylimited");
    }};
    //当前已知状态集合
    private static final List<String> KNOWN_STATUS_SET = Arrays.asList("preauditretrylimited", "failed", "nolicense",
            "nostart", "hasexception", "hasstrictnopass", "hastipsnopass", "hasnocontrolnopass");


    @Override
    public Map<String, Object> convertObject(SchemaResult schemaResult, AutoApproveConfig config) {
        Map<String, Object> resultMap = new HashMap<>(5);
        // Placeholder only: both branches after the loop overwrite this key before the map is
        // returned.
        resultMap.put("operation", "unknow");
        String status = schemaResult.getStatus();
        Schema schema = schemaResult.getSchema();

        AuditApproveItem matchSceneItem = null;
        // Stays true only when no enabled scene is seen, including when the scene list is empty.
        boolean allSceneDisable = true;
        AuditTaskParam auditTaskParam = config.getAuditTaskParam();

        // For example, "prefailed" gives {"preauditretrylimited"}, while "succeed" gives the
        // no-pass codes taken from the decision results, which may be empty.
        Set<String> effectiveStatusSet = buildEffectiveStatusSet(schemaResult, status);
        log.info("自动审批匹配，方案状态={}，最终有效状态集={}", status, effectiveStatusSet);
        List<AuditApproveItem> sceneItems = config.getSceneItems();
        // List order is priority: the loop reaches the break below only after a match, and every
        // non-matching or disabled scene continues to the next.
        for (AuditApproveItem sceneItem : sceneItems) {
            boolean match = false;
            if (!sceneItem.isEnable()) {
                continue;
            }
            allSceneDisable = false;
            ConditionSetting condition = sceneItem.getCondition();
            // A scene without a condition matches unconditionally, so any scenes after it are
            // never reached.
            if (condition == null) {
                match = true;
                matchSceneItem = sceneItem;
            } else {
                String type = condition.getType();
                if ("1".equals(type)) {
                    List<String> containsResult = condition.getContainsResult();
                    // Example: "succeed" with every control passing gives an empty set, so only a
                    // condition listing "other" matches. If decisions give {"hastipsnopass"}, a
                    // condition listing that code matches.
                    boolean isOther = effectiveStatusSet.isEmpty() || effectiveStatusSet.stream().noneMatch(KNOWN_STATUS_SET::contains);
                    if (isOther) {
                        match = containsResult.contains("other");
                    } else {
                        // Any single overlap between the listed codes and the effective set is
                        // enough.
                        match = containsResult.stream().anyMatch(effectiveStatusSet::contains);
                    }
                    if (match) {
                        matchSceneItem = sceneItem;
                    } else {
                        continue;
                    }

                } else if ("2".equals(type)) {
                    IAutoApproveConditionPlugin autoApproveConditionPlugin = null;
                    try {
                        // The plugin class needs a public no-argument constructor; any failure to
                        // load or build it aborts the whole conversion with a KDBizException.
                        Class<?> cls = Class.forName(condition.getJavaClass());
                        autoApproveConditionPlugin = (IAutoApproveConditionPlugin) cls.getConstructor().newInstance();
                    } catch (Exception e) {
                        SchemaExecutorLogger.error("init auto plugin error", e);
                        String errorMessage = ResManager.loadKDString("自动审批条件插件调用异常。", "", "data-idi-core", new Object[0]);
                        throw new KDBizException(errorMessage);
                    }

                    long start = System.currentTimeMillis();
                    try {
                        SchemaExecutorLogger.info("invoke auto plugin  start. pluginClass:%s", condition.getJavaClass());
                        Map<String, String> paramMap = new HashMap<>(1);
                        // Exceptions from the plugin are logged and swallowed, leaving match false
                        // so this scene is skipped. A null schema is passed as an empty number,
                        // and the whole result goes in as JSON.
                        match = autoApproveConditionPlugin.executeMatch(auditTaskParam.getEntityNumber(), auditTaskParam.getBillId(), auditTaskParam.getTaskType(), auditTaskParam.getTaskId(), schema == null ? "" : schema.getNumber(), IDIJSONUtils.toJsonString(schemaResult), paramMap);
                        SchemaExecutorLogger.info("invoke auto plugin  result: %s", match);
                    } catch (Exception e) {
                        SchemaExecutorLogger.error("invoke auto plugin error.", e);
                    } finally {
                        long end = System.currentTimeMillis();
                        SchemaExecutorLogger.info("invoke auto plugin end, cost time %dms.", end - start);
                    }
                    if (match) {
                        matchSceneItem = sceneItem;
                    } else {
                        continue;
                    }
                } else {
                    // Condition types other than "1" and "2" never match.
                    continue;
                }
            }
            break;
        }

        if (matchSceneItem == null) {
            if (allSceneDisable) {
                resultMap.put("operation", "artificial");
            } else {
                // At least one scene was enabled but none matched.
                resultMap.put("operation", "suspend");
            }
        } else {
            SceneEnum sceneType = matchSceneItem.getSceneType();
            resultMap.put("operation", sceneType.getOperation());
            resultMap.put("decisionItemNumber", matchSceneItem.getDecisionValue());
            // A null opinion becomes an empty string.
            resultMap.put("opinion", matchSceneItem.getOpinion() != null ? matchSceneItem.getOpinion().toString() : "");
        }

        return resultMap;
    }

    /**
     * 构建方案有效状态集合
     * 特别：方案执行完成存在多种状态，当状态码为success时需要判断具体的拦截状态
     */
    private Set<String> buildEffectiveStatusSet(SchemaResult schemaResult, String status) {
        Set<String> effectiveStatusSet = new HashSet<>(4);
        // A null status also gives null here, because HashMap accepts null keys, and so falls
        // through to the decision results.
        String resultStatus = statusMap.get(status);
        if (resultStatus == null || "other".equals(resultStatus)) {
            //直接获取方案的决策结果
            Set<String> decisionStatusSet = decisionResultStatus(schemaResult);
            effectiveStatusSet.addAll(decisionStatusSet);
        } else {
            effectiveStatusSet.add(resultStatus);
        }
        return effectiveStatusSet;
    }


    /**
     * 获取方案决策结果
     */
    private Set<String> decisionResultStatus(SchemaResult schemaResult) {
        IDISchemaResultOpDataConvert convert = new IDISchemaResultOpDataConvert(true);
        List<IDISchemaResultOpDataConvert.ControlResult> controlResultList = convert.processDecisionResult(schemaResult);
        Set<String> statusSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(controlResultList)) {
            for (IDISchemaResultOpDataConvert.ControlResult controlResult : controlResultList) {
                // Only failing results contribute, and repeated control types collapse in the set;
                // control types not listed in the switch add nothing.
                if (controlResult == null || controlResult.isPass) {
                    continue;
                }
                BillControlTypeEnum billControlTypeEnum = controlResult.controlType;
                switch (billControlTypeEnum) {
                    case FORCE:
                        statusSet.add("hasstrictnopass");
                        break;
                    case CONFIREM:
                        statusSet.add("hastipsnopass");
                        break;
                    case NOCONTROL:
                        statusSet.add("hasnocontrolnopass");
                        break;
                    default:
                        break;
                }

            }
        }
        return statusSet;
    }

}
