package kd.data.idi.decision.model;

import kd.data.idi.decision.constant.DecisionExtType;

/**
 * 扩展决策类型的注册信息
 */
public class ExtDecisionInfo {

    /**
     * 实现方式
     */
    private DecisionExtType extType;

    /**
     * 明细展示方式，取 CardRowDetailDisplayType 的编码
     */
    private int detailDisplayType;

    public DecisionExtType getExtType() {
        return extType;
    }

    public void setExtType(DecisionExtType extType) {
        this.extType = extType;
    }

    public int getDetailDisplayType() {
        return detailDisplayType;
    }

    public void setDetailDisplayType(int detailDisplayType) {
        this.detailDisplayType = detailDisplayType;
    }
}
