package kd.bos.entity.property;

/**
 * Stand-in of the platform's text field property.
 */
public class TextProp extends FieldProp {

    public TextProp() {
        super(null, "text");
    }
}
