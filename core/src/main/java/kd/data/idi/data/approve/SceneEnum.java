/*
 * Lists three approval scenes, each carrying a type code, a config field name and an operation
 * name. The methods convert and convertByField map a stored code or a field name back to its
 * constant.
 */
package kd.data.idi.data.approve;

// 场景名称
public enum SceneEnum {

    //拒绝单据
    REJECT("1", "reject_config", "reject"),
    // 转人工审核
    TOPEOPLE("2", "topeople_config", "artificial"),
    // 单据同意
    CONSENT("3", "consent_config", "pass");


    private String type;

    private String field;

    private String operation;

    SceneEnum(String type, String field, String operation) {
        this.type = type;
        this.field = field;
        this.operation = operation;
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Scans the constants in declaration order, so "2" yields TOPEOPLE; null or an unknown code
     * such as "4" returns null, which callers must handle.
     */
    public static SceneEnum convert(String type) {
        if (type != null) {
            for (SceneEnum value : values()) {
                if (type.equals(value.type)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Does the same lookup by field name, so "consent_config" yields CONSENT; matching is
     * case-sensitive, and null or no match returns null.
     */
    public static SceneEnum convertByField(String field) {
        if (field != null) {
            for (SceneEnum value : values()) {
                if (field.equals(value.field)) {
                    return value;
                }
            }
        }
        return null;
    }

}
