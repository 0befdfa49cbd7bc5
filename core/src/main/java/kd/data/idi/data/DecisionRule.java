/*
 * Describes one decision rule: a condition to test and, when it hits, whether the hit counts as a
 * pass, which status to show, what percentage to deduct and a localized name used as display text.
 * Every field is set and read back unchanged; the only derived value is achieveName.
 */
package kd.data.idi.data;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 决策规则：命中条件及命中后的结果
 */
public class DecisionRule {

    /**
     * 规则名称，命中时作为展示文案
     */
    private LocaleString name;

    /**
     * 命中条件
     */
    private IDICondition rule;

    /**
     * 命中是否视为通过
     */
    private boolean pass;

    /**
     * 命中后的状态，如green、alarming、warnning
     */
    private String decisionStatus;

    /**
     * 命中后扣分的百分比
     */
    private int deductionGradePercent;

    /**
     * 全部检查通过时是否展示
     */
    private boolean showAllCheckTrue;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * 获取规则名称的当前语言文本
     */
    public String achieveName() {
        // Returns null when no name is set instead of failing. Otherwise the LocaleString supplies
        // the text for the current language.
        return name == null ? null : name.getLocaleValue();
    }

    public IDICondition getRule() {
        return rule;
    }

    public void setRule(IDICondition rule) {
        this.rule = rule;
    }

    /**
     * A rule built without setPass counts a hit as not passed, because boolean fields start as
     * false.
     */
    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getDecisionStatus() {
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    /**
     * Stored as a whole number with no range check here. It is 0 when never set.
     */
    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }

    public boolean isShowAllCheckTrue() {
        return showAllCheckTrue;
    }

    public void setShowAllCheckTrue(boolean showAllCheckTrue) {
        this.showAllCheckTrue = showAllCheckTrue;
    }
}
