package kd.bos.entity;

/**
 * Stand-in of the platform's base-data type: a main entity with a number field.
 */
public class BasedataEntityType extends MainEntityType {

    private String numberProperty;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
