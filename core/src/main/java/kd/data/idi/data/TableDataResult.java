/*
 * Timeline result sent to the front end: a title, rows of hover content and one popover per row.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 时间线结果：每行数据为[时间线文本, 右侧内容]，popover按行下标对应
 */
public class TableDataResult {

    /**
     * 标题
     */
    private String title;

    /**
     * 数据行
     */
    private List<List<HoverContent>> data;

    /**
     * 各行的悬浮内容，与数据行等长
     */
    private List<HoverContent> popover;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<List<HoverContent>> getData() {
        return data;
    }

    public void setData(List<List<HoverContent>> data) {
        this.data = data;
    }

    /**
     * Popover entry i belongs to data row i, so adding or removing a row must change both lists
     * together.
     */
    public List<HoverContent> getPopover() {
        return popover;
    }

    public void setPopover(List<HoverContent> popover) {
        this.popover = popover;
    }
}
