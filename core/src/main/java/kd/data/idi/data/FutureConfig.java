/*
 * Configures a timeline of future plan records for a bill: which entity holds the plans, which
 * fields give the date, the displayed content and the optional popover, and how plan fields map to
 * bill fields for matching. A start condition decides whether the item runs at all. The title and
 * the bill date field may be left empty, with the fallbacks given on those fields. The class only
 * stores these values and performs no matching or date comparison itself.
 */
package kd.data.idi.data;

import java.util.Map;

/**
 * 未来计划展示配置：列出与单据匹配、日期在单据日期之后的计划记录
 */
public class FutureConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 时间线标题，为空时取决策项名称
     */
    private String title;

    /**
     * 计划记录的实体
     */
    private String entityNumber;

    /**
     * 计划记录的日期字段
     */
    private String dateField;

    /**
     * 计划记录在时间线右侧展示的字段
     */
    private String contentField;

    /**
     * 计划记录悬浮展示的字段，可为空
     */
    private String popoverField;

    /**
     * 单据的日期字段，为空时取当前时间
     */
    private String billDateField;

    /**
     * 计划记录与单据的匹配字段：计划字段 → 单据字段
     */
    private Map<String, String> matchFields;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public String getContentField() {
        return contentField;
    }

    public void setContentField(String contentField) {
        this.contentField = contentField;
    }

    public String getPopoverField() {
        return popoverField;
    }

    public void setPopoverField(String popoverField) {
        this.popoverField = popoverField;
    }

    public String getBillDateField() {
        return billDateField;
    }

    public void setBillDateField(String billDateField) {
        this.billDateField = billDateField;
    }

    /**
     * Each key is a field of the plan entity and its value is the bill field it must equal. The
     * map is returned as stored, so changes made through the getter alter this config.
     */
    public Map<String, String> getMatchFields() {
        return matchFields;
    }

    public void setMatchFields(Map<String, String> matchFields) {
        this.matchFields = matchFields;
    }
}
