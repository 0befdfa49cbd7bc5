/*
 * Holds only the start condition that decides whether the linked-bill check runs. It is null until
 * set.
 */
package kd.data.idi.data;

/**
 * 单据检查配置，检查规则为决策项的规则列表
 */
public class LinkUpBillConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
