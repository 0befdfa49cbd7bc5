/*
 * One grade band for a score: a condition with its threshold, the color and text to show, and the
 * bill control to apply. hasControl treats an unset control and NOCONTROL the same way, so callers
 * need only one check.
 */
package kd.data.idi.data;

/**
 * 评分等级：分数条件、展示和单据控制
 */
public class GradeItem {

    /**
     * 条件：morethan（分数不低于grade）或other（其它）
     */
    private String condition;

    /**
     * 分数阈值
     */
    private int grade;

    /**
     * 展示颜色：green、yellow、red或色值
     */
    private String showColor;

    /**
     * 展示文案
     */
    private String showScript;

    /**
     * 单据控制方式
     */
    private BillControlTypeEnum billControl;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * An int, so it is 0 when never set.
     */
    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getShowColor() {
        return showColor;
    }

    public void setShowColor(String showColor) {
        this.showColor = showColor;
    }

    public String getShowScript() {
        return showScript;
    }

    public void setShowScript(String showScript) {
        this.showScript = showScript;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    /**
     * 是否配置了控制（不控制与未配置都视为无控制）
     */
    public boolean hasControl() {
        // Null counts as no control, so an item with no billControl set returns false. Any
        // constant other than NOCONTROL returns true.
        return billControl != null && billControl != BillControlTypeEnum.NOCONTROL;
    }
}
