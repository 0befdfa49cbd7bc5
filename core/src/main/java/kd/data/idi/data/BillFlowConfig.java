/*
 * Configures which related bills are shown as nodes for the current bill, gated by a start
 * condition. Each node is a BillFlowConfigItem.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 上下游关键单据节点配置：按节点顺序展示与单据关联的各类单据
 */
public class BillFlowConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 关键单据节点，按展示顺序
     */
    private List<BillFlowConfigItem> nodes;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public List<BillFlowConfigItem> getNodes() {
        return nodes;
    }

    /**
     * The list is kept as given, not copied.
     */
    public void setNodes(List<BillFlowConfigItem> nodes) {
        this.nodes = nodes;
    }
}
