/*
 * A node card whose left list holds one title cell per line and whose right list holds a row of
 * cells per line. The two are paired by index, so the title at index i labels the cells at index i
 * of rightText.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 节点卡片：左侧标题与右侧内容按下标对应
 */
public class LineCard {

    /**
     * 左侧标题
     */
    private List<HoverContent> leftText;

    /**
     * 右侧内容，data中可带color
     */
    private List<List<HoverContent>> rightText;

    public List<HoverContent> getLeftText() {
        return leftText;
    }

    public void setLeftText(List<HoverContent> leftText) {
        this.leftText = leftText;
    }

    public List<List<HoverContent>> getRightText() {
        return rightText;
    }

    public void setRightText(List<List<HoverContent>> rightText) {
        this.rightText = rightText;
    }
}
