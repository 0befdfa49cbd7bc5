/*
 * Looks up the stored registration for a decision match type and copies it into a new
 * ExtDecisionInfo on each call. Along the way it turns the stored implementation text into a
 * DecisionExtType.
 */
package kd.data.idi.decision.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.constant.IDIEntityConstants;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.model.ExtDecisionInfo;

/**
 * 扩展决策类型的注册信息查询
 */
public class DecisionTypeExtInfoService {

    /**
     * 按匹配类型查询扩展决策类型
     *
     * @param matchType 匹配类型
     * @return 注册信息，未注册时为null；实现方式无法识别时 extType 为null
     */
    public ExtDecisionInfo queryByMatchType(String matchType) {
        // Only these columns are fetched, so a field added to ExtDecisionInfo must also be added
        // to this list before it can be read below.
        DynamicObject extInfo = QueryServiceHelper.queryOne(IDIEntityConstants.EN_IDI_DECISION_EXTINFO,
                "exttype,detaildisplaytype,cloudid,appid,servicename,methodname,pluginclass",
                new QFilter[]{new QFilter("matchtype", "=", matchType)});
        if (extInfo == null) {
            return null;
        }
        ExtDecisionInfo info = new ExtDecisionInfo();
        String extType = extInfo.getString("exttype");
        // The match ignores case, so "plugin" gives PLUGIN. If nothing matches, extType stays null
        // but the other fields are still copied.
        for (DecisionExtType type : DecisionExtType.values()) {
            if (type.name().equalsIgnoreCase(extType)) {
                info.setExtType(type);
            }
        }
        info.setDetailDisplayType(extInfo.getInt("detaildisplaytype"));
        info.setCloudId(extInfo.getString("cloudid"));
        info.setAppId(extInfo.getString("appid"));
        info.setServiceName(extInfo.getString("servicename"));
        info.setMethodName(extInfo.getString("methodname"));
        info.setPluginClass(extInfo.getString("pluginclass"));
        return info;
    }
}
