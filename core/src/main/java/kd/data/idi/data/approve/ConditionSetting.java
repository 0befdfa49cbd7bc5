/*
 * Serializable condition attached to an approval scene: either a list of result codes to match or
 * a plugin class name, chosen by type.
 */
package kd.data.idi.data.approve;

import java.io.Serializable;
import java.util.List;

/**
 * 场景条件，随场景一起序列化
 */
public class ConditionSetting implements Serializable {

    //条件类型：1 结果匹配，2 插件；默认按结果匹配
    private String type = "1";
    //匹配的结果编码
    private List<String> containsResult;
    //插件类名
    private String javaClass;

    public String getType() {
        return type;
    }

    /**
     * type stays "1" (result matching) when never set; any other string is stored as given.
     */
    public void setType(String type) {
        this.type = type;
    }

    public List<String> getContainsResult() {
        return containsResult;
    }

    public void setContainsResult(List<String> containsResult) {
        this.containsResult = containsResult;
    }

    public String getJavaClass() {
        return javaClass;
    }

    public void setJavaClass(String javaClass) {
        this.javaClass = javaClass;
    }
}
