/*
 * Holds the registration of one extension decision type as filled by DecisionTypeExtInfoService
 * from a stored record. extType decides which fields are used: MServiceDecisionExecutor reads the
 * four microservice fields for calling and logging, and PluginDecisionExecutor reads only
 * pluginClass. Values are kept exactly as stored, with no checks, so an empty class or service
 * name only fails when an executor uses it.
 */
package kd.data.idi.decision.model;

import kd.data.idi.decision.constant.DecisionExtType;

/**
 * 扩展决策类型的注册信息
 */
public class ExtDecisionInfo {

    /**
     * 实现方式
     */
    private DecisionExtType extType;

    /**
     * 明细展示方式，取 CardRowDetailDisplayType 的编码
     */
    private int detailDisplayType;

    /**
     * 微服务所在的云
     */
    private String cloudId;

    /**
     * 微服务所在的应用
     */
    private String appId;

    /**
     * 微服务名称
     */
    private String serviceName;

    /**
     * 微服务的方法，参数为请求JSON，返回结果项数组的JSON
     */
    private String methodName;

    /**
     * 插件类名，实现IDecisionPlugin
     */
    private String pluginClass;

    /**
     * Null when the stored type text matched no DecisionExtType constant, since the query service
     * sets this only on a match.
     */
    public DecisionExtType getExtType() {
        return extType;
    }

    public void setExtType(DecisionExtType extType) {
        this.extType = extType;
    }

    public int getDetailDisplayType() {
        return detailDisplayType;
    }

    public void setDetailDisplayType(int detailDisplayType) {
        this.detailDisplayType = detailDisplayType;
    }
    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }
}
