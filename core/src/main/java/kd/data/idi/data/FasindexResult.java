/*
 * Carries the outcome of an indicator lookup: a title and a list of card entries, each with a
 * value type, a value and its dimensions. Values are typed as Object, so readers must check or
 * convert them. FasindexRow exposes its two strings as public fields with no accessors, so callers
 * read and write them directly.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 指标查询结果
 */
public class FasindexResult {

    /**
     * 标题
     */
    private String title;

    /**
     * 指标数据
     */
    private List<FasindexCardDataResult> cardData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexCardDataResult> getCardData() {
        return cardData;
    }

    public void setCardData(List<FasindexCardDataResult> cardData) {
        this.cardData = cardData;
    }

    /**
     * 一个指标值及其维度
     */
    public static class FasindexCardDataResult {

        /**
         * 值类型
         */
        private FasindexConfig.ValueTypeEnum valueType;

        /**
         * 指标值，数值文本，无值为空
         */
        private Object value;

        /**
         * 维度
         */
        private List<FasindexRow> dimension;

        public FasindexConfig.ValueTypeEnum getValueType() {
            return valueType;
        }

        public void setValueType(FasindexConfig.ValueTypeEnum valueType) {
            this.valueType = valueType;
        }

        /**
         * Typed as Object rather than a number, so the reader decides how to parse or format it
         * and must handle null.
         */
        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * Each entry pairs a dimension name with its value. The list may be null when never set.
         */
        public List<FasindexRow> getDimension() {
            return dimension;
        }

        public void setDimension(List<FasindexRow> dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * 一个维度：维度名称及取值
     */
    public static class FasindexRow {

        /**
         * 维度名称
         */
        public String displayDimension;

        /**
         * 维度取值
         */
        public String value;
    }
}
