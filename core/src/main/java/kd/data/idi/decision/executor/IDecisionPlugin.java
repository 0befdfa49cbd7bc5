package kd.data.idi.decision.executor;

import java.util.List;
import java.util.Map;

import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * 扩展决策类型的插件：由客户实现，类名登记在扩展决策类型中，需有无参构造方法
 */
public interface IDecisionPlugin {

    /**
     * 对单据执行决策
     *
     * @param entityNumber 单据类型
     * @param billId 单据主键
     * @param decisionPk 决策项标识
     * @param params 决策项配置的参数
     * @return 结果项，状态green为通过
     */
    List<ApiDecisionResultItem> execute(String entityNumber, String billId, String decisionPk, Map<String, String> params);
}
