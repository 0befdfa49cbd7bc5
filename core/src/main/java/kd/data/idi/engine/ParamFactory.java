/*
 * Reads named configuration values from the IDI parameter config entity and returns them as
 * strings, booleans or ints, with fixed-key getters that supply defaults. Each lookup first checks
 * the "param" cache region and queries only on a miss. A key with no row is cached as the "<null>"
 * marker, so later calls return the default without querying again. All typed getters share this
 * cache, so a key cached by one getter is parsed by another. The batch path resolves several int
 * keys with one "in" query and returns values in the order of the keys.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.constant.IDIEntityConstants;
import kd.data.idi.util.Pair;
import kd.sdk.annotation.SdkDeprecated;

public class ParamFactory {

    /**
     * 读取参数值，结果缓存；参数不存在时缓存 "&lt;null&gt;" 标记
     */
    @SdkDeprecated
    public static String getString(String key) {
        // Any non-null cache hit, including the "<null>" marker, returns without a database query.
        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) {
                return null;
            }
            return cacheParamVal;
        }
        // On a miss the value is stored in its toString form, and later calls read that cached
        // string.
        Object paramVal = innerGet(key);
        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return null;
        }
        String valStr = paramVal.toString();
        CacheManager.put("param", key, valStr);
        return valStr;
    }

    /**
     * Matches rows on param_key; if several rows share the key, the loop overwrites and the last
     * row's param_val wins; no rows gives null.
     */
    private static Object innerGet(String key) {
        QFilter filter = new QFilter("param_key", "=", key);
        Object paramValue = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("innerGet", IDIEntityConstants.EN_IDI_PARAM_CONFIG, "param_key,param_val", new QFilter[]{filter}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    paramValue = row.get("param_val");
                }
            }
        }
        return paramValue;
    }

    public static boolean getBoolean(String key, boolean defaultVal) {
        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) {
                return defaultVal;
            }
            // Only the exact string "true" counts as true, so "TRUE" or "1" gives false. Example:
            // isLineBreak with no row returns false and caches "<null>".
            return "true".equals(cacheParamVal);
        }
        Object paramVal = innerGet(key);
        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return defaultVal;
        }
        CacheManager.put("param", key, paramVal.toString());
        return "true".equals(paramVal);
    }

    public static int getInt(String key, int defaultVal) {
        String cacheParamVal = CacheManager.get("param", key);
        if (cacheParamVal != null) {
            if ("<null>".equals(cacheParamVal)) {
                return defaultVal;
            }
            // A non-numeric stored value such as "5s" makes parseInt throw NumberFormatException
            // instead of returning defaultVal.
            return Integer.parseInt(cacheParamVal);
        }
        Object paramVal = innerGet(key);
        if (paramVal == null) {
            CacheManager.put("param", key, "<null>");
            return defaultVal;
        }
        CacheManager.put("param", key, paramVal.toString());
        return Integer.parseInt(paramVal.toString());
    }

    public static int getTimeOut() {
        return getInt("timeout", 5000);
    }

    public static int getReadTimeOut() {
        return getInt("readtimeout", 180000);
    }

    /**
     * 按参数键查询参数配置
     */
    public static DynamicObject getParam(String key){
        // Bypasses the cache and always queries, returning the whole record with its description.
        QFilter filter = new QFilter("param_key","=",key);
        return QueryServiceHelper.queryOne(IDIEntityConstants.EN_IDI_PARAM_CONFIG,"param_key,param_desc,param_val",new QFilter[]{filter});
    }

    /**
     * 参数 numb_all，默认 500
     */
    public static int getNumbAll() {
        return getInt("numb_all", 500);
    }

    /**
     * 参数 numb_classification，默认 50
     */
    public static int getNumbClassification() {
        return getInt("numb_classification", 50);
    }

    /**
     * 是否调用云平台开票识别
     * @return isUseInvoiceCloud
     */
    public static boolean getUseInvoiceCloud() {
        return getBoolean("isUseInvoiceCloud", false);
    }

    /**
     * 智能识别支持附件全字段提取，默认 true
     */
    public static boolean getGPTAllAttachmentFieldAtNull() {
        return getBoolean("gptAllAttachmentFieldAtNull", true);
    }

    /**
     * 并行调用版本
     */
    public static String getParallelVersion() {
        return getString("parallelVersion");
    }

    /**
     * 换行符处理开关，默认 false
     */
    public static boolean isLineBreak() {
        return getBoolean("lineBreak", false);
    }

    /**
     * 读取附件连接超时时间，默认值3s
     */
    public static int getAttachmentConnectTimeout() {
        return getInt("attachmentConnectTimeout", 3000);
    }

    public static int getKeywordTimeOut() {
        return getInt("keywordTimeout", 3000);
    }

    public static int getKeywordReadTimeOut() {
        return getInt("keywordReadTimeout", 5000);
    }

    /**
     * Both timeouts resolve in one call; index 0 of the list is the connect timeout and index 1
     * the read timeout, matching the keys array. Example: with no rows and an empty cache this
     * returns (3000, 5000).
     */
    public static Pair<Integer, Integer> batchGetKeywordTimeOut() {
        Map<String, Integer> keyToDefaultValMa = new HashMap<>();
        keyToDefaultValMa.put("keywordTimeout", 3000);
        keyToDefaultValMa.put("keywordReadTimeout", 5000);
        String[] keys = new String[]{"keywordTimeout", "keywordReadTimeout"};
        List<Integer> values = getIntByBatchQuery(keys, keyToDefaultValMa);
        return new Pair<>(values.get(0), values.get(1));
    }

    public static int getSimilarTimeOut() {
        return getInt("similarTimeout", 3000);
    }

    public static int getSimilarReadTimeOut() {
        return getInt("similarReadTimeout", 5000);
    }

    /**
     * Same as the keyword variant, with the similar keys and the same defaults.
     */
    public static Pair<Integer, Integer> batchGetSimilarTimeOut() {
        Map<String, Integer> keyToDefaultValMa = new HashMap<>();
        keyToDefaultValMa.put("similarTimeout", 3000);
        keyToDefaultValMa.put("similarReadTimeout", 5000);
        String[] keys = new String[]{"similarTimeout", "similarReadTimeout"};
        List<Integer> values = getIntByBatchQuery(keys, keyToDefaultValMa);
        return new Pair<>(values.get(0), values.get(1));
    }

    /**
     * Keys with no row or an empty value are left out of the map. Callers must treat a missing
     * entry as "not found".
     */
    private static Map<String, Object> batchInnerGet(String[] keys) {
        // A single "in" query covers every requested key, rather than one query per key.
        QFilter filter = new QFilter("param_key", "in", keys);
        Map<String, Object> keyToValueMap = new HashMap<>(keys.length);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("innerGet", IDIEntityConstants.EN_IDI_PARAM_CONFIG, "param_key,param_val", new QFilter[]{filter}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String paramKey = row.getString("param_key");
                    Object paramValue = row.get("param_val");
                    if (paramValue != null) {
                        keyToValueMap.put(paramKey, paramValue);
                    }
                }
            }
        }
        return keyToValueMap;
    }

    /**
     * Returns one entry per element of keys, in that order. A key that has no value and no entry
     * in keyToDefaultValMap yields null in the list.
     */
    public static List<Integer> getIntByBatchQuery(String[] keys, Map<String, Integer> keyToDefaultValMap) {
        Map<String, Integer> keyToValueMap = new HashMap<>(keys.length);
        List<String> queryKeyList = new ArrayList<>(keys.length);
        // The first pass takes cached values, turning "<null>" into the key's default, and
        // collects the cache misses for one combined query.
        for (String key : keys) {
            String cacheParamVal = CacheManager.get("param", key);
            if (cacheParamVal != null) {
                if ("<null>".equals(cacheParamVal)) {
                    keyToValueMap.put(key, keyToDefaultValMap.get(key));
                } else {
                    keyToValueMap.put(key, Integer.parseInt(cacheParamVal));
                }
            } else {
                queryKeyList.add(key);
            }
        }
        // The database is queried only when at least one key missed the cache.
        if (CollectionUtils.isNotEmpty(queryKeyList)) {
            Map<String, Object> queryKeyToValueMap = batchInnerGet(queryKeyList.toArray(new String[0]));
            // When nothing comes back, every queried key is cached as missing and falls back to
            // its default.
            if (queryKeyToValueMap == null || queryKeyToValueMap.isEmpty()) {
                queryKeyList.forEach(key -> {
                    CacheManager.put("param", key, "<null>");
                    keyToValueMap.put(key, keyToDefaultValMap.get(key));
                });
            } else {
                // Only returned keys are cached and parsed here. A non-numeric value throws
                // NumberFormatException, and it has already been cached, so later calls throw as
                // well.
                queryKeyToValueMap.forEach((k, v) -> {
                    CacheManager.put("param", k, v.toString());
                    keyToValueMap.put(k, Integer.parseInt(String.valueOf(v)));
                });
            }
        }
        // keys not found in the query fall back to their defaults and are cached as missing
        List<Integer> result = new ArrayList<>(keys.length);
        // Keys the query did not return are still null here and get their defaults. Example: if
        // keywordTimeout is stored as "4000" and keywordReadTimeout has no row, the result is
        // [4000, 5000].
        for (String key : keys) {
            Integer value = keyToValueMap.get(key);
            if (value == null) {
                CacheManager.put("param", key, "<null>");
                result.add(keyToDefaultValMap.get(key));
            } else {
                result.add(value);
            }
        }
        return result;
    }
}
