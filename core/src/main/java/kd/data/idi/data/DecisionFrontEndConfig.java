/*
 * Wraps the list of fields shown when the user hovers over a decision item, each described by a
 * DecisionFrontEndConfigField.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 决策项前端展示配置
 */
public class DecisionFrontEndConfig {

    /**
     * 悬浮内容展示的字段
     */
    private List<DecisionFrontEndConfigField> hoverFieldContents;

    public List<DecisionFrontEndConfigField> getHoverFieldContents() {
        return hoverFieldContents;
    }

    public void setHoverFieldContents(List<DecisionFrontEndConfigField> hoverFieldContents) {
        this.hoverFieldContents = hoverFieldContents;
    }
}
