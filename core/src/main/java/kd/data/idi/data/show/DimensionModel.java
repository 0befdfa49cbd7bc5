/*
 * Plain name-and-value pair for one dimension of an indicator value, set and read through
 * accessors without checks.
 */
package kd.data.idi.data.show;

/**
 * 指标维度：维度名称与取值
 */
public class DimensionModel {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
