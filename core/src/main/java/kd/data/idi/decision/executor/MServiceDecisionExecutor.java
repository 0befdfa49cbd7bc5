/*
 * Calls the registered microservice with the request map as a JSON string. The reply's string form
 * is parsed as a JSON array of result items, and the log name joins cloud, app, service and method
 * with dots.
 */
package kd.data.idi.decision.executor;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 微服务实现的扩展决策：调用登记的云、应用、服务的方法，参数为请求JSON，返回结果项数组的JSON
 */
public class MServiceDecisionExecutor extends ExtDecisionExecutor {

    public MServiceDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        super(extDecisionInfo);
    }

    @Override
    protected String getApiName() {
        return String.join(".", extDecisionInfo.getCloudId(), extDecisionInfo.getAppId(),
                extDecisionInfo.getServiceName(), extDecisionInfo.getMethodName());
    }

    @Override
    protected List<ApiDecisionResultItem> invoke(Map<String, Object> param) {
        Object result = DispatchServiceHelper.invokeBizService(extDecisionInfo.getCloudId(), extDecisionInfo.getAppId(),
                extDecisionInfo.getServiceName(), extDecisionInfo.getMethodName(), IDIJSONUtils.toJsonString(param));
        // A null reply returns null, which ExtDecisionExecutor then rejects as "no result" after
        // recording the call.
        return result == null ? null : JSON.parseArray(result.toString(), ApiDecisionResultItem.class);
    }
}
