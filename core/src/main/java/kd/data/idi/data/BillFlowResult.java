/*
 * Holds the nodes produced for the related-bill flow, each one a TableLineNode.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 上下游关键单据节点结果
 */
public class BillFlowResult {

    /**
     * 单据节点
     */
    private List<TableLineNode> nodeList;

    public List<TableLineNode> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<TableLineNode> nodeList) {
        this.nodeList = nodeList;
    }
}
