/*
 * One data-statistics block with a title. The table flag, which defaults to false, selects whether
 * it is shown as a table with a header list and row-wise data. The header and row lists are set
 * whole and kept by reference. Nothing checks that each row has as many cells as there are
 * headers.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 数据统计展示：表格，或名称/取值对
 */
public class StatisticModel {

    private String title;

    /**
     * 是否按表格展示
     */
    private boolean table;

    /**
     * 表头
     */
    private List<String> headList;

    /**
     * 表格数据，按行
     */
    private List<List<Object>> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public List<String> getHeadList() {
        return headList;
    }

    public void setHeadList(List<String> headList) {
        this.headList = headList;
    }

    public List<List<Object>> getTableData() {
        return tableData;
    }

    public void setTableData(List<List<Object>> tableData) {
        this.tableData = tableData;
    }
}
