/*
 * Holds one rule's outcome for an invoice image: rule number, display text, status, pass flag, an
 * optional deduction percent and an amount pair for comparison. Fields are set and read back
 * unchanged.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

/**
 * 票据检查的一条规则结果
 */
public class InvoiceImageRuleResult {

    /**
     * 规则编号：A0开头为内置规则（A003重复、A010查验失败、A011连号），C00开头为自定义规则
     */
    private String ruleNo;

    /**
     * 展示文案
     */
    private String text;

    /**
     * 状态
     */
    private String status;

    /**
     * 是否通过
     */
    private boolean pass;

    /**
     * 扣分百分比，未扣分为空
     */
    private BigDecimal deductPercent;

    /**
     * 金额比较，[发票总金额, 源单金额]
     */
    private String[] fullAmounts;

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    /**
     * A BigDecimal, so fractional percentages are kept. Null means no deduction and is distinct
     * from zero.
     */
    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    /**
     * The array is returned as stored, not copied, so edits through it change this result. Index 0
     * is the invoice total and index 1 the source bill amount.
     */
    public String[] getFullAmounts() {
        return fullAmounts;
    }

    public void setFullAmounts(String[] fullAmounts) {
        this.fullAmounts = fullAmounts;
    }
}
