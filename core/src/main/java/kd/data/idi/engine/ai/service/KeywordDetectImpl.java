/*
 * Sends keyword detection to a remote AI service as a JSON POST and returns the keyword list the
 * service reports. Whitelist words are masked first, and text that becomes only markers returns an
 * empty list without any HTTP call. Connection and read timeouts are read once, when the instance
 * is built. The host lookup and log parameters run before the try block. Errors inside the try,
 * including the ones this method throws for bad responses, are rewrapped as a generic
 * KDBizException that keeps the original as its cause.
 */
package kd.data.idi.engine.ai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;

/**
 * 敏感词检测-调用AI服务的实现
 */

public class KeywordDetectImpl implements IKeywordDetect {

    private int connectionTimeout;

    private int readTimeout;

    public KeywordDetectImpl() {
        // The pair's key is used as the connection timeout and its value as the read timeout.
        Pair<Integer, Integer> pair = ParamFactory.batchGetKeywordTimeOut();
        this.connectionTimeout = pair.getKey();
        readTimeout = pair.getValue();
    }

    @Override
    public List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists) {
        // secondText is lowercased with whitelist entries replaced by "@@@", and this masked text
        // is what gets sent.
        String secondText = handleWhiteList(text, whitelists);
        if(notNecessaryDetect(secondText)) {
            return new ArrayList<>(1);
        }

        // Resolved outside the try, so a missing host error reaches the caller without the generic
        // wrapping.
        String url = getServiceUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", modelId);
        // Sent as the string "false", not a boolean.
        params.put("rebuildModel", "false");
        params.put("text", secondText);
        params.put("keywords",  keywords);
        ServerInfo.addAILogParam(params);
        try {
            // This JSON is only logged; the post call receives the params map itself.
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("keyword detect params: " + paramJson);
            long start = System.currentTimeMillis();
            String resp = HttpClientUtils.postAppJson(url, new HashMap<>(), params,
                    this.connectionTimeout, this.readTimeout);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("keyword detect cost time: %sms", (end - start)));
            SchemaExecutorLogger.info("keyword detect resp: " + resp);
            // An empty response counts as no hits, not as an error.
            if(StringUtils.isEmpty(resp)){
                return new ArrayList<>(1);
            }
            Result result = IDIJSONUtils.cast(resp, Result.class);
            // A response that cannot be cast to Result is reported together with the raw response
            // text.
            if(result == null){
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s", "KeywordDetectImpl_0", "data-idi-core"), resp));
            }
            // Any code other than 0 is a failure, and the service's err text goes into the
            // message.
            if(result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s", "KeywordDetectImpl_0", "data-idi-core"), result.err));
            }
            return result.result;
        } catch (Exception e) {
            SchemaExecutorLogger.info("connectionTimeout: " + this.connectionTimeout + ", readTimeout：" + this.readTimeout);
            throw new KDBizException(e, new ErrorCode("",
                    ResManager.loadKDString("敏感词检测遇到问题", "KeywordDetectImpl_1", "data-idi-core")));
        }
    }

    private String getServiceUrl(){
        return ServerInfo.getAIHost()  + "/intelligent_finance/sensitiveword";
    }

    /**
     * Response body shape: code 0 means success, err carries the failure text, and result lists
     * the detected keywords.
     */
    protected static class Result{
        private int code;
        private String err;
        private List<String> result;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }

        public List<String> getResult() {
            return result;
        }

        public void setResult(List<String> result) {
            this.result = result;
        }
    }
}
