package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in of the platform's serialization: a DynamicObject as the JSON of its values (entries as
 * lists of rows, base data as ids).
 */
public class SerializationUtils {

    public static String toJsonString(Object obj, boolean includeType) {
        // includeType is ignored: the output holds only values, with nested entries as lists of
        // maps.
        return JSON.toJSONString(plain(obj));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) obj).getValues().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (obj instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) obj).forEach(row -> rows.add(plain(row)));
            return rows;
        }
        return obj;
    }
}
