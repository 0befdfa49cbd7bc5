/*
 * Configures sensitive-word detection for a bill: a start condition, the items naming which
 * property to scan against which word libraries, and the two texts shown depending on whether any
 * word was found. Fields are stored and returned unchanged.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 敏感词检测配置
 */
public class KeywordConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 检测项
     */
    private List<KeywordConfigItem> items;

    /**
     * 检测到敏感词时的文案
     */
    private String detectedText;

    /**
     * 未检测到敏感词时的文案
     */
    private String notDetectedText;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    /**
     * Each item pairs one property path with its libraries. The list is null until set.
     */
    public List<KeywordConfigItem> getItems() {
        return items;
    }

    public void setItems(List<KeywordConfigItem> items) {
        this.items = items;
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
