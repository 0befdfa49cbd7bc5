package kd.bos.entity.property;

/**
 * Stand-in of the platform's datetime field property.
 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        super(null, "datetime");
    }
}
