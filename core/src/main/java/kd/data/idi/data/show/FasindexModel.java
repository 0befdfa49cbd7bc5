/*
 * One indicator query block shown on a card under a title and linked to its decision item. It
 * holds the list of indicator values with their dimensions, and CardModel keeps these blocks in a
 * list created on first add.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 指标查询展示
 */
public class FasindexModel {

    private String title;

    /**
     * 决策项标识
     */
    private String decisionId;

    /**
     * 指标数据
     */
    private List<FasindexTableDataModel> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }

    public List<FasindexTableDataModel> getTableData() {
        return tableData;
    }

    public void setTableData(List<FasindexTableDataModel> tableData) {
        this.tableData = tableData;
    }
}
