/*
 * Configures a decision run by an external service or plugin: a start condition that decides
 * whether it runs, and string parameters passed on to it. Both fields are null until set.
 */
package kd.data.idi.data;

import java.util.Map;

/**
 * 扩展决策类型（微服务、插件）的配置
 */
public class ExtDecisionConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 传给服务或插件的参数
     */
    private Map<String, String> params;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
