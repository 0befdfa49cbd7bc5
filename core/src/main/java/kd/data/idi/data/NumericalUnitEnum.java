/*
 * Units for indicator values: each constant holds how many base units one of it equals, plus a
 * multilingual label placed after the number. calUnitScale divides a raw value by that scale, so
 * PERCENTAGE turns a ratio into a percentage.
 */
package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.data.idi.constant.MultiLangEnumBridge;

/**
 * 指标值的数值单位
 */
public enum NumericalUnitEnum {
    // 无单位
    NULL(BigDecimal.ONE, new MultiLangEnumBridge("", "NumericalUnitEnum_0", "data-idi-core")),
    // 百分比，值为比例，乘以100显示
    PERCENTAGE(new BigDecimal("0.01"), new MultiLangEnumBridge("%", "NumericalUnitEnum_1", "data-idi-core")),
    // 万
    TEN_THOUSAND(new BigDecimal(10000), new MultiLangEnumBridge("万", "NumericalUnitEnum_2", "data-idi-core")),
    // 亿
    HUNDRED_MILLION(new BigDecimal(100000000), new MultiLangEnumBridge("亿", "NumericalUnitEnum_3", "data-idi-core"));

    /**
     * 一个单位等于的数值
     */
    private BigDecimal scale;

    private MultiLangEnumBridge bridge;

    NumericalUnitEnum(BigDecimal scale, MultiLangEnumBridge bridge) {
        this.scale = scale;
        this.bridge = bridge;
    }

    /**
     * 单位名称，拼在数值后面
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 换算为本单位的数值，四舍五入保留precision位小数，如 123456 按万、2位小数为 12.35
     */
    public BigDecimal calUnitScale(BigDecimal value, int precision) {
        // value must not be null. For PERCENTAGE, 0.1234 with precision 2 gives 0.1234 / 0.01 =
        // 12.34; for HUNDRED_MILLION, 250000000 with precision 1 gives 2.5.
        return value.divide(scale, precision, RoundingMode.HALF_UP);
    }
}
