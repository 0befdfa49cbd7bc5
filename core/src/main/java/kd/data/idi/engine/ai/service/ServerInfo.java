/*
 * Holds what the remote AI services share: the base URL, read from a JVM system property that must
 * be set, and request context identifiers that go into each payload.
 */
package kd.data.idi.engine.ai.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;

public class ServerInfo {

    public static String getAIHost() {
        String host = System.getProperty("ai.repeated_expense_service.url");
        // The host is logged before the check, so a missing property is logged as null.
        SchemaExecutorLogger.info(ResManager.loadKDString("智能财务AI服务器地址:", "ServerInfo_1", "data-idi-core") + host);
        if(StringUtils.isEmpty(host)){
            throw new KDBizException(ResManager.loadKDString("智能财务AI服务器地址没有配置", "ServerInfo_0", "data-idi-core"));
        }
        return host;
    }

    /**
     * Puts traceId, accountId and tenantId from the current request context, overwriting any
     * existing keys with those names.
     */
    static void addAILogParam(Map<String, Object> paramMap){
        RequestContext requestContext = RequestContext.get();
        paramMap.put("traceId", requestContext.getTraceId());
        paramMap.put("accountId", requestContext.getAccountId());
        paramMap.put("tenantId", requestContext.getTenantId());
    }
}
