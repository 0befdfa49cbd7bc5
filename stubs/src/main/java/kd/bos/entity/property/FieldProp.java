package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Stand-in of the platform's field property.
 */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private String compareGroupID;

    public FieldProp() {
    }

    public FieldProp(String name, String kind) {
        super(name, kind);
    }

    public String getCompareGroupID() {
        return compareGroupID;
    }

    public void setCompareGroupID(String compareGroupID) {
        this.compareGroupID = compareGroupID;
    }
}
