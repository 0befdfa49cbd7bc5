/*
 * Display model for the key upstream and downstream bills of one decision item: a title row built
 * as a card row, followed by a timeline of nodes. It is filled only through setters and holds the
 * given row and list by reference.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * 上下游关键单据节点展示
 */
public class BillFlowModel {

    /**
     * 决策项标识
     */
    private String decisionId;

    /**
     * 标题行
     */
    private CardRowModel title;

    /**
     * 节点时间线
     */
    private List<TableLineNodeModel> tableLineNodeList;

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }

    public CardRowModel getTitle() {
        return title;
    }

    public void setTitle(CardRowModel title) {
        this.title = title;
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
