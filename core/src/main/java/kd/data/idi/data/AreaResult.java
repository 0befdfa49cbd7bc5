/*
 * Collects the per-decision results of one area in the order they are added.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域识别结果
 */
public class AreaResult {

    /**
     * 对应的区域
     */
    private Area area;

    /**
     * 区域内各决策项的结果，首次添加时创建
     */
    private List<DecisionResult> decisionResults;

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    /**
     * Returns null, not an empty list, until addDecisionResult has been called once, so callers
     * must check for null.
     */
    public List<DecisionResult> getDecisionResults() {
        return decisionResults;
    }

    /**
     * 追加一个决策结果，null也会加入
     */
    public void addDecisionResult(DecisionResult decisionResult) {
        if (decisionResults == null) {
            decisionResults = new ArrayList<>(10);
        }
        decisionResults.add(decisionResult);
    }
}
