/*
 * Describes one invoice check rule: its number, the text shown when it passes and when it fails,
 * and the percentage deducted on failure.
 */
package kd.data.idi.data;

/**
 * 票据检查的一条规则
 */
public class InvoiceRule {

    /**
     * 规则编号：A003重复发票、A011连号发票
     */
    private String ruleNo;

    /**
     * 通过时的文案
     */
    private String passText;

    /**
     * 不通过时的文案
     */
    private String failText;

    /**
     * 不通过时扣分的百分比
     */
    private int deductionGradePercent;

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }

    public String getPassText() {
        return passText;
    }

    public void setPassText(String passText) {
        this.passText = passText;
    }

    public String getFailText() {
        return failText;
    }

    public void setFailText(String failText) {
        this.failText = failText;
    }

    /**
     * An int, so it is 0 when never configured.
     */
    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }
}
