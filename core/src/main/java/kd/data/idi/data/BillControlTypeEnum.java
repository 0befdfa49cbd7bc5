/*
 * Control levels for a bill: force, confirm or none. The JSON name of the second constant is
 * CONFIREM, while its type string is confirm.
 */
package kd.data.idi.data;

/**
 * 单据控制方式，方案JSON中按常量名保存，type用于结果记录
 */
public enum BillControlTypeEnum {
    // 强制控制
    FORCE("force"),
    // 提示确认
    CONFIREM("confirm"),
    // 不控制
    NOCONTROL("nocontrol");

    private String type;

    BillControlTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
