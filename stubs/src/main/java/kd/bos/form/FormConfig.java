package kd.bos.form;

/**
 * Stand-in of the platform's form configuration: the entity the form shows.
 */
public class FormConfig {

    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
