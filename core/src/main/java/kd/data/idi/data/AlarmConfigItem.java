/*
 * Describes one property compared between bills. similar defaults to false, so exact equality
 * applies unless the flag is set.
 */
package kd.data.idi.data;

/**
 * 事件重复的检查项
 */
public class AlarmConfigItem {

    /**
     * 表头属性，基础资料按主键比较
     */
    private String propertyName;

    /**
     * 是否按文本相似比较（智能财务AI服务），否则按值相等比较
     */
    private boolean similar;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isSimilar() {
        return similar;
    }

    public void setSimilar(boolean similar) {
        this.similar = similar;
    }
}
