/*
 * Configures a statistics decision: which entity's records are matched to the bill, how they are
 * grouped, and which fields are summarized into columns. The decision starts only when
 * startCondition allows it, and Schema.extractProperties reads the start condition and the values
 * of matchFields to know which bill fields to load.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Map;

/**
 * 数据统计配置：对与单据匹配的记录按分组字段汇总各统计项
 */
public class StatisticsConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 统计的实体
     */
    private String entityNumber;

    /**
     * 记录与单据的匹配字段：记录字段 → 单据字段
     */
    private Map<String, String> matchFields;

    /**
     * 分组字段，为空时汇总为一行
     */
    private String groupField;

    /**
     * 分组列标题
     */
    private String groupTitle;

    /**
     * 统计项
     */
    private List<StatisticsConfigItem> items;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, String> getMatchFields() {
        return matchFields;
    }

    public void setMatchFields(Map<String, String> matchFields) {
        this.matchFields = matchFields;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    /**
     * Each item becomes one summarized column; its field may be an entry field such as
     * entry.field.
     */
    public List<StatisticsConfigItem> getItems() {
        return items;
    }

    public void setItems(List<StatisticsConfigItem> items) {
        this.items = items;
    }
}
