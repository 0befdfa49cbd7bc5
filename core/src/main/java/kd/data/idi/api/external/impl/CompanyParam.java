/*
 * Carries the three inputs of a company lookup and turns them into a request body keyed by
 * keyWord, clientCompanyId and clientCompanyName.
 */
package kd.data.idi.api.external.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * 企业信息查询参数：查询关键字（企业名称或统一社会信用代码）及发起查询的客户公司
 */
public class CompanyParam {

    private final String keyWord;

    private final String clientCompanyId;

    private final String clientCompanyName;

    public CompanyParam(String keyWord, String clientCompanyId, String clientCompanyName) {
        this.keyWord = keyWord;
        this.clientCompanyId = clientCompanyId;
        this.clientCompanyName = clientCompanyName;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public String getClientCompanyId() {
        return clientCompanyId;
    }

    public String getClientCompanyName() {
        return clientCompanyName;
    }

    /**
     * 请求报文
     */
    public Map<String, Object> toMap() {
        // Builds a new map on every call. Null fields are still put in as null values, since
        // HashMap accepts them.
        Map<String, Object> map = new HashMap<>(3);
        map.put("keyWord", keyWord);
        map.put("clientCompanyId", clientCompanyId);
        map.put("clientCompanyName", clientCompanyName);
        return map;
    }
}
