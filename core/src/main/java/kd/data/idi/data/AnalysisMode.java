/*
 * Tells whether a scheme is scored, each constant carrying a lowercase type string.
 */
package kd.data.idi.data;

/**
 * 方案分析模式
 */
public enum AnalysisMode {
    // 评分
    SCORE("score"),
    // 不评分
    NOSCORE("noscore");

    private String type;

    AnalysisMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
