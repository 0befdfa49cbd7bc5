/*
 * Immutable pair of display text and type for one detail item of a mobile summary row; the
 * constructor sets both and no setter exists afterwards.
 */
package kd.data.idi.data;

/**
 * 移动端汇总行的明细项
 */
public class MobileRelationItem {

    /**
     * 展示文案
     */
    private String showText;

    /**
     * 类型：agree（合规）或none（未正常检测）
     */
    private String type;

    public MobileRelationItem(String showText, String type) {
        this.showText = showText;
        this.type = type;
    }

    public String getShowText() {
        return showText;
    }

    public String getType() {
        return type;
    }
}
