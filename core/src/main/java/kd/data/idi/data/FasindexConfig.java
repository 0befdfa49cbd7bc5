/*
 * Configures an indicator lookup for a bill: a start condition, the bill's organization field
 * whose organization the indicators are read for, the indicator ids, and the precision and numeric
 * unit used for formatting. extractProperties gathers the bill properties that the condition and
 * the org field need, so they can be loaded before evaluation. The nested ValueTypeEnum tags each
 * indicator value as ratio, amount or growth rate.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 指标查询配置
 */
public class FasindexConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 单据上的组织字段（基础资料），取该组织的指标
     */
    private String orgProperty;

    /**
     * 查询的指标（idi_fasindex_config）id
     */
    private List<Long> indexIds;

    /**
     * 小数位数
     */
    private int precision;

    /**
     * 数值单位，可为空
     */
    private NumericalUnitEnum numericalUnit;

    /**
     * Defaults to 0 when never set, because it is an int field.
     */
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

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getOrgProperty() {
        return orgProperty;
    }

    public void setOrgProperty(String orgProperty) {
        this.orgProperty = orgProperty;
    }

    public List<Long> getIndexIds() {
        return indexIds;
    }

    public void setIndexIds(List<Long> indexIds) {
        this.indexIds = indexIds;
    }

    /**
     * 提取启动条件和组织字段引用的本单属性
     *
     * @param propSet 属性路径的收集集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> propSet, String billType) {
        if (startCondition != null) {
            // The bill type is passed as the only allowed form id, so only variables of this bill
            // are collected. For example, a script using "bill.entry.qty" with billType "bill"
            // adds "entry.qty".
            startCondition.extractProperties(propSet, billType, new String[]{billType});
        }
        // Null and empty org fields are skipped so no blank path enters the set. A path that is
        // already present is absorbed by the Set.
        if (orgProperty != null && !orgProperty.isEmpty()) {
            propSet.add(orgProperty);
        }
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

        /**
         * Each constant carries a fixed lowercase alias; for example, C_02 gives "amount".
         */
        ValueTypeEnum(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }
    }
}
