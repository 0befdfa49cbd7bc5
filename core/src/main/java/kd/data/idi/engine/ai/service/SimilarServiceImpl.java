/*
 * Calls the remote text similarity endpoint and returns the integer list the service reports as
 * similarTextSeqs. It posts a text, a list of candidate texts and request context identifiers as
 * JSON. Connection and read timeouts come from a parameter pair read once, when the instance is
 * built. The service URL is resolved before the try block. Errors inside the try are rewrapped as
 * a generic KDBizException that keeps the original as its cause.
 */
package kd.data.idi.engine.ai.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;

/**
 * 文本相似计算
 */

public class SimilarServiceImpl implements ISimilarService {

    private int connectionTimeout;

    private int readTimeout;

    public SimilarServiceImpl() {
        // The key becomes the connection timeout and the value the read timeout.
        Pair<Integer, Integer> pair = ParamFactory.batchGetSimilarTimeOut();
        this.connectionTimeout = pair.getKey();
        readTimeout = pair.getValue();
    }

    @Override
    public List<Integer> textSimilar(String text, List<String> textList) {
        // Outside the try, so a missing host error reaches the caller without the generic
        // wrapping.
        String url = getServiceUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("textList", textList);
        ServerInfo.addAILogParam(params);
        try {
            // This JSON is only for logging; the post receives the params map itself.
            String paramJson = IDIJSONUtils.toJsonString(params);
            SchemaExecutorLogger.info("textSimilar params: " + paramJson);
            long start = System.currentTimeMillis();
            String resp = HttpClientUtils.postAppJson(url, new HashMap<>(), params,
                    this.connectionTimeout, this.readTimeout);
            long end = System.currentTimeMillis();
            SchemaExecutorLogger.info(String.format("textSimilar takes time: %sms", (end - start)));
            SchemaExecutorLogger.info("textSimilar resp: " + resp);
            // An empty or uncastable response has no early return here. If the cast yields null,
            // the getCode call below throws, and that also ends in the catch.
            SimilarTextResult result = IDIJSONUtils.cast(resp, SimilarTextResult.class);
            // A non-zero code is a failure, and the message includes the service's err text.
            if(result.getCode() != 0){
                throw new KDBizException(String.format(ResManager.loadKDString("文本相似计算失败,%s", "SimilarServiceImpl_0", "data-idi-core"), result.err));
            }
            return result.getSimilarTextSeqs();
        }catch (Exception e){
            SchemaExecutorLogger.info("connectionTimeout: " + this.connectionTimeout + ", readTimeout：" + this.readTimeout);
            throw new KDBizException(e, new ErrorCode("",
                    ResManager.loadKDString("文本相似计算遇到问题", "SimilarServiceImpl_1", "data-idi-core")));
        }

    }

    private String getServiceUrl(){
        return ServerInfo.getAIHost() + "/repeatexpense";
    }

    /**
     * Response body shape: code 0 means success, err holds the failure text, and similarTextSeqs
     * is the list of integers the service returns.
     */
    protected static class SimilarTextResult{
        private int code;
        private String err;
        private List<Integer> similarTextSeqs;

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

        public List<Integer> getSimilarTextSeqs() {
            return similarTextSeqs;
        }

        public void setSimilarTextSeqs(List<Integer> similarTextSeqs) {
            this.similarTextSeqs = similarTextSeqs;
        }
    }
}
