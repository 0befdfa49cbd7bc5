/*
 * Re-links base data references after a configuration moves to another environment. Configs carry
 * an old id and a number, one query finds the current id for each number, and three maps answer
 * lookups in each direction. Only createMapping fills the maps.
 */
package kd.data.idi.engine.front;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

/**
 * 基础资料编码与id的映射：配置中保存的是配置时的id（旧id），按编码对应到当前环境的id（新id）
 */
public class NumberIdMapping {

    //旧id -> 编码
    private final Map<Long, String> oldIdToNumberMap = new HashMap<>(8);

    //编码 -> 新id
    private final Map<String, Object> numberToNewIdMap = new HashMap<>(8);

    //新id -> 编码，按配置顺序
    private final Map<Object, String> newIdToNumberMap = new LinkedHashMap<>(8);

    /**
     * 按配置的编码查询基础资料，建立旧id、编码与新id的映射；已删除的基础资料没有新id
     *
     * @param configs 基础资料配置
     * @param entityName 基础资料实体
     */
    public static NumberIdMapping createMapping(StandardBaseDataConfig[] configs, String entityName) {
        NumberIdMapping mapping = new NumberIdMapping();
        // Null or empty configs give a mapping whose lookups all return null, and no query runs.
        if (configs == null || configs.length == 0) {
            return mapping;
        }
        List<String> numberList = new ArrayList<>(configs.length);
        for (StandardBaseDataConfig config : configs) {
            // If an old id repeats, it keeps the number from its last config.
            mapping.oldIdToNumberMap.put(config.getId(), config.getNumber());
            numberList.add(config.getNumber());
        }
        for (DynamicObject baseData : QueryServiceHelper.query(entityName, "id,number",
                new QFilter[]{new QFilter("number", "in", numberList)})) {
            // Ids are stored as Long; if two records share a number, the last one read wins.
            mapping.numberToNewIdMap.put(baseData.getString("number"), baseData.getLong("id"));
        }
        // Walking the config numbers rather than the query rows keeps configuration order. With
        // configs (11, A) and (12, B), where only A exists as id 501, the map holds 501→A,
        // getNumberByOldId(12) is still B, and getNewIdByNumber("B") is null.
        for (String number : numberList) {
            Object newId = mapping.numberToNewIdMap.get(number);
            if (newId != null) {
                mapping.newIdToNumberMap.put(newId, number);
            }
        }
        return mapping;
    }

    /**
     * The live map is returned, not a copy.
     */
    public Map<Object, String> getNewIdToNumberMap() {
        return newIdToNumberMap;
    }

    public Object getNewIdByNumber(String number) {
        return numberToNewIdMap.get(number);
    }

    public String getNumberByOldId(Long oldId) {
        return oldIdToNumberMap.get(oldId);
    }

    public String getNumberByNewId(Object newId) {
        return newIdToNumberMap.get(newId);
    }
}
