/*
 * Holds what the front end shows for one decision item: a table of hover cells built row by row, a
 * flag for table layout, header titles, free-form parameters and an optional hover text. Rows are
 * appended through addHoverContent, which creates the row list on first use. Until a row is added
 * or a list is set, getHoverContent returns null. When tableStyle is true the first appended row
 * is the title row, so callers must add it before any data rows.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 决策项的前端展示结果：悬浮内容表格及展示参数
 */
public class DecisionFrontEndResult {

    /**
     * 悬浮内容，每个元素为一行；表格样式时第一行为标题行
     */
    private List<List<HoverContent>> hoverContent;

    /**
     * 是否表格样式
     */
    private boolean tableStyle;

    /**
     * 表头标题（重复单据气泡）
     */
    private List<String> headTitleList;

    /**
     * 自定义参数，如setDetailDisplayType、sameBillIds、entityNumber
     */
    private Map<String, Object> customParamMap;

    /**
     * 悬浮文本，不为空时代替明细图标显示
     */
    private String hoverText;

    /**
     * 追加一行
     */
    public void addHoverContent(HoverContent... cells) {
        // The varargs array is copied into a fresh ArrayList so the row can grow later.
        // Arrays.asList on its own would give a fixed-size view backed by the caller's array.
        addHoverContent(new ArrayList<>(Arrays.asList(cells)));
    }

    /**
     * 追加一行，保留传入的列表
     */
    public void addHoverContent(List<HoverContent> row) {
        if (hoverContent == null) {
            // Created only on first use. If setHoverContent was called first, later rows are
            // appended to the list the caller handed in.
            hoverContent = new ArrayList<>(10);
        }
        hoverContent.add(row);
    }

    public List<List<HoverContent>> getHoverContent() {
        return hoverContent;
    }

    public void setHoverContent(List<List<HoverContent>> hoverContent) {
        this.hoverContent = hoverContent;
    }

    public boolean isTableStyle() {
        return tableStyle;
    }

    public void setTableStyle(boolean tableStyle) {
        this.tableStyle = tableStyle;
    }

    public List<String> getHeadTitleList() {
        return headTitleList;
    }

    public void setHeadTitleList(List<String> headTitleList) {
        this.headTitleList = headTitleList;
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public String getHoverText() {
        return hoverText;
    }

    public void setHoverText(String hoverText) {
        this.hoverText = hoverText;
    }
}
