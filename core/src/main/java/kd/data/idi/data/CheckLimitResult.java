/*
 * Carries one check's row-limit outcome: whether the list reached the threshold, the threshold
 * itself, and the text to which a limit notice is meant to be appended. It is a plain mutable
 * holder with no logic, and DecisionResult keeps one in its checkLimitResult field.
 */
package kd.data.idi.data;

/**
 * 条数控制，结果暂存
 */
public class CheckLimitResult {

    /**
     * 是否超过最低阈值，超过需要提示“控制条数”
     */
    private boolean overLimit;

    /**
     * 阈值，列表数量大于等于该值时候表示需要提示控制条数
     */
    private int minLimitCount;

    /**
     * 原始展示的文本，正常来说会在末尾拼接提示条数文本
     */
    private String originalShowText;

    public boolean isOverLimit() {
        return overLimit;
    }

    public void setOverLimit(boolean overLimit) {
        this.overLimit = overLimit;
    }

    public int getMinLimitCount() {
        return minLimitCount;
    }

    public void setMinLimitCount(int minLimitCount) {
        this.minLimitCount = minLimitCount;
    }

    public String getOriginalShowText() {
        return originalShowText;
    }

    public void setOriginalShowText(String originalShowText) {
        this.originalShowText = originalShowText;
    }
}
