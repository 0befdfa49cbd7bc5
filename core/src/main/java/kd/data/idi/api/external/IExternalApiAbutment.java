/*
 * Declares the steps for calling an external service from its configuration. getUrlParam produces
 * the UrlParam that validate, getToken, createHeader and apiAction all take, so configuration is
 * read first. apiAction returns the raw response text, which parseResult turns into R. Token
 * caching is split between buildCacheKey and getTokenFromCache. The two default methods log the
 * call, and iscInvoke also sends the request over HTTP.
 */
package kd.data.idi.api.external;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.HttpClientUtils;
import kd.data.idi.api.external.impl.AbutmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 外部API对接：读取API配置（idi_api_config）、校验、取令牌、调用接口并解析结果
 *
 * @param <P> 调用参数
 * @param <R> 解析后的结果
 */
public interface IExternalApiAbutment<P, R> {

    /** 按配置编号读取 API 地址、客户编号、密钥等 */
    UrlParam getUrlParam(String number, AbutmentParam additionalConfig);

    /** 校验配置与参数，缺少时抛出异常 */
    boolean validate(UrlParam urlParam, P param);

    /** 令牌服务的路径 */
    String tokenService();

    /** 从令牌服务获取令牌 */
    String getToken(UrlParam urlParam);

    /** 从缓存获取令牌 */
    String getTokenFromCache(String cacheKey);

    /** 令牌的缓存键 */
    String buildCacheKey(String fixKey);

    /** 接口服务的路径 */
    String apiService();

    /** 调用接口，返回应答报文 */
    String apiAction(UrlParam urlParam, P param);

    /** 解析应答报文 */
    R parseResult(String content, P param);

    /** 请求报文头 */
    Map<String, Object> createHeader(UrlParam urlParam, P param);

    /**
     * 确认集成平台中有该编号的 API 定义。这里由 iscInvoke 直接以 HTTP 调用，无需预置定义，只记录日志。
     */
    default void importAPI(String apiNumber) {
        SchemaExecutorLogger.info("[DATA-IDI] importAPI: " + apiNumber);
    }

    /**
     * 以 POST 发送报文到 url，返回应答报文；连接与读取超时均为 timeOut 毫秒
     */
    default String iscInvoke(String apiNumber, String body, String url, int timeOut, Map<String, Object> header) {
        Map<String, String> headerMap = new HashMap<>();
        if (header != null) {
            for (Map.Entry<String, Object> entry : header.entrySet()) {
                // Each value is converted with String.valueOf, so a null value is sent as the text
                // "null". A null header map sends no extra headers.
                headerMap.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        SchemaExecutorLogger.info("[DATA-IDI] iscInvoke " + apiNumber + ": " + url);
        return HttpClientUtils.post(url, headerMap, body, timeOut, timeOut);
    }
}
