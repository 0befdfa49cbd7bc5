package kd.bos.entity.filter;

/**
 * Stand-in of the platform's catalogue of compare types: the value compares and the compares of a
 * field with another field.
 */
public enum CompareTypeEnum {

    /**
     * The platform also has greater, less and like compares; this stub has six.
     */
    EQUAL("equal", "等于", false),
    NOTEQUAL("notequal", "不等于", false),
    ISNULL("isnull", "为空", false),
    ISNOTNULL("isnotnull", "不为空", false),
    FIELDEQUAL("fieldequal", "等于字段", true),
    FIELDNOTEQUAL("fieldnotequal", "不等于字段", true);

    private final String id;
    private final String name;
    private final boolean fieldCompare;

    CompareTypeEnum(String id, String name, boolean fieldCompare) {
        this.id = id;
        this.name = name;
        this.fieldCompare = fieldCompare;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }
}
