package kd.data.idi.data;

/**
 * 指标查询配置
 */
public class FasindexConfig {

    /**
     * 小数位数
     */
    private int precision;

    /**
     * 数值单位，可为空
     */
    private NumericalUnitEnum numericalUnit;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public NumericalUnitEnum getNumericalUnit() {
        return numericalUnit;
    }

    public void setNumericalUnit(NumericalUnitEnum numericalUnit) {
        this.numericalUnit = numericalUnit;
    }

    /**
     * 指标值类型，C_01和C_03为百分比
     */
    public enum ValueTypeEnum {
        // 比率
        C_01("ratio"),
        // 数值
        C_02("amount"),
        // 增长率
        C_03("rate");

        private String alias;

        ValueTypeEnum(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }
    }
}
