/*
 * Combines a bill's decision rules into one if/else-if script in which the first true condition
 * stores that rule's position in a context variable. Subclasses run the script and read the
 * variable back.
 */
package kd.data.idi.engine;

import java.util.List;

import kd.bos.util.StringUtils;
import kd.data.idi.data.DecisionRule;

/**
 * 按本单据检查规则的决策项执行器基类
 */
public abstract class SelfBillDecisionExecutor implements DecisionExecutor {

    /**
     * 命中规则的序号变量，脚本执行后从上下文读取，未命中任何规则时不存在
     */
    private static final String MATCH_RULE_INDEX = "__MatchRuleIndex__";

    /**
     * 把规则列表组合为一个脚本：按顺序判断各规则条件，第一个成立的规则序号写入__MatchRuleIndex__。
     * 条件为空的规则总是成立。如两条规则生成：
     * if (cond0) {__MatchRuleIndex__ = 0;} else if (cond1) {__MatchRuleIndex__ = 1;}
     *
     * @param rules 规则列表
     * @return 脚本，规则为空时为空字符串
     */
    protected String buildScript(List<DecisionRule> rules) {
        StringBuilder script = new StringBuilder();
        if (rules == null) {
            return "";
        }
        for (int i = 0; i < rules.size(); i++) {
            DecisionRule rule = rules.get(i);
            String condition = rule.getRule() == null ? null : rule.getRule().getScript();
            if (i > 0) {
                script.append(" else ");
            }
            // A rule with no condition becomes "if (true)", so no rule after it can match: with
            // conditions a, empty, b the script ends "else if (true) {…= 1;} else if (b) {…= 2;}",
            // and index 2 is unreachable.
            script.append(String.format("if (%s) {\n  %s = %d;\n}", StringUtils.isEmpty(condition) ? "true" : condition,
                    MATCH_RULE_INDEX, i));
        }
        return script.toString();
    }
}
