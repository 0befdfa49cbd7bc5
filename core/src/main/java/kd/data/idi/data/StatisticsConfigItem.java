/*
 * One statistics column: the field to aggregate, the aggregation function name kept as a plain
 * string, and the column title.
 */
package kd.data.idi.data;

/**
 * 统计项：字段、汇总方式及列标题
 */
public class StatisticsConfigItem {

    /**
     * 统计的字段，可为分录字段，如 entry.field
     */
    private String field;

    /**
     * 汇总方式：sum、count、avg、max、min
     */
    private String function;

    /**
     * 列标题
     */
    private String title;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /**
     * The function is stored unchecked, so a string other than the listed names passes through
     * here unchanged.
     */
    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
