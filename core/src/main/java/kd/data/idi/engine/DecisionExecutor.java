package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * 决策项执行器，每种决策类型一个实现
 */
public interface DecisionExecutor {

    /**
     * 对上下文中的单据执行决策项
     *
     * @param context 方案执行上下文（单据、元数据、高亮等）
     * @param decision 决策项配置
     * @return 执行结果；为null或扣分比例为null时不扣分
     */
    DecisionResult execute(SchemaContext context, Decision decision);
}
