/*
 * Mutable holder for one API configuration. It is returned by IExternalApiAbutment.getUrlParam and
 * read by the later steps, and every field is null until its setter runs.
 */
package kd.data.idi.api.external.impl;

import java.util.Map;

/**
 * API配置：地址、客户编号、密钥、请求方式及附加参数（参数名 - 参数值）
 */
public class UrlParam {

    private String url;

    private String customerKey;

    private String secret;

    private String requestMethod;

    private Map<String, String> paramMap;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * Keeps the caller's map reference, so later changes to that map show through getParamMap.
     */
    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
