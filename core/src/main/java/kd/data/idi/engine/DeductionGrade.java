/*
 * Accumulates a decision item's deduction as a percentage of its full score; executors create one
 * per run, call deduct or deductPercent for each rule, and copy getValue into the result, where
 * null means the item only alerts.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * 决策项扣分：累计扣分比例（百分数），未扣分（包括扣0）之前为null，表示只提示不计分
 */
public class DeductionGrade {

    private BigDecimal value;

    /**
     * @param context 决策项所在的方案执行上下文
     */
    public DeductionGrade(SchemaContext context) {
    }

    /**
     * 扣除决策项满分的percent%
     */
    public void deduct(int percent) {
        add(new BigDecimal(percent));
    }

    /**
     * 扣除决策项的一部分：share为这部分占满分的百分比，扣除这部分的percent%，即percent×share/100
     *
     * @return 本次扣除的比例
     */
    public BigDecimal deductPercent(int percent, BigDecimal share) {
        // For example, percent 50 and share 30 give 50×30/100 = 15.000000, kept to six decimals
        // with half-up rounding.
        BigDecimal deduction = new BigDecimal(percent).multiply(share).divide(DecisionResult.HUNDRED, 6, RoundingMode.HALF_UP);
        add(deduction);
        return deduction;
    }

    /**
     * 累计扣分比例，未扣分时为null
     */
    public BigDecimal getValue() {
        return value;
    }

    private void add(BigDecimal deduction) {
        // The first call replaces null, so even a zero deduction turns the item from unscored into
        // scored at 0.
        value = value == null ? deduction : value.add(deduction);
    }
}
