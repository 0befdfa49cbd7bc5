/*
 * Creates the registered IDecisionPlugin class by reflection and passes it the four request
 * values, taken back out of the map that ExtDecisionExecutor built. The plugin class name also
 * serves as the name under which the call is recorded.
 */
package kd.data.idi.decision.executor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 插件实现的扩展决策：创建登记的插件类（IDecisionPlugin）并执行
 */
public class PluginDecisionExecutor extends ExtDecisionExecutor {

    public PluginDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        super(extDecisionInfo);
    }

    @Override
    protected String getApiName() {
        return extDecisionInfo.getPluginClass();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ApiDecisionResultItem> invoke(Map<String, Object> param) {
        IDecisionPlugin plugin;
        try {
            // A new instance is created on every call through the public no-argument constructor.
            // Any failure here, such as an unknown class, a class that is not an IDecisionPlugin
            // or a throwing constructor, is logged and replaced by a generic business error, so
            // the real cause appears only in the log.
            plugin = (IDecisionPlugin) Class.forName(extDecisionInfo.getPluginClass()).getConstructor().newInstance();
        } catch (Exception e) {
            SchemaExecutorLogger.error("init decision plugin error", e);
            throw new KDBizException(ResManager.loadKDString("扩展决策插件调用异常。", "PluginDecisionExecutor_0",
                    "data-idi-core"));
        }
        // The casts match the request map from ExtDecisionExecutor, which stores Strings under
        // entityNumber and billId and the params map under params.
        return plugin.execute((String) param.get("entityNumber"), (String) param.get("billId"),
                (String) param.get("decisionPk"), (Map<String, String>) param.get("params"));
    }
}
