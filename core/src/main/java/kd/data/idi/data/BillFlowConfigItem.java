/*
 * Describes one node of the related-bill flow: the bill type, an optional title and the fields
 * shown on the node's card.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 关键单据节点：单据类型及节点卡片上展示的字段
 */
public class BillFlowConfigItem {

    /**
     * 单据类型
     */
    private String entityNumber;

    /**
     * 节点标题，为空时取单据类型名称
     */
    private String title;

    /**
     * 卡片展示的字段
     */
    private List<String> fields;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the stored title as is, possibly null. The fallback to the bill type's name is not
     * applied here.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
