/*
 * Output of a statistics decision as a row of titles plus data rows, with flags telling the front
 * end how to lay it out.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 数据统计结果
 */
public class StatisticsResult {

    /**
     * 是否表头模式（去掉第一列）
     */
    private boolean headMode;

    /**
     * 是否非表格展示
     */
    private boolean notTable;

    /**
     * 列标题
     */
    private List<String> titleList;

    /**
     * 数据行
     */
    private List<List<Object>> dataTable;

    public boolean isHeadMode() {
        return headMode;
    }

    public void setHeadMode(boolean headMode) {
        this.headMode = headMode;
    }

    public boolean isNotTable() {
        return notTable;
    }

    public void setNotTable(boolean notTable) {
        this.notTable = notTable;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    /**
     * Each inner list is one row; cells are plain Objects, so a row may hold numbers and text side
     * by side.
     */
    public List<List<Object>> getDataTable() {
        return dataTable;
    }

    public void setDataTable(List<List<Object>> dataTable) {
        this.dataTable = dataTable;
    }
}
