/*
 * A single indicator value as display text, together with the alias of its value type and the
 * dimension values it was taken under. All three are set whole by setters. The dimension list is
 * kept by reference and may be null.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 一个指标值及其维度
 */
public class FasindexTableDataModel {

    /**
     * 带单位的指标值，无值为空
     */
    private String value;

    /**
     * 取值类型别名
     */
    private String valueType;

    /**
     * 维度
     */
    private List<DimensionModel> dimension;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<DimensionModel> getDimension() {
        return dimension;
    }

    public void setDimension(List<DimensionModel> dimension) {
        this.dimension = dimension;
    }
}
