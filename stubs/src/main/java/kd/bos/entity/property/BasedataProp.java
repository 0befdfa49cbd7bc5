package kd.bos.entity.property;

/**
 * Stand-in of the platform's base-data field: holds the id of a record of another entity.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
