/*
 * Configuration bean read from the scheme for the duplicate-event decision. It holds a start
 * condition, the properties to compare, an optional date bound, and the two messages shown when a
 * duplicate is found or not found.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 事件重复配置：按检查项查找与本单重复的更早单据
 */
public class AlarmConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 检查项，重复单据的各检查项都与本单相同（或文本相似）
     */
    private List<AlarmConfigItem> items;

    /**
     * 单据日期属性，只比较日期不晚于本单的单据；为空时比较全部其他单据
     */
    private String dateProperty;

    /**
     * 发现重复单据时的文案
     */
    private String detectedText;

    /**
     * 未发现重复单据时的文案
     */
    private String notDetectedText;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    /**
     * Null when the list was never set; the bean does not create an empty list.
     */
    public List<AlarmConfigItem> getItems() {
        return items;
    }

    /**
     * Stores the given list directly, so later edits through either reference are shared.
     */
    public void setItems(List<AlarmConfigItem> items) {
        this.items = items;
    }

    public String getDateProperty() {
        return dateProperty;
    }

    public void setDateProperty(String dateProperty) {
        this.dateProperty = dateProperty;
    }

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }

    public String getNotDetectedText() {
        return notDetectedText;
    }

    public void setNotDetectedText(String notDetectedText) {
        this.notDetectedText = notDetectedText;
    }
}
