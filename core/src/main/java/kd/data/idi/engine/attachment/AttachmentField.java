/*
 * Describes one field of a recognition template and turns raw recognized values into typed ones. A
 * field is a head field, a table, or a column whose parent points to its table, and full names
 * join parent and field with a dot. convertDataType picks a converter from fieldType. The
 * converters return null instead of throwing when a value cannot be read.
 */
package kd.data.idi.engine.attachment;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 附件模板字段：表头字段、表格字段，或表格下的列（parent 为所属表格）
 */
public class AttachmentField {

    //日期类字段可识别的格式
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy年MM月dd日", "HH:mm:ss", "HH:mm"};

    //字段编码
    private String name;

    //字段名称
    private String displayName;

    //是否表格
    private boolean table;

    private AITemplate template;

    //所属表格
    private AttachmentField parent;

    //字段类型：text 文本，num 数值，amount 金额，short_date 日期，long_date 日期时间，time 时间
    private String fieldType;

    public AttachmentField() {
    }

    public AttachmentField(String name, String displayName, boolean table, AITemplate template) {
        this(name, displayName, table, template, null, null);
    }

    public AttachmentField(String name, String displayName, boolean table, AITemplate template, AttachmentField parent) {
        this(name, displayName, table, template, parent, null);
    }

    public AttachmentField(String name, String displayName, boolean table, AITemplate template, AttachmentField parent,
            String fieldType) {
        this.name = name;
        this.displayName = displayName;
        this.table = table;
        this.template = template;
        this.parent = parent;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    public AttachmentField getParent() {
        return parent;
    }

    public void setParent(AttachmentField parent) {
        this.parent = parent;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * 全编码：表格下的列为 表格编码.列编码
     */
    public String getFullName() {
        // Only one level of nesting is joined: a column price under table items gives
        // "items.price", using the parent's own name rather than its full name.
        return parent == null ? name : parent.getName() + '.' + name;
    }

    /**
     * 全名称：表格下的列为 表格名称.列名称
     */
    public String getFullDisplayName() {
        return parent == null ? displayName : parent.getDisplayName() + '.' + displayName;
    }

    /**
     * 按字段类型转换识别值：数值、金额转为BigDecimal，日期、时间转为Date，文本转为String；无法转换时为null
     */
    public Object convertDataType(Object value) {
        // A null value, or a field with no type, passes through unchanged.
        if (value == null || fieldType == null) {
            return value;
        }
        switch (fieldType) {
            case "text":
                return String.valueOf(value);
            case "num":
            case "amount":
                return toDecimal(value);
            case "short_date":
            case "long_date":
            case "time":
                return toDate(value);
            default:
                // Unknown type codes also return the value as it is.
                return value;
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Thousands separators and surrounding spaces are removed first, so " 1,234.50 " becomes
        // 1234.50.
        String text = String.valueOf(value).replace(",", "").trim();
        try {
            // Blank text and anything BigDecimal cannot parse both give null.
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is read as milliseconds since the epoch.
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        for (String pattern : DATE_PATTERNS) {
            // A new formatter is built for each pattern and call, because SimpleDateFormat is not
            // thread-safe and keeps parse state.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // Parsing with a position accepts a prefix, so the index check rejects text with
            // anything left over. For example, "08:30" fails HH:mm:ss and matches only HH:mm.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
