package kd.data.idi.decision.constant;

/**
 * 扩展决策类型的实现方式
 */
public enum DecisionExtType {
    /**
     * 微服务
     */
    MSERVICE,

    /**
     * 插件
     */
    PLUGIN
}
