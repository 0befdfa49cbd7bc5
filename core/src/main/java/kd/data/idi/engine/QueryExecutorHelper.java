package kd.data.idi.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;

/**
 * 查询类决策项（新闻、物流信息、账表、预算、指标）的公共方法：结果与单据上的基础资料主键
 */
final class QueryExecutorHelper {

    private QueryExecutorHelper() {
    }

    /**
     * 查询结果：查到数据为通过（green，扣0分），否则为不通过（alarming，扣满分）
     */
    static DecisionResult createResult(Decision decision, DeductionGrade deductionGrade, boolean pass, String showText) {
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus(pass ? "green" : "alarming");
        deductionGrade.deduct(pass ? 0 : 100);
        result.setDeductPercent(deductionGrade.getValue());
        result.setShowText(showText);
        return result;
    }

    /**
     * 单据表头基础资料字段（如组织）的主键，字段未配置或为空时为null
     */
    static Object getRefId(DynamicObject billObj, String property) {
        if (StringUtils.isEmpty(property)) {
            return null;
        }
        return ExecutorHelper.getValueAndNameByName(billObj, property, false).getRefValue();
    }
}
