/*
 * Configures an invoice check: a start condition that decides whether it runs, and the list of
 * rules to evaluate. Both are null until set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 票据检查配置
 */
public class InvoiceConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 检查的规则
     */
    private List<InvoiceRule> rules;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public List<InvoiceRule> getRules() {
        return rules;
    }

    public void setRules(List<InvoiceRule> rules) {
        this.rules = rules;
    }
}
