/*
 * Identifies a recognition template by id, number and name, with a flag for enterprise-specific
 * templates.
 */
package kd.data.idi.engine.attachment;

/**
 * 附件识别模板
 */
public class AITemplate {

    private Long id;

    private String number;

    private String name;

    //是否企业定制化模板：定制化模板的识别结果按字段显示名取值
    private boolean customTemplate;

    public AITemplate() {
    }

    /**
     * customTemplate is not a constructor argument, so both constructors leave it false; a custom
     * template needs a setCustomTemplate call.
     */
    public AITemplate(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCustomTemplate() {
        return customTemplate;
    }

    public void setCustomTemplate(boolean customTemplate) {
        this.customTemplate = customTemplate;
    }
}
