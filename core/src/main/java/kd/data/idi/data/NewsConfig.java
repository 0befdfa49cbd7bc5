/*
 * Holds the start condition, the bill field naming the enterprise, and the business catalogs to
 * show for a news decision. Before the decision runs, extractProperties adds the bill properties
 * this config reads to a set that Schema.extractProperties shares across the whole schema.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 新闻类决策配置
 */
public class NewsConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 查询企业的单据字段：企业名称或统一社会信用代码，基础资料取其名称
     */
    private String propertyName;

    /**
     * 展示的工商信息目录关键字，见BusinessCatalogs
     */
    private List<String> businessCatalogs;

    public List<String> getBusinessCatalogs() {
        return businessCatalogs;
    }

    public void setBusinessCatalogs(List<String> businessCatalogs) {
        this.businessCatalogs = businessCatalogs;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * 提取启动条件和企业字段引用的本单属性
     *
     * @param propSet 属性路径的收集集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> propSet, String billType) {
        if (startCondition != null) {
            // The bill type is passed both as the entity and as the only element of the allowed
            // bill types.
            startCondition.extractProperties(propSet, billType, new String[]{billType});
        }
        // A null or empty field name adds nothing, so this config never puts an empty path into
        // the set.
        if (propertyName != null && !propertyName.isEmpty()) {
            propSet.add(propertyName);
        }
    }
}
