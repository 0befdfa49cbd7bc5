package kd.bos.entity.property;

/**
 * Stand-in of the platform's time field property.
 */
public class TimeProp extends FieldProp {

    public TimeProp() {
        super(null, "time");
    }
}
