/*
 * Wraps fastjson so callers can turn any object into JSON text and parse text back into a given
 * class.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 序列化工具（fastjson）
 */
public class IDIJSONUtils {

    /**
     * 序列化为 JSON 文本；null 序列化为 "null"，不返回 null
     */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * 反序列化；null 或空文本返回 null
     */
    public static <T> T cast(String json, Class<T> clazz) {
        // Whitespace-only text also returns null instead of reaching the parser.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
