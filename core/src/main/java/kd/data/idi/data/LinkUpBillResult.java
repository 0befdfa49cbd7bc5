/*
 * One result of a linked-bill or attachment check: status, display text, pass flag, index of the
 * matched rule, an accumulated deduction percent, the front-end hover data and a flag for AI
 * participation. addDeductPercent sums several deductions into one value and keeps null to mean no
 * deduction.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

/**
 * 关联单据（及附件检查）的一条检查结果
 */
public class LinkUpBillResult {

    /**
     * 状态，如green、alarming
     */
    private String status;

    /**
     * 展示文案
     */
    private String showText;

    /**
     * 是否通过
     */
    private boolean pass;

    /**
     * 命中规则的下标，未命中规则为-1
     */
    private int matchRule = -1;

    /**
     * 扣分百分比，未扣分为空
     */
    private BigDecimal deductPercent;

    /**
     * 前端展示结果
     */
    private DecisionFrontEndResult frontEndResult;

    /**
     * 是否有AI参与
     */
    private boolean aiParticipation;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public int getMatchRule() {
        return matchRule;
    }

    /**
     * Pass the index of the rule that hit, or -1 for none. The value 0 is a valid first index, so
     * it cannot stand for no hit.
     */
    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    /**
     * Overwrites the value, so calling it after addDeductPercent discards the running total.
     */
    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    /**
     * 累加扣分百分比，空值不累加
     */
    public void addDeductPercent(BigDecimal percent) {
        if (percent == null) {
            return;
        }
        // For example, starting from null, adding 10 and then 5.5 gives 15.5, and adding null at
        // any point leaves the value unchanged. BigDecimal is immutable, so add returns a new
        // value that replaces the field.
        deductPercent = deductPercent == null ? percent : deductPercent.add(percent);
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }
}
