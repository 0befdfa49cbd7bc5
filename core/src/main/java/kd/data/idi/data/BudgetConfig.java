/*
 * Configures a budget lookup. The start condition gates it, orgProperty names the bill's
 * organization field, and budgetIds lists the budget entries to read. extractProperties reports
 * which bill properties must be loaded for it.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 预算查询配置：按单据的组织读取配置的预算数
 */
public class BudgetConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 单据上的组织字段（基础资料），取该组织的预算
     */
    private String orgProperty;

    /**
     * 查询的预算（idi_budget_config）id
     */
    private List<Long> budgetIds;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getOrgProperty() {
        return orgProperty;
    }

    public void setOrgProperty(String orgProperty) {
        this.orgProperty = orgProperty;
    }

    public List<Long> getBudgetIds() {
        return budgetIds;
    }

    public void setBudgetIds(List<Long> budgetIds) {
        this.budgetIds = budgetIds;
    }

    /**
     * 提取启动条件和组织字段引用的本单属性
     *
     * @param propSet 属性路径的收集集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> propSet, String billType) {
        // The bill type is passed both as the owning type and as the only entry in the type array.
        // propSet must not be null, since nothing here creates it.
        if (startCondition != null) {
            startCondition.extractProperties(propSet, billType, new String[]{billType});
        }
        // budgetIds are not bill properties, so they are never added. An empty orgProperty is
        // skipped.
        if (orgProperty != null && !orgProperty.isEmpty()) {
            propSet.add(orgProperty);
        }
    }
}
